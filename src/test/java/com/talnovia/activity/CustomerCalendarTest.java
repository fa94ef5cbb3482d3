/*
 * Drives the seeded customer through the recertification calendar, the calendar's product history
 * and a scanned product's details. Each test checks the screen reached, its intent extras, visible
 * texts, dialog messages and the mailed PDF. setUp builds a Device and logs in to the customer
 * home, where each test starts, and tearDown stops that Device. Every Device call settles the app
 * before it returns.
 */
package com.talnovia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.talnovia.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The recertification calendar, the calendar product history, the scanned product. */
@RunWith(RobolectricTestRunner.class)
public class CustomerCalendarTest {

    private Device device;

    @Before
    public void setUp() throws Exception {
        device = new Device();
        device.login("customer", "cust123");
        device.click("permission_btnView");
    }

    @After
    public void tearDown() {
        device.stop();
    }

    /** Opens the calendar on the customer home and picks a day. */
    private void pickDay(int year, int month, int day) {
        device.click("ll_recertify_calendar");
        // Months are 1-based here: pickDate subtracts one for DatePicker, so (2027, 1, 15) sets
        // January 15 and the day list gets the Date extra "2027-01-15".
        device.pickDate(year, month, day);
    }

    private String screenText() {
        // Joins every visible non-empty text of the front screen with newlines, so one contains()
        // covers all rows and the whole text serves as the failure message.
        return String.join("\n", Device.texts(device.front().getWindow().getDecorView()));
    }

    @Test
    public void calendarListsTheProductsDueThatDayAndOpensOne() {
        pickDay(2027, 1, 15);
        assertEquals(Customer_recertify_cal.class, device.front().getClass());
        assertEquals("2027-01-15", device.front().getIntent().getStringExtra("Date"));
        String rows = screenText();
        assertTrue(rows, rows.contains("100001") && rows.contains("100004"));
        assertFalse(rows, rows.contains("100002") || rows.contains("100003"));
        // The order date column: each product's last scan date.
        assertTrue(rows, rows.contains("2026-06-10") && rows.contains("2026-04-01"));

        // The second row is expected to be 100004, and tapping it opens that serial's scan
        // details.
        device.item("listviewRecerTifyCal", 1);
        assertEquals(Customer_ScanProductDetailsActivity.class, device.front().getClass());
        assertEquals("100004", device.front().getIntent().getStringExtra("Serial"));
        assertTrue(screenText().contains("100004"));
    }

    @Test
    public void calendarDayWithNoProductSaysNoRecord() {
        pickDay(2027, 1, 16);
        assertEquals("No record found", device.dialogMessage());
        // Answering OK finishes the message screen, and Device drops finished screens, uncovering
        // the home.
        assertEquals(Customer_HomeActivity.class, device.answer("OK").getClass());
    }

    @Test
    public void calendarProductHistoryListsScansAndMore() {
        pickDay(2026, 12, 20);
        device.item("listviewRecerTifyCal", 0);
        // The scan-details screen opens with a location question; No closes it without moving the
        // product, before the history button is tapped.
        device.answer("No");
        device.click("custProductDetail_btnProductHistory");
        assertEquals(Cust_Cal_ProductHistory.class, device.front().getClass());
        assertEquals(null, device.dialogMessage());
        String scans = screenText();
        assertTrue(scans, scans.contains("Scanning Location1:") && scans.contains("Denver"));
        // More shows before it is tapped; tapping it adds the inspection and removal entries
        // checked next.
        assertEquals(View.VISIBLE, device.view("btnMore").getVisibility());

        device.click("btnMore");
        String more = screenText();
        assertTrue(more, more.contains("Visual inspection"));
        assertTrue(more, more.contains("Burst during the pressure test") && more.contains("2026-08-12"));

        // A product with a note: the note row comes with More too.
        device.back();
        // With the back above, these leave the history, scan details and day list for the customer
        // home and its calendar tile.
        device.back();
        device.back();
        pickDay(2027, 1, 15);
        device.item("listviewRecerTifyCal", 0);
        device.answer("No");
        device.click("custProductDetail_btnProductHistory");
        device.click("btnMore");
        assertTrue(screenText().contains("Outer cover scuffed near the fitting"));
    }

    @Test
    public void scannedProductShowsItsFieldsMailsItsPdfAndOpensHistory() throws Exception {
        device.click("ll_scan_product");
        // The scan tile's intent goes to the scanner app that Device registered; scan() hands back
        // "100001" as SCAN_RESULT to the front screen.
        device.scan("100001");
        assertEquals(MarkerProductDetail.class, device.front().getClass());
        assertEquals(null, device.dialogMessage());
        String fields = screenText();
        for (String value : new String[]{"R2AT Hydraulic Hose", "100001", "2027-01-15", "R2AT", "1/2 in",
                "JIC Female", "Crimp Ferrule", "Tulsa", "2026-06-10 14:00:00"}) {
            assertTrue(value + " in " + fields, fields.contains(value));
        }

        device.click("custProductDetail_btnSendEmail");
        // ACTION_SEND targets another app, so Device records it in outside instead of opening a
        // screen; the newest entry is last.
        Intent send = device.outside.get(device.outside.size() - 1).intent;
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        Uri pdf = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The space in the file name is escaped as %20 in the content URI.
        assertEquals("content://com.talnovia.provider/external_files/Product%20Details.pdf", pdf.toString());
        File file = new File(Environment.getExternalStorageDirectory(), "Product Details.pdf");
        String text = new PdfTextExtractor(new PdfReader(file.getPath())).getTextFromPage(1);
        assertTrue(text, text.contains("Serial No : 100001") && text.contains("Clamp : Crimp Ferrule"));

        device.click("custProductDetail_btnProductHistory");
        assertEquals(Customer_Product_History.class, device.front().getClass());
        assertEquals("100001", device.front().getIntent().getStringExtra("Serial"));
        assertTrue(screenText().contains("Tulsa"));
    }

    @Test
    public void scannedUnknownSerialSaysNoRecord() {
        device.click("ll_scan_product");
        // The test expects no product with serial 999999, so the details screen shows the
        // no-record alert and OK returns home.
        device.scan("999999");
        assertEquals(MarkerProductDetail.class, device.front().getClass());
        assertEquals("No record found", device.dialogMessage());
        assertEquals(Customer_HomeActivity.class, device.answer("OK").getClass());
    }
}
