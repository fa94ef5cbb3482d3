package com.talnovia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.gms.maps.model.Marker;
import com.talnovia.Device;
import com.talnovia.R;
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

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The customer side, logged in as the seeded customer. */
@RunWith(RobolectricTestRunner.class)
public class CustomerSideTest {

    /**
     * The Tulsa address the screens show, both for seeded Tulsa scans and after a location update.
     */
    private static final String TULSA = "500 S Boston Ave, Tulsa, OK 74103, USA";
    private Device device;

    @Before
    public void setUp() throws Exception {
        device = new Device();
        Customer_Product_List.productNameAZ = true;
        // The sort flags are static, so each test sets them to start from the same order; the
        // sorting test's expected orders depend on this.
        Customer_Product_List.locationAZ = true;
    }

    @After
    public void tearDown() {
        device.stop();
    }

    /** From the launcher to the customer's product list. */
    private void openProductList() {
        device.login("customer", "cust123");
        assertEquals(Customer_HomeActivity.class, device.click("permission_btnView").getClass());
        assertEquals(Customer_Product_List.class, device.click("ll_products").getClass());
    }

    /** The first text of each row of a list, as the user reads it. */
    private List<String> rows(String listId) {
        ListView list = device.view(listId);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Builds each row through the adapter with getView(i, null, list), so rows not on
            // screen count too; get(0) throws if a row has no visible text.
            out.add(Device.texts(list.getAdapter().getView(i, null, list)).get(0));
        }
        return out;
    }

    private List<String> screenTexts() {
        return Device.texts(device.front().getWindow().getDecorView());
    }

    private Marker markerAt(double lat, double lng) {
        for (Marker m : device.map().getMarkers()) {
            if (m.getPosition().latitude == lat && m.getPosition().longitude == lng) {
                return m;
            }
        }
        throw new AssertionError("no marker at " + lat + "," + lng);
    }

    /** The product's scans as the stand-in's productlist.php now answers them, oldest first. */
    private JSONArray storedScans(String serial) throws Exception {
        List<NameValuePair> form = new ArrayList<>();
        form.add(new BasicNameValuePair("nCompanyId", "1"));
        JSONArray products = new JSONObject(HTTPUtils.doHTTPPostRequest(Constant.baseUrl + "/productlist.php", form))
                .getJSONArray("Products");
        for (int i = 0; i < products.length(); i++) {
            if (products.getJSONObject(i).getString("sSerial").equals(serial)) {
                return products.getJSONObject(i).getJSONArray("Scandata");
            }
        }
        throw new AssertionError("no product " + serial);
    }

    @Test
    public void homeTilesOpenTheirSteps() {
        device.login("customer", "cust123");
        device.click("permission_btnView");
        assertEquals(Customer_Product_List.class, device.click("ll_products").getClass());
        // Back finishes the step's screen, uncovering the customer home for the next tile.
        assertEquals(Customer_HomeActivity.class, device.back().getClass());

        device.click("ll_recertify_calendar");
        assertEquals(Customer_recertify_cal.class, device.pickDate(2027, 1, 15).getClass());
        assertEquals("2027-01-15", device.front().getIntent().getStringExtra("Date"));
        assertEquals(Customer_HomeActivity.class, device.back().getClass());

        device.click("ll_scan_product");
        assertEquals(MarkerProductDetail.class, device.scan("100001").getClass());
        assertEquals("100001", device.front().getIntent().getStringExtra("Serial"));
        device.back();
        // btnBack on the customer home leads back to the permission-type screen.
        assertEquals(PermissionType.class, device.click("btnBack").getClass());
    }

    @Test
    public void productListLoadsSearchesSortsAndOpens() {
        openProductList();
        String list = "listViewProductlList";
        // The first load matches the A-Z name order asserted below.
        assertEquals(Arrays.asList("100002", "100001", "100003", "100004"), rows(list));

        // The lowercase word matches only 100003, the steam hose, so the search ignores case;
        // "10000" is part of all four serials.
        device.type("edtTxtSearch", "steam");
        assertEquals(Collections.singletonList("100003"), rows(list));
        device.type("edtTxtSearch", "10000");
        assertEquals(4, rows(list).size());

        device.click("textViewLocationList"); // Calgary, Denver, Tulsa, Tulsa
        assertEquals(Arrays.asList("100004", "100003", "100002", "100001"), rows(list));
        device.click("textViewLocationList"); // Tulsa, Tulsa, Denver, Calgary
        assertEquals(Arrays.asList("100001", "100002", "100003", "100004"), rows(list));

        // Three taps show the name header flips between Z-A and A-Z, the first one giving Z-A,
        // whatever the location taps before it did.
        List<String> za = Arrays.asList("100004", "100003", "100001", "100002");
        List<String> az = Arrays.asList("100002", "100001", "100003", "100004");
        device.click("textViewProductNameList");
        assertEquals(za, rows(list));
        device.click("textViewProductNameList");
        assertEquals(az, rows(list));
        device.click("textViewProductNameList");
        assertEquals(za, rows(list));

        // Row 1 of the Z-A list is 100003, whose details must show its serial.
        device.item(list, 1);
        assertEquals(Customer_ProductDetailActivity.class, device.front().getClass());
        assertTrue(screenTexts().contains("100003"));
        device.back();
        assertEquals(Customer_Map_View.class, device.click("ImageviewMap").getClass());
    }

    @Test
    public void mapMarkerListsItsProductsAndOpensScanDetails() throws Exception {
        openProductList();
        device.click("ImageviewMap");
        assertEquals(4, device.map().getMarkers().size());
        markerAt(39.7392, -104.9903);
        markerAt(51.0447, -114.0719);

        // Tulsa holds two products, so its marker lists both, 100002 then 100001.
        device.marker(36.154, -95.9928);
        device.settle();
        assertEquals(Arrays.asList("100002", "100001"), rows("listView1"));

        device.item("listView1", 1);
        assertEquals(Customer_ScanProductDetailsActivity.class, device.front().getClass());
        assertTrue(screenTexts().contains("100001"));
        // "No" to the location question leaves the product where it was.
        device.answer("No");
        assertEquals(null, device.dialogMessage());
        assertEquals(2, storedScans("100001").length());
    }

    @Test
    public void productListErrorsGoBackHome() {
        device.login("customer", "cust123");
        device.click("permission_btnView");
        ConnectivityManager cm = (ConnectivityManager) device.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // Removing the active network makes the list screen show its connectivity alert; OK
        // returns home.
        shadowOf(cm).setActiveNetworkInfo(null);
        device.click("ll_products");
        assertEquals("Please check the network connectivity!!", device.dialogMessage());
        assertEquals(Customer_HomeActivity.class, device.answer("OK").getClass());

        // The server cannot be reached: nothing loads.
        shadowOf(cm).setActiveNetworkInfo(network);
        device.server.stop();
        device.click("ll_products");
        assertEquals("No record found", device.dialogMessage());
        assertEquals(Customer_HomeActivity.class, device.answer("OK").getClass());

        // Back on that message leaves the empty list, where the name header sorts nothing.
        device.click("ll_products");
        // cancel() acts like Back on the alert: it leaves the empty list open instead of returning
        // home, and a name-header tap on no rows keeps the list screen.
        device.topDialog(false).cancel();
        assertEquals(Customer_Product_List.class, device.click("textViewProductNameList").getClass());
    }

    @Test
    public void productListFindsASerialWithCapitals() {
        // The employee orders a hose whose barcode holds capitals, then looks it up as a customer.
        CategoryProduct.categoryId = "";
        ReviewOrderActivity.mProductList.clear();
        ReviewOrderActivity.orderDetail.clear();
        // Static order state of the employee screens is reset so the order starts empty with
        // counter 1.
        Constant.counter = 1;
        device.login("employee", "emp123");
        device.click("permission_btnEnterEdit");
        device.click("ll_hose_order");
        device.select("spinner1", 1);
        device.click("categoryScreen_btnNext");
        // The category's fields are built at run time inside linearMain; each is found by the id
        // name "1" to N and set to its second choice.
        int fields = ((ViewGroup) device.view("linearMain")).getChildCount();
        for (int id = 1; id <= fields; id++) {
            device.select(String.valueOf(id), 1);
        }
        device.click("txtvwReCertify");
        device.pickDate(2027, 6, 1);
        device.click("hoseOrderScreen_btnNext");
        device.click("emporderdetail_btnScan");
        // The scanned barcode becomes the ordered hose's serial, found below in the customer list.
        device.scan("HX55A");
        device.click("emporderlist_btnNext");
        device.answer("OK");
        // Back returns to the permission screen, where the customer view is opened.
        device.back();
        device.click("permission_btnView");
        device.click("ll_products");
        device.type("edtTxtSearch", "HX55A");
        assertEquals(Collections.singletonList("HX55A"), rows("listViewProductlList"));
    }

    @Test
    public void mapMarksEachProductOnceWhenTheLastHasTwoScans() {
        openProductList();
        device.click("ImageviewMap");
        device.marker(51.0447, -114.0719); // 100004, the last product of the list's load
        device.item("listView1", 0);
        // Yes updates 100004's location, giving it a second scan.
        device.answer("Yes");
        device.back();
        device.back();
        // Three backs leave scan details, map and list for the home.
        device.back();
        device.click("ll_products");
        device.click("ImageviewMap");
        // Still one marker per product, not one per scan.
        assertEquals(4, device.map().getMarkers().size());
    }

    @Test
    public void productDetailShowsItsRowsHistoryAndCertificates() {
        openProductList();
        device.item("listViewProductlList", 0);
        List<String> texts = screenTexts();
        // Row 0 of the A-Z list is 100002; its detail rows pair a label with its value.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("4SH Hydraulic Hose", "Serial Number :", "100002",
                "Category :", "Hydraulic Hose", "Last Scan Location :", TULSA)));

        assertEquals(Customer_Product_History.class, device.click("custProductDetail_btnProductHistory").getClass());
        device.back();
        // On this screen the send-email button opens the certificate list rather than a mail app.
        assertEquals(ViewTestCertificates.class, device.click("custProductDetail_btnSendEmail").getClass());
        assertEquals(Collections.singletonList("Repair"), rows("listviewCertificates"));
    }

    @Test
    public void productHistoryShowsScansMapAndMore() {
        openProductList();
        device.item("listViewProductlList", 1); // 100001
        device.click("custProductDetail_btnProductHistory");
        List<String> texts = screenTexts();
        // 100001 has two scans, numbered in the labels.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Scanning Location 1:", TULSA,
                "Scanning Location 2:", "1200 Main St, Houston, TX 77002, USA")));

        device.click("textViewMapSelector");
        // The map view marks each scan; the Tulsa marker's info window names the serial and its
        // tap opens the scan details.
        assertEquals(2, device.map().getMarkers().size());
        device.marker(36.154, -95.9928);
        assertTrue(Device.texts(device.map().getInfoWindowView()).contains("100001"));
        device.infoWindow();
        assertEquals(Customer_ScanProductDetailsActivity.class, device.settle().getClass());
        device.back();

        device.click("textViewListSelector");
        device.click("btnMore");
        texts = screenTexts();
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Comment 1:", "2026-06-10",
                "Annual pressure test passed", "Note Reason 1:", "Outer cover scuffed near the fitting")));
        // The note's image shows a dialog with the picture; it is dismissed because view() and
        // dialogMessage() look at the open dialog before the screen.
        View image = device.view("imgAddNote");
        assertEquals(View.VISIBLE, image.getVisibility());
        image.performClick();
        Dialog shown = device.topDialog(false);
        assertTrue(shown != null && shown.findViewById(R.id.iv_image) != null);
        shown.dismiss();

        // 100003 was removed: its removal shows under More.
        device.back();
        // Two backs return from the history and details to the list; row 2 in A-Z order is 100003.
        device.back();
        device.item("listViewProductlList", 2);
        device.click("custProductDetail_btnProductHistory");
        device.click("btnMore");
        texts = screenTexts();
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Visual inspection", "2026-08-12",
                "Burst during the pressure test")));
    }

    @Test
    public void testCertificatesOpenInAViewerAndInTheApp() throws Exception {
        openProductList();
        device.item("listViewProductlList", 1); // 100001
        device.click("custProductDetail_btnSendEmail");
        // Kept from the certificates screen: the viewer and WebviewPdf steps change the front
        // screen, and the row's inner view is clicked later from this list.
        ListView list = device.view("listviewCertificates");
        assertEquals(Collections.singletonList("Recertification"), rows("listviewCertificates"));

        device.item("listviewCertificates", 0);
        Intent viewer = device.outside.get(device.outside.size() - 1).intent;
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        String url = viewer.getDataString();
        try (InputStream in = new URL(url).openStream()) {
            assertEquals("%PDF", new String(in.readNBytes(4), "US-ASCII"));
        }

        // The row's inner view opens the PDF in the app instead, in WebviewPdf, whose first
        // content child is the WebView that loaded the same URL.
        list.getAdapter().getView(0, null, list).findViewById(R.id.view).performClick();
        assertEquals(WebviewPdf.class, device.settle().getClass());
        WebView web = (WebView) ((android.view.ViewGroup) device.front().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());

        // 100004 has no certificates: the server's msg.
        device.back();
        // Three backs leave WebviewPdf, certificates and details for the list; row 3 is 100004.
        device.back();
        device.back();
        device.item("listViewProductlList", 3);
        device.click("custProductDetail_btnSendEmail");
        // The server's message for a product without certificates arrives as a toast over an empty
        // list.
        assertEquals("No test certificate found for this product", device.toast());
        assertEquals(0, ((AdapterView<?>) device.view("listviewCertificates")).getCount());
    }

    @Test
    public void scanDetailsUpdateTheLocationAndOpenHistoryAndCertificates() throws Exception {
        openProductList();
        device.click("ImageviewMap");
        device.marker(39.7392, -104.9903); // 100003 at Denver
        device.settle();
        device.item("listView1", 0);
        // The Denver marker opens 100003's scan details with its address and scan time, then the
        // location question.
        assertTrue(screenTexts().containsAll(Arrays.asList("100003", "1600 Broadway, Denver, CO 80202, USA",
                "2026-03-05 13:20:00")));
        assertEquals("Do you want to update the location of this product to your current location ?",
                device.dialogMessage());

        device.answer("Yes");
        assertTrue(screenTexts().toString(), screenTexts().contains(TULSA));
        JSONArray scans = storedScans("100003");
        assertEquals("Tulsa", scans.getJSONObject(scans.length() - 1).getString("sCity"));

        assertEquals(Cust_Cal_ProductHistory.class, device.click("custProductDetail_btnProductHistory").getClass());
        // The history button here opens the calendar history screen, passing the product name as
        // Name.
        assertEquals("Steam Industrial Hose", device.front().getIntent().getStringExtra("Name"));
        device.back();
        assertEquals(ViewTestCertificates.class, device.click("custProductDetail_btnSendEmail").getClass());
    }
}
