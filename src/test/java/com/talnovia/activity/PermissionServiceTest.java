/*
 * Robolectric test that PermissionService, started by PermissionType, notices a user removed on
 * the server and sends the app back to login. setUp clears the static Constant.statusLoggedIn and
 * PermissionService.userName, so values left over from an earlier test cannot satisfy the asserts.
 * The test logs in and checks the service's own login results. It then removes the user on the
 * server and leaves and re-enters PermissionType to restart the service.
 */
package com.talnovia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talnovia.Device;
import com.talnovia.common.Constant;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PermissionServiceTest {

    private Device device;

    @Before
    public void setUp() throws Exception {
        device = new Device();
        Constant.statusLoggedIn = "";
        PermissionService.userName = null;
    }

    @After
    public void tearDown() {
        device.stop();
    }

    @Test
    public void deletedUserIsSentBackToLogin() {
        assertEquals(PermissionType.class, device.login("employee", "emp123").getClass());
        // The service PermissionType started has logged in again with the stored credentials.
        assertTrue(device.serviceRunning(PermissionService.class));
        assertEquals("1", Constant.statusLoggedIn);
        assertEquals("Emma Employee", PermissionService.userName);

        device.server.removeUser("employee");
        // Leaving PermissionType stops the service; coming back starts it, and it polls at once.
        device.click("permission_btnView");
        assertEquals(PermissionType.class, device.click("btnBack").getClass());
        assertTrue(device.serviceRunning(PermissionService.class));
        assertEquals("You will not be able to access the application since you are deleted by our administrator.",
                device.dialogMessage());
        // Confirming with the platform's yes label, read from resources, must end on
        // LoginActivity.
        assertEquals(LoginActivity.class, device.answer(device.app.getString(android.R.string.yes)).getClass());
    }
}
