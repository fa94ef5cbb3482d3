/*
 * Tests the forgot-password screen reached from the login screen's link. The first test goes
 * through the validation messages for an empty address and one without an at-sign, then sends an
 * address with surrounding spaces. The server's message names the trimmed address, the field is
 * cleared, and OK returns to login. The second test rebuilds the activity while the request is
 * running and checks that no dialog is left.
 */
package com.talnovia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import com.talnovia.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordActivityTest {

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
    public void knownAddressGetsTheServersMessage() {
        device.launch();
        assertEquals(ForgotPasswordActivity.class, device.click("login_txtvwForgotPwd").getClass());
        submit("Please enter email address.");
        device.answer("OK");
        device.type("edtTxt_email", "employee.example.com");
        submit("Please Enter Valid Email Address.");
        device.answer("OK");
        // The spaces around the address are trimmed before the request, as the server's message
        // shows.
        device.type("edtTxt_email", " employee@example.com ");
        submit("Password reset instructions have been sent to employee@example.com.");
        // After a successful request the field is cleared.
        assertEquals("", ((EditText) device.view("edtTxt_email")).getText().toString());
        assertEquals(LoginActivity.class, device.answer("OK").getClass());
    }

    @Test
    public void turningTheDeviceDuringTheRequestLeavesNoDialog() {
        device.launch();
        device.click("login_txtvwForgotPwd");
        device.type("edtTxt_email", "employee@example.com");
        // The request starts, and the screen is built anew before its answer comes.
        device.view("dialogButtonSubmit").performClick();
        // recreate rebuilds the activity before the request's answer has been handled.
        device.front().recreate();
        // Idling the main looper runs whatever the answer posted, after which no dialog must be
        // found.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(device.topDialog(true));
        // settle leaves the rebuilt screen in front, and still no dialog appears.
        assertEquals(ForgotPasswordActivity.class, device.settle().getClass());
        assertNull(device.topDialog(true));
    }

    private void submit(String message) {
        // Every submit keeps the screen in front; only the dialog's message tells the outcomes
        // apart.
        assertEquals(ForgotPasswordActivity.class, device.click("dialogButtonSubmit").getClass());
        assertEquals(message, device.dialogMessage());
    }
}
