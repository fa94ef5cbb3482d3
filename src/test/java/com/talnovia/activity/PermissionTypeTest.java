/*
 * Robolectric tests of PermissionType, the screen a logged-in user reaches, on a fresh Device per
 * test. The first seeds AppSettings with the logged-in flag and stored credentials, launches, and
 * expects the screen to log in by itself and store the company id. The second follows Enter/Edit
 * and View for employee to EmpHomeActivity and Customer_HomeActivity. It checks that logout stops
 * PermissionService and makes the next launch show login, and that viewer2, who lacks both
 * permission sets, is refused on each button.
 */
package com.talnovia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.talnovia.Device;
import com.talnovia.common.AppSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PermissionTypeTest {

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
    public void openingLogsInAgainWithTheStoredCredentials() {
        AppSettings.setisLoggedIn(device.app, true);
        AppSettings.setLoginId(device.app, "employee");
        AppSettings.setLoginPwd(device.app, "emp123");
        assertEquals(PermissionType.class, device.launch().getClass());
        // Only PermissionType's own login.php call stores the company id.
        assertEquals("1", AppSettings.getCompanyId(device.app));
        assertEquals(EmpHomeActivity.class, device.click("permission_btnEnterEdit").getClass());
    }

    @Test
    public void enterAndViewFollowThePermissionSetsAndLogoutLeaves() {
        device.login("employee", "emp123");
        assertEquals(EmpHomeActivity.class, device.click("permission_btnEnterEdit").getClass());
        // back returns to PermissionType so the next button can be tapped from there.
        device.back();
        assertEquals(Customer_HomeActivity.class, device.click("permission_btnView").getClass());
        device.back();
        assertEquals(LoginActivity.class, device.click("permission_btnLogOut").getClass());
        // Logout must also stop the background service, not only change screens.
        assertFalse(device.serviceRunning(PermissionService.class));
        // The next start shows the login screen.
        assertEquals(LoginActivity.class, device.launch().getClass());

        // viewer2 has neither an Add nor a View permission.
        device.type("login_EdttxtEmail", "viewer2");
        device.type("login_EdttxtPassword", "view123");
        assertEquals(PermissionType.class, device.click("login_btnEnter").getClass());
        refused("permission_btnEnterEdit", "You don't have permission to add products.");
        refused("permission_btnView", "You don't have permission to view products.");
    }

    /**
     * Taps the button, expects to stay on PermissionType with the given message, then answers OK.
     */
    private void refused(String button, String message) {
        assertEquals(PermissionType.class, device.click(button).getClass());
        assertEquals(message, device.dialogMessage());
        device.answer("OK");
    }
}
