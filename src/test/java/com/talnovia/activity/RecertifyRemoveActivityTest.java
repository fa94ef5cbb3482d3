/*
 * Robolectric end-to-end tests of RecertifyRemoveActivity in its recertify, repair, remove and
 * add-note forms, each reached from EmpHomeActivity through ScanSerialActivity by typing or
 * scanning a serial. setUp logs in as employee and enters the employee home, so every test starts
 * there. After the screen reports success, the tests read the server's records back through the
 * post-based helpers product, history and certificate. They compare dates, reasons, scan
 * coordinates, note images and certificate text. The nested Media provider serves one picture to
 * the camera and gallery paths, and other tests stop the server or deny permissions to reach the
 * failure messages.
 */
package com.talnovia.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.talnovia.Device;
import com.talnovia.common.Constant;
import com.talnovia.common.HTTPUtils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

/** Recertify, repair, remove and add a note, from the employee home through ScanSerialActivity. */
@RunWith(RobolectricTestRunner.class)
public class RecertifyRemoveActivityTest {

    /**
     * Only the recertify test checks this text; repair and add-note answer Yes or No at the same
     * step, while remove goes straight to its success message.
     */
    private static final String QUESTION = "Do you want to update the location of this product to your current location?";
    private Device device;

    @Before
    public void setUp() throws Exception {
        device = new Device();
        // Login and the Enter/Edit tap leave EmpHomeActivity in front, where each test then taps
        // one of its tiles.
        device.login("employee", "emp123");
        device.click("permission_btnEnterEdit");
    }

    @After
    public void tearDown() {
        device.stop();
    }

    @Test
    public void recertifyTypedSerialWithDateAndCertificate() throws Exception {
        openByTyping("ll_re_certify_order", "100001");
        assertEquals("Recertify", text("recertify_remove_txtvwTitle"));
        device.click("btnCalendar");
        // The pick comes back below as 2027-06-01, so the month argument is the calendar month as
        // written in the stored date.
        device.pickDate(2027, 6, 1);
        device.type("recertifyremove_edttxtReason", "Annual pressure test");
        device.click("recertify_remove_btnRecertify_remove");
        assertEquals(QUESTION, device.dialogMessage());
        device.answer("Yes");
        assertEquals("Product recertified successfully", device.dialogMessage());
        assertEquals(EmpHomeActivity.class, device.answer("OK").getClass());

        // Recertify rewrites the product's own recertification date; remove leaves it alone (see
        // removeRecordsReasonAndToday).
        assertEquals("2027-06-01", product("100001").getString("dRecertification"));
        JSONObject scan = last(product("100001").getJSONArray("Scandata"));   // Yes: where the phone is now
        // Latitude and longitude are joined with a comma so both are checked in one assert.
        assertEquals(Device.LAT + "," + Device.LNG, scan.getString("sLat") + "," + scan.getString("SLong"));
        JSONObject entry = last(history("100001").getJSONArray("Recertification"));
        assertEquals("Annual pressure test", entry.getString("Reason"));
        assertEquals("2027-06-01", entry.getString("Date"));
        // certificate also checks that the newest pdfList entry is of type Recertification before
        // reading its text.
        String pdf = certificate("100001", "Recertification");
        // pdf is passed as the failure message so the extracted text is printed when a check
        // fails.
        assertTrue(pdf, pdf.contains("Type : Re-Certification") && pdf.contains("Re-Certification Date : 2027-06-01"));
        assertTrue(pdf, pdf.contains("Serial No : 100001") && pdf.contains("Hose Type: R2AT"));
    }

    @Test
    public void repairScannedSerialWithRepairCertificate() throws Exception {
        device.click("ll_repair_order");
        device.click("scan_serial_btnScanProduct");
        // The scan path must open the same screen as typing a serial does.
        assertEquals(RecertifyRemoveActivity.class, device.scan("100002").getClass());
        assertEquals("Repair", text("recertify_remove_txtvwTitle"));
        device.click("btnCalendar");
        device.pickDate(2027, 5, 2);
        device.type("recertifyremove_edttxtReason", "Replaced the end fitting");
        device.click("recertify_remove_btnRecertify_remove");
        // Answering No to the location question still completes the repair.
        device.answer("No");
        assertEquals("Product repaired successfully", device.dialogMessage());
        assertEquals(EmpHomeActivity.class, device.answer("OK").getClass());

        JSONObject entry = last(history("100002").getJSONArray("Repair"));
        assertEquals("Replaced the end fitting", entry.getString("Reason"));
        assertEquals("2027-05-02", entry.getString("Date"));
        String pdf = certificate("100002", "Repair");
        assertTrue(pdf, pdf.contains("Type : Repair") && pdf.contains("Repair Date : 2027-05-02"));
    }

    @Test
    public void removeRecordsReasonAndToday() throws Exception {
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // Read before the removal so the last assert can show that remove leaves this date
        // unchanged.
        String recertification = product("100004").getString("dRecertification");
        openByTyping("ll_remove_order", "100004");
        // Remove fills in today's date itself and hides the calendar button, so no date is chosen.
        assertEquals(today, text("txtvwReCertify"));
        assertEquals(View.GONE, device.view("btnCalendar").getVisibility());
        device.type("recertifyremove_edttxtReason", "Cover worn through");
        device.click("recertify_remove_btnRecertify_remove");
        assertEquals("Product removed successfully", device.dialogMessage());
        assertEquals(EmpHomeActivity.class, device.answer("OK").getClass());

        JSONObject entry = last(history("100004").getJSONArray("Remove"));
        assertEquals("Cover worn through", entry.getString("Reason"));
        assertEquals(today, entry.getString("Date"));
        assertEquals(recertification, product("100004").getString("dRecertification"));
    }

    @Test
    public void addNoteWithCameraPhoto() throws Exception {
        // gallery must run first so the Media provider is registered and holds the picture that
        // the camera result will read.
        File photo = gallery();
        device.click("ll_add_notes");
        device.click("scan_serial_btnScanProduct");
        device.scan("100004");
        photoMenu(0);
        // The newest entry in device.outside is the intent sent out for the camera; it must name
        // an output Uri for the photo.
        Intent camera = device.outside.get(device.outside.size() - 1).intent;
        assertNotNull(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // The result carries no data, so the photo can only come through that output Uri, which
        // Media answers with row 7 and the test picture.
        device.result(MediaStore.ACTION_IMAGE_CAPTURE, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, device.view("order_uploadpic").getVisibility());
        device.type("recertifyremove_edttxtReason", "Hose kinked at the reel");
        device.click("recertify_remove_btnRecertify_remove");
        device.answer("Yes");
        assertEquals("Note added successfully", device.dialogMessage());
        assertEquals(EmpHomeActivity.class, device.answer("OK").getClass());

        JSONObject note = last(history("100004").getJSONArray("AddNote"));
        assertEquals("Hose kinked at the reel", note.getString("Reason"));
        // The stored note image must equal the PNG written by gallery byte for byte, so nothing
        // re-encodes or scales it on the way.
        assertArrayEquals(Files.readAllBytes(photo.toPath()), fetch(note.getString("Image")));
    }

    /** The mend: Add clears its own flag, so a second tap posts no second note. */
    @Test
    public void addNoteFromLibraryPostsOnceOnASecondTap() throws Exception {
        gallery();
        // Counted first so the check covers only this run's note, whatever the server already
        // holds.
        int before = history("100002").getJSONArray("AddNote").length();
        openByTyping("ll_add_notes", "100002");
        photoMenu(1);
        // Row 7 is the only row Media serves, so the picked Uri resolves to the test picture.
        device.result(Intent.ACTION_PICK, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 7)));
        assertEquals(View.VISIBLE, device.view("order_uploadpic").getVisibility());
        device.type("recertifyremove_edttxtReason", "Fitting weeps under load");
        device.click("recertify_remove_btnRecertify_remove");
        device.answer("No");
        // The second tap after answering No must reach the success message without posting again.
        device.click("recertify_remove_btnRecertify_remove");
        assertEquals("Note added successfully", device.dialogMessage());
        device.answer("OK");
        JSONArray notes = history("100002").getJSONArray("AddNote");
        assertEquals(before + 1, notes.length());
        // The picked image was uploaded: its URL points into the server's uploads folder.
        assertTrue(last(notes).getString("Image").contains("/uploads/"));
    }

    @Test
    public void failedCertificateUploadIsReported() throws Exception {
        openByTyping("ll_re_certify_order", "100003");
        device.click("btnCalendar");
        device.pickDate(2027, 7, 1);
        // No reason is typed, so recertify succeeds with a date alone.
        device.click("recertify_remove_btnRecertify_remove");
        device.answer("No");
        assertEquals("Product recertified successfully", device.dialogMessage());
        // The server stops between the success message and OK, so the certificate upload that
        // follows OK fails.
        device.server.stop();
        device.answer("OK");
        assertEquals("The certificate could not be uploaded.", device.dialogMessage());
        // After that failure the screen stays on RecertifyRemoveActivity and does not return home.
        assertEquals(RecertifyRemoveActivity.class, device.front().getClass());
    }

    @Test
    public void failedNoteUploadIsReported() {
        openByTyping("ll_add_notes", "100001");
        device.type("recertifyremove_edttxtReason", "Abrasion near the fitting");
        // The server stops before the tap, so the note post itself fails.
        device.server.stop();
        device.click("recertify_remove_btnRecertify_remove");
        device.answer("No");
        assertEquals("The note could not be added.", device.dialogMessage());
        assertEquals(RecertifyRemoveActivity.class, device.front().getClass());
    }

    @Test
    public void pictureThatCannotBeOpenedOrDecoded() throws Exception {
        File photo = gallery();
        openByTyping("ll_add_notes", "100003");
        // Media.path now names a missing file while Media.photo is still readable through
        // openFile.
        Media.path = photo.getPath() + ".gone";   // the row names a file this app cannot read
        pickFromLibrary();
        // A row whose path cannot be read leaves the preview hidden.
        assertEquals(View.GONE, device.view("order_uploadpic").getVisibility());
        assertTrue(photo.delete());                // and now the picture itself is gone
        pickFromLibrary();
        // With the file deleted, openFile fails too; the test expects no dialog on top and the
        // screen to stay.
        assertEquals(null, device.topDialog(true));
        assertEquals(RecertifyRemoveActivity.class, device.front().getClass());
    }

    @Test
    public void interruptedPermissionRequestLeavesTheScreen() {
        device.click("ll_remove_order");
        // Storage permissions are denied before submit, so the next screen has to ask for them.
        shadowOf(device.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        device.click("scan_serial_btnSerial");
        device.type("edtTxt_SerialNo", "100002");
        Activity screen = device.click("dialogButtonSubmit");
        // Empty permission and result arrays play a request that ended without an answer.
        screen.onRequestPermissionsResult(101, new String[0], new int[0]);
        // The screen closes back to ScanSerialActivity and shows a Permission denied toast.
        assertEquals(ScanSerialActivity.class, device.settle().getClass());
        assertEquals("Permission denied", device.toast());
    }

    @Test
    public void serialAndEmptyFieldMessages() {
        device.click("ll_re_certify_order");
        device.click("scan_serial_btnSerial");
        device.click("dialogButtonSubmit");
        assertEquals("Please Enter The Serial Number", device.toast());
        // 10O001 holds a letter O, so it fails the serial check and ScanSerialActivity stays in
        // front.
        device.type("edtTxt_SerialNo", "10O001");
        device.click("dialogButtonSubmit");
        assertEquals("Please Enter Valid Serial No.", device.toast());
        assertEquals(ScanSerialActivity.class, device.front().getClass());
        device.type("edtTxt_SerialNo", "100001");
        device.click("dialogButtonSubmit");
        device.click("recertify_remove_btnRecertify_remove");
        // Recertify without a date is refused with a dialog and the screen stays.
        assertEquals("Please enter the recertification date before proceeding.", device.dialogMessage());
        device.answer("OK");
        assertEquals(RecertifyRemoveActivity.class, device.front().getClass());

        // Two backs leave RecertifyRemoveActivity and ScanSerialActivity, returning to the
        // employee home for the next tile.
        device.back();
        device.back();
        openByTyping("ll_add_notes", "100001");
        device.click("recertify_remove_btnRecertify_remove");
        // Add-note with no text is refused in the same way.
        assertEquals("Please enter the product note before proceeding.", device.dialogMessage());
    }

    // ---- helpers ----

    private void openByTyping(String tile, String serial) {
        // Tile, then the type-serial button, then the dialog's submit; the sequence must land on
        // RecertifyRemoveActivity.
        device.click(tile);
        device.click("scan_serial_btnSerial");
        device.type("edtTxt_SerialNo", serial);
        assertEquals(RecertifyRemoveActivity.class, device.click("dialogButtonSubmit").getClass());
    }

    private String text(String id) {
        // Casts to TextView, so id must name a TextView or a subclass of it.
        return ((android.widget.TextView) device.view(id)).getText().toString();
    }

    /** Taps a row of the photo menu (0 camera, 1 library, 2 cancel): each row is a button. */
    private void photoMenu(int row) {
        device.click("order_btnBrowse");
        ListView list = device.view("regStatus_listVw");
        // Builds the row view from the adapter and clicks its text view directly, not the ListView
        // item; settle then lets the click's effects run.
        list.getAdapter().getView(row, null, list).findViewById(device.id("list_row_txtv")).performClick();
        device.settle();
    }

    private void pickFromLibrary() {
        photoMenu(1);
        device.result(Intent.ACTION_PICK, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 7)));
    }

    /**
     * OK on the server's message: the certificate upload, then EmpHomeActivity with CLEAR_TOP.
     * Device pauses the screen left under the cleared home (PermissionType, already stopped) once
     * more, and its onPause unregisters its receiver again; register it first so that the extra
     * pause passes. Drop this once Device pauses only a resumed screen.
     */
    private static JSONObject post(String endpoint, String serial) throws Exception {
        // Posts the serial and company id 1 (employee's company, as LoginActivityTest shows) as a
        // form, and parses the reply as JSON.
        List<NameValuePair> form = new ArrayList<>();
        form.add(new BasicNameValuePair("sSerial", serial));
        form.add(new BasicNameValuePair("nCompanyId", "1"));
        return new JSONObject(HTTPUtils.doHTTPPostRequest(Constant.baseUrl + "/" + endpoint, form));
    }

    private static JSONObject history(String serial) throws Exception {
        // Result holds one array per action, such as Recertification, Repair, Remove and AddNote.
        return post("product_allhistory.php", serial).getJSONObject("Result");
    }

    private static JSONObject product(String serial) throws Exception {
        // The list is scanned for an exact serial match; if none is found, the test fails with an
        // AssertionError.
        JSONArray products = post("productlist.php", serial).getJSONArray("Products");
        for (int i = 0; i < products.length(); i++) {
            if (products.getJSONObject(i).getString("sSerial").equals(serial)) {
                return products.getJSONObject(i);
            }
        }
        throw new AssertionError("no product " + serial);
    }

    /** The text of the newest certificate in pdfList, which must be of this type. */
    private static String certificate(String serial, String type) throws Exception {
        // last takes the final entry, so the newest certificate is expected at the end of the
        // list.
        JSONObject pdf = last(post("pdfList.php", serial).getJSONArray("PDF"));
        assertEquals(type, pdf.getString("sCertificateType"));
        // Downloads the PDF and extracts the text of page 1 with the com.lowagie parser.
        return new PdfTextExtractor(new PdfReader(fetch(pdf.getString("sCertificatePdf")))).getTextFromPage(1);
    }

    private static JSONObject last(JSONArray array) throws Exception {
        // On an empty array getJSONObject(-1) throws JSONException, which fails the test.
        return array.getJSONObject(array.length() - 1);
    }

    private static byte[] fetch(String url) throws Exception {
        // try-with-resources closes the stream whether the read succeeds or throws.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /** Plays the phone's media store: one picture, row 7, which the camera and the gallery hand back. */
    private File gallery() throws Exception {
        File photo = new File(device.app.getCacheDir(), "hose.png");
        // A black 64 by 48 RGB PNG: small, but a real image that can be decoded.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", photo);
        Media.photo = photo;
        Media.path = photo.getPath();
        // Registers Media under the MediaStore authority so the app's media queries and file opens
        // reach it.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        return photo;
    }

    /**
     * Whatever the Uri, query returns one row with DATA as path, _ID as 7 and 0 in any other
     * column; insert always answers row 7, and openFile always opens photo read-only.
     */
    public static class Media extends ContentProvider {
        /**
         * Static so the test can change these after Robolectric creates the provider instance.
         */
        static File photo;
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(columns);
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                row[i] = columns[i].equals(MediaStore.Images.Media.DATA) ? path
                        : columns[i].equals(MediaStore.Images.Media._ID) ? 7 : 0;
            }
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, 7);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Opens photo whatever the path column says, so once photo is deleted this throws
            // FileNotFoundException.
            return ParcelFileDescriptor.open(photo, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Deletes change nothing and report zero rows.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Updates change nothing and report zero rows.
            return 0;
        }
    }
}
