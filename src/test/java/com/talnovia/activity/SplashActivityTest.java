/*
 * Robolectric tests of the start screen's routing. With the logged-in flag unset, launching ends
 * on LoginActivity. Once AppSettings marks the user as logged in, launching ends on PermissionType
 * even though no credentials are stored.
 */
package com.talnovia.activity;

import static org.junit.Assert.assertEquals;

import com.talnovia.Device;
import com.talnovia.common.AppSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private Device device;

    @Before
    public void setUp() throws Exception {
        device = new Device();
    }

    @After
    public void tearDown() {
        device.stop();
    }

    @Test
    public void loggedOutStartShowsLogin() {
        assertEquals(LoginActivity.class, device.launch().getClass());
    }

    @Test
    public void loggedInStartShowsPermissionHome() {
        AppSettings.setisLoggedIn(device.app, true);
        assertEquals(PermissionType.class, device.launch().getClass());
    }
}
