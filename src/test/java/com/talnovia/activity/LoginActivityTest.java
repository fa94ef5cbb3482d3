/*
 * Robolectric tests of the login screen, each on a fresh Device that setUp builds and tearDown
 * stops. One test logs in as employee and checks what the login left behind in AppSettings and in
 * the default shared preferences. The other walks the refusals in a fixed order: both fields
 * empty, a missing username, a blank password, a wrong password and then an unreachable server. It
 * ends by checking that none of them logged the user in.
 */
package com.talnovia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.talnovia.Device;
import com.talnovia.common.AppSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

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
    public void loginKeepsTheUsersData() {
        // getClass is compared, so login must land on PermissionType itself and not on some other
        // screen.
        assertEquals(PermissionType.class, device.login("employee", "emp123").getClass());
        Context c = device.app;
        assertTrue(AppSettings.getisLoggedIn(c));
        assertEquals("1", AppSettings.getCompanyId(c));
        assertEquals("employee", AppSettings.getEmpUsername(c));
        // Compared as sets, so the order the Add permissions arrive in does not matter, but any
        // extra or missing name fails.
        assertEquals(new HashSet<>(Arrays.asList("Order", "Remove", "Add Notes", "Recertifty", "Repair")),
                AppSettings.getPermissioArrayAdd(c));
        assertEquals(Collections.singleton("Products"), AppSettings.getPermissioArrayView(c));
        // userId is read from the default shared preferences directly, not through AppSettings.
        assertEquals("11", PreferenceManager.getDefaultSharedPreferences(c).getString("userId", null));
    }

    @Test
    public void loginRefusesEmptyFieldsAndWrongCredentials() {
        device.launch();
        // Both fields are still empty here, so the combined message must come before either
        // single-field message.
        refused("Please enter username and password");
        device.type("login_EdttxtPassword", "emp123");
        refused("Please enter username");
        device.type("login_EdttxtEmail", "employee");
        // A password of only spaces is refused with the password message, as if nothing were
        // typed.
        device.type("login_EdttxtPassword", "  ");
        refused("Please enter password");
        device.type("login_EdttxtPassword", "emp124");
        refused("Invalid username or password");
        // With the web service out of reach the earlier refusal is not shown again.
        device.server.stop();
        device.type("login_EdttxtPassword", "emp123");
        // The password is right again, so only the stopped server can stop this attempt.
        refused("Something went wrong...");
        // No refused attempt may have set the logged-in flag.
        assertFalse(AppSettings.getisLoggedIn(device.app));
    }

    /**
     * Taps Enter, expects to stay on LoginActivity with the given dialog, then answers OK so the
     * next step starts with no dialog open.
     */
    private void refused(String message) {
        assertEquals(LoginActivity.class, device.click("login_btnEnter").getClass());
        assertEquals(message, device.dialogMessage());
        device.answer("OK");
    }
}
