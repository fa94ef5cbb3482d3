/*
 * Drives a new hose order: login, employee home, the hose order tile, a category, the field
 * spinners and a recertification date, the review, then serials added by scan or typing before the
 * order is finished. setUp clears the static state the screens share: the category id, the review
 * lists and Constant.counter. The main test then reads productlist.php and checks both stored
 * hoses. Other tests cover refusals for a missing value, a missing date, a blank or used serial,
 * and no network.
 */
package com.talnovia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.LinearLayout;

import com.talnovia.Device;
import com.talnovia.common.Constant;
import com.talnovia.common.HTTPUtils;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

/** A new hose order from the employee home to the stand-in's product list. */
@RunWith(RobolectricTestRunner.class)
public class HoseOrderTest {

    private Device device;

    @Before
    public void setUp() throws Exception {
        device = new Device();
        // categoryId is static, so without this reset a category chosen in one test would carry
        // into the next.
        CategoryProduct.categoryId = "";
        // The review product list and order detail are static and would keep hoses from an earlier
        // test.
        ReviewOrderActivity.mProductList.clear();
        ReviewOrderActivity.orderDetail.clear();
        // counter numbers the serials. Setting it to 1 makes the first serial in each test listed
        // as Sr. No 1.
        Constant.counter = 1;
    }

    @After
    public void tearDown() {
        device.stop();
    }

    /** From the launcher to the order's fields for the category at this position. */
    private void openOrder(int category) {
        device.login("employee", "emp123");
        device.click("permission_btnEnterEdit");
        device.click("ll_hose_order");
        // The category is chosen by spinner position. Position 1 is stored as nCategoryId 2, as
        // the main test checks.
        device.select("spinner1", category);
        assertEquals(HoseOrderActivity.class, device.click("categoryScreen_btnNext").getClass());
    }

    /** Picks option 1 on every field row (the spinners' ids are 1..n), the first row left on "Select". */
    private void fill(boolean skipFirst) {
        // The row count doubles as the highest spinner id, since the ids run 1..n, one per row.
        // With 4 rows, ids 1 to 4 are set, or 2 to 4 when skipFirst.
        int rows = ((LinearLayout) device.view("linearMain")).getChildCount();
        for (int id = skipFirst ? 2 : 1; id <= rows; id++) {
            device.select(String.valueOf(id), 1);
        }
    }

    private void pickDate() {
        device.click("txtvwReCertify");
        // The date passed as 2027, 6, 1 shows as 2027/06/01 and is stored as 2027-06-01.
        device.pickDate(2027, 6, 1);
    }

    @Test
    public void orderOfTwoHosesByScanAndByTypingIsStored() throws Exception {
        openOrder(1);
        fill(false);
        pickDate();
        assertEquals("2027/06/01", Device.texts(device.view("txtvwReCertify")).get(0));
        assertEquals(ReviewOrderActivity.class, device.click("hoseOrderScreen_btnNext").getClass());
        List<String> review = Device.texts(device.view("linearMain"));
        // The review lists each field's label followed by the chosen value.
        assertTrue(review.toString(), review.containsAll(List.of("Hose Type:", "Water Discharge", "Hose Length:", "10 m")));
        device.click("emporderdetail_btnScan");
        // One scanned serial is enough to reach the order list.
        assertEquals(EmpOrderListActivity.class, device.scan("300001").getClass());

        // Add More returns to the field screen for a second hose in the same category.
        assertEquals(HoseOrderActivity.class, device.click("emporderlist_btnAddMore").getClass());
        fill(false);
        pickDate();
        device.click("hoseOrderScreen_btnNext");
        device.click("emporderdetail_btnSerial");
        device.type("edtTxt_SerialNo", "300002");
        // A typed serial, accepted by submit, also leads to the order list.
        assertEquals(EmpOrderListActivity.class, device.click("dialogButtonSubmit").getClass());
        List<String> rows = Device.texts(device.view("linearMain"));
        // The second serial is listed as Sr. No 2, after the scanned one.
        assertTrue(rows.toString(), rows.containsAll(List.of("300001", "300002", "Sr. No:", "2")));

        assertEquals(OrderFinishActivity.class, device.click("emporderlist_btnNext").getClass());
        // The finish dialog counts the hoses in the order: 2.
        assertEquals("Order placed successfully (2 hoses)", device.dialogMessage());
        assertEquals(EmpHomeActivity.class, device.answer("OK").getClass());

        // Reads company 1's products and checks each one whose serial starts with 30000, that is
        // 300001 and 300002. Each must carry the category, job, hose type, the length in
        // childField and the date with dashes.
        JSONArray products = new JSONObject(HTTPUtils.doHTTPPostRequest(Constant.baseUrl + "/productlist.php",
                Collections.singletonList(new BasicNameValuePair("nCompanyId", "1")))).getJSONArray("Products");
        int found = 0;
        for (int i = 0; i < products.length(); i++) {
            JSONObject p = products.getJSONObject(i);
            if (p.getString("sSerial").startsWith("30000")) {
                found++;
                assertEquals("2", p.getString("nCategoryId"));
                assertEquals("J-200", p.getString("job_number"));
                assertEquals("Water Discharge", p.getString("hose"));
                assertTrue(p.getString("childField"), p.getString("childField").contains("10 m"));
                assertEquals("2027-06-01", p.getString("dRecertification"));
            }
        }
        // Exactly 2 matches, so neither hose was stored twice and neither was lost.
        assertEquals(2, found);
    }

    @Test
    public void missingValuesDateAndSerialsAreRefused() {
        openOrder(0);
        fill(true);
        // With spinner 2 also back on "Select", the values check must refuse.
        device.select("2", 0);
        device.click("hoseOrderScreen_btnNext");
        assertEquals("Please select all the values", device.dialogMessage());
        device.answer("OK");
        // fill(true) leaves row 1 on "Select", yet Next passes the values check and asks for the
        // date. In this category the first row may stay unset.
        fill(true);
        device.click("hoseOrderScreen_btnNext");
        assertEquals("Please select the date", device.dialogMessage());
        device.answer("OK");
        pickDate();
        assertEquals(ReviewOrderActivity.class, device.click("hoseOrderScreen_btnNext").getClass());

        device.click("emporderdetail_btnSerial");
        device.click("dialogButtonSubmit");
        // A blank serial is refused with a toast, not a dialog.
        assertEquals("Please Enter The Serial Number", device.toast());
        device.type("edtTxt_SerialNo", "100001");
        device.click("dialogButtonSubmit");
        // 100001 is an existing product's serial, so it is refused and the review screen stays in
        // front.
        assertEquals("Serial number 100001 is already in use.", device.dialogMessage());
        device.answer("OK");
        assertEquals(ReviewOrderActivity.class, device.front().getClass());
        // A refused serial, and a tap on OK with no serial, leave nothing behind: the next one
        // is listed once, as Sr. No 1.
        device.click("emporderdetail_btnSerial");
        device.click("dialogButtonSubmit");
        device.type("edtTxt_SerialNo", "300003");
        device.click("dialogButtonSubmit");
        List<String> rows = Device.texts(device.view("linearMain"));
        // The refused serial and the blank submit took no number, so 300003 is Sr. No 1 and is
        // listed once.
        assertEquals(List.of("Sr. No:", "1"), rows.subList(0, 2));
        assertEquals(1, Collections.frequency(rows, "Sr. No:"));
    }

    @Test
    public void nextWithNoCategoryLoadedStays() {
        device.login("employee", "emp123");
        device.click("permission_btnEnterEdit");
        ConnectivityManager cm = (ConnectivityManager) device.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the category list never loads, and the connectivity dialog shows
        // on the category screen.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(CategoryProduct.class, device.click("ll_hose_order").getClass());
        assertEquals("Please Check Your Internet Connectivity...", device.dialogMessage());
        device.answer("OK");
        // With no category loaded, Next leaves the category screen in front.
        assertEquals(CategoryProduct.class, device.click("categoryScreen_btnNext").getClass());
    }
}
