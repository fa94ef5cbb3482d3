/*
 * Robolectric tests drive the edit-order flow through a Device helper. Each test logs in as
 * employee, opens the edit-order tile, picks the first category, searches the product list by job
 * number, ticks rows and opens the edit screen. The main test changes spinner values, reads the
 * job the app sent from its log, and then reads order details and certificate PDFs back over HTTP
 * from the same base URL the app uses. Other tests cover a search with no match, select-all, a
 * refused storage permission, an update after the server is stopped, and Next with no network.
 */
package com.talnovia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;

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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

/** Edit order, from the employee home through category, search, selection and update. */
@RunWith(RobolectricTestRunner.class)
public class EditOrderTest {

    /**
     * A new Device is built for every test, and its app, server and front screen are reached
     * through it.
     */
    private Device device;

    @Before
    public void setUp() throws Exception {
        device = new Device();
        // categoryId is static, so it outlives the activity; clearing it keeps one test's category
        // choice from carrying into the next.
        CategorySelectionToEditActivity.categoryId = "";
    }

    @After
    public void tearDown() {
        // Each test builds its own Device, so it is stopped here before the next setUp creates
        // another.
        device.stop();
    }

    @Test
    public void editOrderUpdatesFieldsAndStoresCertificates() throws Exception {
        openProductList();
        device.type("edtTxtSearch", "J-100");
        device.click("img_btn_search");
        // The list's texts come flattened, three per row: serial, order id, job number. Rows 0 and
        // 1 are therefore serials 100001 and 100002, on orders 501 and 502.
        assertEquals(Arrays.asList("100001", "501", "J-100", "100002", "502", "J-100"), Device.texts(device.view("lv_product_list")));
        // Ticking both rows opens the edit screen on two products at once, so the changes must
        // reach both orders.
        tick(0);
        tick(1);
        assertEquals(EditProductActivity.class, device.click("txt_edit").getClass());
        // Both ticked serials are shown joined by a comma and a space.
        assertEquals("100001, 100002", Device.texts(device.view("txt_comma_separated_serial_no")).get(0));
        ViewGroup rows = device.view("ll_editable_list_main");
        // Each editable row is a label followed by a spinner that starts on "Select". Child 1 of a
        // row is that spinner, which the next two lines set directly.
        assertEquals(Arrays.asList("JobNumbers:", "Select", "Working Pressure:", "Select", "Test Pressure:", "Select"), Device.texts(rows));
        ((Spinner) ((ViewGroup) rows.getChildAt(0)).getChildAt(1)).setSelection(2);   // J-101
        ((Spinner) ((ViewGroup) rows.getChildAt(1)).getChildAt(1)).setSelection(1);   // 2000 psi
        device.click("btn_update");
        assertEquals("Order updated successfully", device.dialogMessage());
        assertEquals(EmpHomeActivity.class, device.answer("OK").getClass());

        // The job goes out as job_id, not as a numbered field.
        String sent = "";
        // The request body is read back from the app's log under this tag. The loop keeps the last
        // message with the doInBackground prefix, so a later update in the same test would replace
        // an earlier one.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EditProductActivity")) {
            sent = item.msg.startsWith("doInBackground: vProductArray: ") ? item.msg : sent;
        }
        // Cutting at the first '[' drops the log prefix and leaves the JSON array. If no message
        // matched, sent is still empty, indexOf gives -1, and substring throws.
        JSONArray products = new JSONArray(sent.substring(sent.indexOf('[')));
        // Spinner position 2, J-101, goes out as job_id 102. The other product fields keep their
        // numbered ids and their old values.
        assertEquals("102", products.getJSONObject(0).getString("job_id"));
        assertEquals("2002", products.getJSONObject(0).getString("nProductFieldId1"));   // Hose Type, kept

        // Both order ids go in one comma-separated iId, and the answer's data object is keyed by
        // each order id.
        JSONObject details = post("order_details.php", "iId", "501, 502").getJSONObject("data");
        for (String id : new String[]{"501", "502"}) {
            assertEquals("J-101", details.getJSONObject(id).getJSONObject("JobNumber").getString("sFieldName"));
            assertEquals("2000 psi", details.getJSONObject(id).getJSONObject("Working Pressure").getString("sFieldName"));
        }
        // Test Pressure was left on "Select", so order 501 keeps its earlier 6000 psi.
        assertEquals("6000 psi", details.getJSONObject("501").getJSONObject("Test Pressure").getString("sFieldName"));
        for (String serial : new String[]{"100001", "100002"}) {
            // Each serial has two certificates. The one at index 1 is the one expected to carry
            // the new job number.
            JSONArray pdfs = post("pdfList.php", "sSerial", serial).getJSONArray("PDF");
            assertEquals(2, pdfs.length());
            try (InputStream in = new URL(pdfs.getJSONObject(1).getString("sCertificatePdf")).openStream()) {
                // Only page 1 of the downloaded PDF is read. The extracted text is the assertion
                // message, so a failure shows what the page said.
                String text = new PdfTextExtractor(new PdfReader(in)).getTextFromPage(1);
                assertTrue(text, text.contains("Serial No : " + serial) && text.contains("Job Number: J-101"));
            }
        }
    }

    @Test
    public void searchWithoutMatchSelectAllAndEmptyBox() {
        openProductList();
        device.type("edtTxtSearch", "J-999");
        device.click("img_btn_search");
        // An unmatched search shows a toast, shows the blank message and hides the list.
        assertEquals("No Record Found", device.toast());
        assertEquals(View.VISIBLE, device.view("txt_blank_message").getVisibility());
        assertEquals(View.GONE, device.view("lv_product_list").getVisibility());

        // An empty search lists every product. Indexes 0, 3, 6 and 9 are the serials of the first
        // four rows, at three texts per row.
        device.type("edtTxtSearch", "");
        device.click("img_btn_search");
        List<String> all = Device.texts(device.view("lv_product_list"));
        assertEquals(Arrays.asList("100001", "100002", "100003", "100004"), Arrays.asList(all.get(0), all.get(3), all.get(6), all.get(9)));
        // Select-all toggles: the edit link shows while rows are ticked and hides again once
        // select-all is cleared.
        device.click("checkbox_select_all");
        assertEquals(View.VISIBLE, device.view("txt_edit").getVisibility());
        device.click("checkbox_select_all");
        assertEquals(View.GONE, device.view("txt_edit").getVisibility());

        // A search without a match still lists what is ticked.
        tick(3);
        device.type("edtTxtSearch", "J-999");
        device.click("img_btn_search");
        // Row 3 (serial 100004, order 504, job J-201) stays listed while ticked, even though it
        // does not match J-999.
        assertEquals(Arrays.asList("100004", "504", "J-201"), Device.texts(device.view("lv_product_list")));
    }

    @Test
    public void refusedStoragePermissionLeavesTheEditScreen() {
        openProductList();
        device.click("img_btn_search");
        tick(0);
        // With both storage permissions denied on the shadow application, the edit screen has to
        // ask for them when it opens.
        shadowOf(device.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity edit = device.click("txt_edit");
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(edit).getLastRequestedPermission().requestedPermissions[0]);
        // The denial is delivered by hand with request code 101, for both permissions. settle then
        // lets the edit screen react and close.
        edit.onRequestPermissionsResult(101, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(EditProductListActivity.class, device.settle().getClass());
        assertEquals("Permission denied", device.toast());
        // After the refusal the update button has no click listener left on the closed screen.
        assertFalse(edit.findViewById(device.id("btn_update")).hasOnClickListeners());
    }

    @Test
    public void failedUpdateIsReported() {
        openProductList();
        device.click("img_btn_search");
        tick(2);
        device.click("txt_edit");
        // Stopping the server makes the update request fail. The failure must be reported in a
        // dialog while the edit screen stays in front.
        device.server.stop();
        device.click("btn_update");
        assertEquals("The order could not be updated.", device.dialogMessage());
        assertEquals(EditProductActivity.class, device.front().getClass());
    }

    @Test
    public void nextWithoutLoadedCategoriesStaysOnTheScreen() {
        device.login("employee", "emp123");
        device.click("permission_btnEnterEdit");
        // Clearing the active network info makes the app see no connection, so the categories
        // never load.
        shadowOf((ConnectivityManager) device.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        device.click("ll_edit_order");
        assertEquals("Please Check Your Internet Connectivity...", device.dialogMessage());
        device.answer("OK");
        // With no category loaded, Next leaves the category screen in front.
        assertEquals(CategorySelectionToEditActivity.class, device.click("btn_next").getClass());
    }

    /** Employee home, edit order tile, the first category, Next. */
    private void openProductList() {
        device.login("employee", "emp123");
        device.click("permission_btnEnterEdit");
        assertEquals(CategorySelectionToEditActivity.class, device.click("ll_edit_order").getClass());
        // The first category must be Hydraulic Hose; every product list in these tests comes from
        // it.
        assertEquals("Hydraulic Hose", Device.texts(device.view("spinner_category")).get(0));
        assertEquals(EditProductListActivity.class, device.click("btn_next").getClass());
    }

    /** Taps the checkbox of a product row. */
    private void tick(int row) {
        ListView list = device.view("lv_product_list");
        // getChildAt returns the row's view, so the row must be on screen. settle lets the
        // checkbox's handling finish before the next step.
        list.getChildAt(row).findViewById(device.id("checkbox_editable")).performClick();
        device.settle();
    }

    /**
     * Sends one key and value to an endpoint under Constant.baseUrl and parses the answer as a
     * JSON object. An answer that is not JSON throws.
     */
    private JSONObject post(String endpoint, String key, String value) throws Exception {
        return new JSONObject(HTTPUtils.doHTTPPostRequest(Constant.baseUrl + "/" + endpoint,
                Arrays.<NameValuePair>asList(new BasicNameValuePair(key, value))));
    }
}
