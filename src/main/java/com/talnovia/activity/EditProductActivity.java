/*
 * Lets the user change the job number, test pressure and working pressure of the products picked
 * on the previous screen, then sends the update with a PDF test certificate for each product. On
 * start it needs storage permission, then fetches the category's field options and builds one
 * labelled spinner row for each of those three fields. Tapping Update runs three background tasks
 * in a fixed chain: a reverse-geocode of the coordinates read at start, a fetch of each order's
 * current field values that replaces every product's field list, and a task that merges the
 * spinner choices into those lists, writes the PDFs and posts everything as one multipart request.
 * The product list, the option map and the address strings are shared fields that each step fills
 * for the next, so the steps only work in this order.
 */
package com.talnovia.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.format.DateFormat;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.draw.LineSeparator;
import com.talnovia.R;
import com.talnovia.common.AppSettings;
import com.talnovia.common.BaseActivity;
import com.talnovia.common.Constant;
import com.talnovia.common.GPSTracker;
import com.talnovia.common.HTTPUtils;
import com.talnovia.common.PermissionCheck;
import com.talnovia.model.Hose_order_Model;
import com.talnovia.model.Product_Detail_Model;
import com.talnovia.model.ScanDataModel;
import com.talnovia.model.SpinnerModel;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener so both the Back and the Update button report to the single
 * onClick below.
 */
public class EditProductActivity extends BaseActivity implements View.OnClickListener {
    private static final int STORAGE_REQUEST_PERMISSION = 101;
    private static final String TAG = EditProductActivity.class.getSimpleName();
    /**
     * Maps each product-field key from the server to its option list, with a "Select" placeholder
     * at index 0. Spinner positions index straight into these lists. It is static, so it outlives
     * this screen and is replaced on each successful field fetch.
     */
    public static HashMap<String, ArrayList<Hose_order_Model>> mapKeyAndHoseModel;
    private Context mContext = this;
    private LinearLayout llEditableListMain;
    private Button btnUpdate;
    private TextView txtCommaSeparatedSerialNo;
    /**
     * Serial numbers of the selected products joined with ", ", in list order. It is only shown on
     * screen.
     */
    private StringBuffer serialNoCommaSeparatedList;
    /**
     * Holds the same list object as EditProductListActivity.finalSelectedProductsList, not a copy,
     * so the field lists set here also change the list held there.
     */
    private ArrayList<Product_Detail_Model> finalProductListToBeUpdated;
    private Button btnBack;
    /**
     * Field keys in the order the server returned them; WSProductField walks this list to decide
     * which spinner rows to create.
     */
    private ArrayList<String> keyList;
    /**
     * The option list built last by parseAndSetProductFieldToSpinners; each key gets a fresh list
     * that is stored in mapKeyAndHoseModel.
     */
    private ArrayList<Hose_order_Model> hoseList;
    /**
     * Order ids of the selected products joined with ", ", in list order. The position of each id
     * must match the position of its product, because parseAndSetOrderListToFinalList pairs them
     * by index.
     */
    private StringBuffer orderIdCommaSeparatedList;
    private GPSTracker gpsTracker;
    /**
     * Read once in onCreate. Every later Update tap geocodes these same coordinates.
     */
    private Double latitude, longitude;
    /**
     * Filled by GetLocation and read by getVProductJsonArray and generatePdf2. They start empty,
     * so the JSON and the PDF carry empty strings if geocoding never succeeds.
     */
    private String city = "", state = "", country = "", addressMain = "";
    /**
     * The output stream of the PDF that generatePdf2 is writing at the moment; it is kept in a
     * field so the error path can close it.
     */
    private FileOutputStream fileOut;
    /**
     * Text for the dialog WSProductField shows when no field keys arrive; it is replaced by the
     * server's "msg" whenever the reply has one.
     */
    private String wsMessage = "Something went wrong...";

    /**
     * Reads the location, then builds the screen only once both storage permissions are held,
     * because the PDF step writes to external storage. Without them, the permission prompt is
     * shown and initView waits for onRequestPermissionsResult.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_product);

        // The tracker is asked for coordinates only here, so the location sent with an update is
        // the one from when the screen opened.
        gpsTracker = new GPSTracker(EditProductActivity.this);
        latitude = gpsTracker.getLatitude();
        longitude = gpsTracker.getLongitude();

        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            initView();
        } else {
            ArrayList<String> permissionList = new ArrayList<>();
            permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            // The answer comes back through onRequestPermissionsResult; the code 101 is passed
            // along but is not checked there.
            PermissionCheck.promptDialogForActivity((Activity) mContext, permissionList, STORAGE_REQUEST_PERMISSION);
        }
    }

    /**
     * First step of the Update chain. GetLocation fills the address fields and then calls
     * editOrder. When offline it only shows a message and nothing is sent.
     */
    private void setCurrentLocation() {

        if (isOnline()) {
            new GetLocation().execute();
        } else {
            showMessageWithoutBack(mContext, "TalnoVia", "Please check the network connectivity!!");
        }
    }

    /**
     * Continues the start-up that onCreate deferred. A grant builds the screen; a refusal leaves
     * the screen and shows a toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is examined. It belongs to WRITE_EXTERNAL_STORAGE, the first
        // entry of the list onCreate passes.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "onRequestPermissionsResult: on grant");
            initView();
        } else {
            // Leaving first and then showing the toast lets the message still appear on the screen
            // the user returns to.
            onBackPressed();
            Toast.makeText(EditProductActivity.this, "Permission denied", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Binds the views, takes the shared product list, shows the serial numbers and starts the
     * field-option fetch. It must run before any click, because onClick and the tasks use the
     * fields set here.
     */
    private void initView() {
        llEditableListMain = (LinearLayout) findViewById(R.id.ll_editable_list_main);
        txtCommaSeparatedSerialNo = (TextView) findViewById(R.id.txt_comma_separated_serial_no);
        btnUpdate = (Button) findViewById(R.id.btn_update);
        btnBack = (Button) findViewById(R.id.btn_back);
        btnUpdate.setOnClickListener(EditProductActivity.this);
        btnBack.setOnClickListener(EditProductActivity.this);
        // Taken by reference, so every change this screen makes to the products is visible to
        // EditProductListActivity.
        finalProductListToBeUpdated = EditProductListActivity.finalSelectedProductsList;

        // Builds the order-id string now, while the list is untouched; editOrder later sends
        // exactly this string.
        createOrderIdCommaSeparatedList();

        // WSProductField fills keyList and mapKeyAndHoseModel in the background and then adds the
        // spinner rows.
        if (HTTPUtils.checkInternet(mContext)) {
            new WSProductField().execute();
        } else {
            showMessageWithoutBack(mContext, "No Network Found", "Please Check Your Internet Connectivity...");
        }
    }

    /**
     * Builds both ", "-separated strings in one pass order over the same list, so index i in each
     * string refers to product i. An empty list gives two empty strings.
     */
    private void createOrderIdCommaSeparatedList() {

        //serial no list of finalSelected product
        serialNoCommaSeparatedList = new StringBuffer();
        int finalProductListSize = finalProductListToBeUpdated.size();
        for (int i = 0; i < finalProductListSize; i++) {
            serialNoCommaSeparatedList.append(finalProductListToBeUpdated.get(i).getsSerial());
            // The separator is left off after the last item; for order ids 10 and 12 the result is
            // "10, 12". parseAndSetOrderListToFinalList splits on this exact ", ".
            if (i != (finalProductListSize - 1)) {
                serialNoCommaSeparatedList.append(", ");
            }
        }

        //order id list of finalSelected product
        orderIdCommaSeparatedList = new StringBuffer();
        for (int i = 0; i < finalProductListSize; i++) {
            orderIdCommaSeparatedList.append(finalProductListToBeUpdated.get(i).getnOrderId());
            if (i != (finalProductListSize - 1)) {
                orderIdCommaSeparatedList.append(", ");
            }
        }

        // The scrolling movement method lets a long serial list scroll inside the text view
        // instead of being cut off.
        txtCommaSeparatedSerialNo.setText(String.valueOf(serialNoCommaSeparatedList));
        txtCommaSeparatedSerialNo.setMovementMethod(new ScrollingMovementMethod());
    }

    /**
     * Back leaves the screen; Update starts the location → order details → edit chain.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                onBackPressed();
                break;
            case R.id.btn_update:
                // Nothing is sent yet; the update runs only after GetLocation finishes.
                setCurrentLocation();
                break;
        }
    }

    /**
     * Called from GetLocation.onPostExecute once the address fields are set. It fetches each
     * order's current field values before the edit is posted.
     */
    private void editOrder() {

        if (isOnline()) {
            // Passes the string built in initView, so the ids sent match the order of
            // finalProductListToBeUpdated.
            new WSGetOrderDetailList(orderIdCommaSeparatedList.toString()).execute();
        } else {
            showMessageWithoutBack(mContext, "No Network Found", "Please Check Your Internet Connectivity...");
        }
    }

    /**
     * Builds one JSON object per product for the "vProductArray" part, and writes each product's
     * PDF as a side effect. It must run after checkUpdatedRecord and GetLocation, because it reads
     * the merged field lists and the address strings.
     */
    @NonNull
    private JSONArray getVProductJsonArray(ArrayList<Product_Detail_Model> finalProductListToBeUpdated) {

        JSONArray vProductJsonArray = new JSONArray();
        for (int i = 0; i < finalProductListToBeUpdated.size(); i++) {
            JSONObject vProductJsonObj = new JSONObject();
            Product_Detail_Model productDetailModel = finalProductListToBeUpdated.get(i);

            // The PDF is written before the JSON, so a product whose JSON fails still has a PDF on
            // disk that WSEditOrder may attach.
            generatePdf2(finalProductListToBeUpdated.get(i), i);
            try {
                vProductJsonObj.put("nOrderId", productDetailModel.getnOrderId());
                vProductJsonObj.put("sSerial", productDetailModel.getsSerial());

                // Sent as returned by the model; this code does not format or check it.
                vProductJsonObj.put("dRecertification", productDetailModel.getdRecertification());

                // Latitude, longitude and note come from the first scan entry of the product, not
                // from the GPS reading of this screen.
                ScanDataModel scanDataModel = productDetailModel.getScanDataDetailList().get(0);
                vProductJsonObj.put("sLat", scanDataModel.getsLat());
                vProductJsonObj.put("sLong", scanDataModel.getSLong());

                // These four values are the same for every product in the update, since one
                // geocode serves the whole batch.
                vProductJsonObj.put("sAddress", addressMain);

                vProductJsonObj.put("sCity",city);
                vProductJsonObj.put("sState",state);
                vProductJsonObj.put("sCountry",country);

                vProductJsonObj.put("sProductNote", scanDataModel.getProductNote());
                vProductJsonObj.put("nCategoryId", productDetailModel.getnCategoryId());

                ArrayList<SpinnerModel> spinnerModelList = productDetailModel.getSpinnerModelList();
                // A product with no field list sends only its fixed keys, with no field pairs.
                if (spinnerModelList != null) {
                    // k counts only non-job fields and starts the numbering at 1. For example, the
                    // list [Hose Type, Job Number, Length] gives nFieldId1/nProductFieldId1 for
                    // Hose Type and nFieldId2 for Length, with the job entry sent as job_id
                    // instead.
                    int k = 0;
                    for (int j = 0; j < spinnerModelList.size(); j++) {

                        // A spinner entry keyed "Job Number" is sent as job_id. Every other entry
                        // is sent as a numbered field pair.
                        if (spinnerModelList.get(j).getKey().equals("Job Number")) {
                            // A second "Job Number" entry would overwrite job_id, since
                            // JSONObject.put replaces an existing key.
                            vProductJsonObj.put("job_id", spinnerModelList.get(j).getId());

                        } else {
                            k++;
                            vProductJsonObj.put("nFieldId" + k, spinnerModelList.get(j).getId());
                            vProductJsonObj.put("nProductFieldId" + k, spinnerModelList.get(j).getValueId());

                        }
                    }
                }
                // Added only after all puts succeed; a JSONException leaves this product out of
                // the array and the loop goes on.
                vProductJsonArray.put(vProductJsonObj);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return vProductJsonArray;
    }

    /**
     * Copies the choice in each spinner row onto every selected product, so all products get the
     * same values. Each row updates the product's entry for that field, or appends one when it has
     * none. Rows still on "Select" change nothing.
     */
    private void checkUpdatedRecord() {
        int count = llEditableListMain.getChildCount();
        for (int i = 0; i < count; i++) {
            View v = llEditableListMain.getChildAt(i);
            // Rows are read back by child position (0 is the label, 1 is the spinner), so the
            // order of children in the row layout matters.
            final TextView tv = (TextView) ((LinearLayout) v).getChildAt(0);
            Spinner spinner = (Spinner) ((LinearLayout) v).getChildAt(1);
            String txtvwName = tv.getText().toString();
            // Compared with "Select" below to tell a real choice from the placeholder at index 0.
            String spinnerName = (((Hose_order_Model) spinner.getSelectedItem()).getHosesFieldName());

            // The row is applied to the products one by one; each product's list is looked up on
            // its own, so one product may be updated in place while another gets a new entry.
            for (int j = 0; j < finalProductListToBeUpdated.size(); j++) {

                ArrayList<SpinnerModel> spinnerModels = finalProductListToBeUpdated.get(j).getSpinnerModelList();
                switch (txtvwName) {
                    // Matches the label WSProductField sets, which is the server key plus ":". The
                    // server key "JobNumbers" becomes the model key "Job Number".
                    case "JobNumbers:":

                        // A placeholder choice leaves the product's existing job number as it is.
                        if (!spinnerName.equals("Select")) {
                            // Looks up the model key "Job Number", which
                            // parseAndSetOrderListToFinalList sets from the server's "JobNumber"
                            // block.
                            int foundPosition = checkFieldExistence(spinnerModels, "Job Number");
                            if (foundPosition != -1) {
                                SpinnerModel spinnerModel = spinnerModels.get(foundPosition);
                                if (spinnerModel == null) {

                                    spinnerModel = new SpinnerModel();
                                    spinnerModel.setKey("Job Number");
                                    // The spinner position indexes the same list its adapter
                                    // shows, with "Select" at 0, so position 2 is the second real
                                    // option.
                                    spinnerModel.setName(mapKeyAndHoseModel.get("JobNumbers").get(spinner.getSelectedItemPosition()).getHosesFieldName());
                                    spinnerModel.setId(mapKeyAndHoseModel.get("JobNumbers").get(spinner.getSelectedItemPosition()).getHosenFieldId());
                                    spinnerModel.setValueId(mapKeyAndHoseModel.get("JobNumbers").get(spinner.getSelectedItemPosition()).getHosenProductFieldId());
                                    spinnerModels.add(spinnerModel);
                                } else {
                                    spinnerModel.setKey("Job Number");
                                    spinnerModel.setName(mapKeyAndHoseModel.get("JobNumbers").get(spinner.getSelectedItemPosition()).getHosesFieldName());
                                    spinnerModel.setId(mapKeyAndHoseModel.get("JobNumbers").get(spinner.getSelectedItemPosition()).getHosenFieldId());
                                    spinnerModel.setValueId(mapKeyAndHoseModel.get("JobNumbers").get(spinner.getSelectedItemPosition()).getHosenProductFieldId());
                                }
                            } else {
                                SpinnerModel spinnerModel = new SpinnerModel();
                                spinnerModel.setKey("Job Number");
                                spinnerModel.setName(mapKeyAndHoseModel.get("JobNumbers").get(spinner.getSelectedItemPosition()).getHosesFieldName());
                                spinnerModel.setId(mapKeyAndHoseModel.get("JobNumbers").get(spinner.getSelectedItemPosition()).getHosenFieldId());
                                spinnerModel.setValueId(mapKeyAndHoseModel.get("JobNumbers").get(spinner.getSelectedItemPosition()).getHosenProductFieldId());
                                spinnerModels.add(spinnerModel);
                                Log.e(TAG, "checkUpdatedRecord: " + spinnerModel.toString());
                            }
                        }
                        break;
                    // Same handling as the job number, with the same text used as label key, map
                    // key and model key.
                    case "Test Pressure:":


                        if (!spinnerName.equals("Select")) {
                            int foundPosition = checkFieldExistence(spinnerModels, "Test Pressure");
                            if (foundPosition != -1) {
                                SpinnerModel spinnerModel = spinnerModels.get(foundPosition);
                                if (spinnerModel == null) {

                                    spinnerModel = new SpinnerModel();
                                    spinnerModel.setKey("Test Pressure");
                                    spinnerModel.setName(mapKeyAndHoseModel.get("Test Pressure").get(spinner.getSelectedItemPosition()).getHosesFieldName());
                                    spinnerModel.setId(mapKeyAndHoseModel.get("Test Pressure").get(spinner.getSelectedItemPosition()).getHosenFieldId());
                                    spinnerModel.setValueId(mapKeyAndHoseModel.get("Test Pressure").get(spinner.getSelectedItemPosition()).getHosenProductFieldId());
                                    spinnerModels.add(spinnerModel);
                                } else {
                                    spinnerModel.setKey("Test Pressure");
                                    spinnerModel.setName(mapKeyAndHoseModel.get("Test Pressure").get(spinner.getSelectedItemPosition()).getHosesFieldName());
                                    spinnerModel.setId(mapKeyAndHoseModel.get("Test Pressure").get(spinner.getSelectedItemPosition()).getHosenFieldId());
                                    spinnerModel.setValueId(mapKeyAndHoseModel.get("Test Pressure").get(spinner.getSelectedItemPosition()).getHosenProductFieldId());
                                }
                            } else {
                                SpinnerModel spinnerModel = new SpinnerModel();
                                spinnerModel.setKey("Test Pressure");
                                spinnerModel.setName(mapKeyAndHoseModel.get("Test Pressure").get(spinner.getSelectedItemPosition()).getHosesFieldName());
                                spinnerModel.setId(mapKeyAndHoseModel.get("Test Pressure").get(spinner.getSelectedItemPosition()).getHosenFieldId());
                                spinnerModel.setValueId(mapKeyAndHoseModel.get("Test Pressure").get(spinner.getSelectedItemPosition()).getHosenProductFieldId());
                                spinnerModels.add(spinnerModel);
                            }
                        }
                        break;
                    // Same handling again for the working pressure row.
                    case "Working Pressure:":


                        if (!spinnerName.equals("Select")) {

                            int foundPosition = checkFieldExistence(spinnerModels, "Working Pressure");
                            if (foundPosition != -1) {
                                SpinnerModel spinnerModel = spinnerModels.get(foundPosition);
                                if (spinnerModel == null) {
                                    spinnerModel = new SpinnerModel();
                                    spinnerModel.setKey("Working Pressure");
                                    spinnerModel.setName(mapKeyAndHoseModel.get("Working Pressure").get(spinner.getSelectedItemPosition()).getHosesFieldName());
                                    spinnerModel.setId(mapKeyAndHoseModel.get("Working Pressure").get(spinner.getSelectedItemPosition()).getHosenFieldId());
                                    spinnerModel.setValueId(mapKeyAndHoseModel.get("Working Pressure").get(spinner.getSelectedItemPosition()).getHosenProductFieldId());
                                    spinnerModels.add(spinnerModel);
                                } else {
                                    spinnerModel.setKey("Working Pressure");
                                    spinnerModel.setName(mapKeyAndHoseModel.get("Working Pressure").get(spinner.getSelectedItemPosition()).getHosesFieldName());
                                    spinnerModel.setId(mapKeyAndHoseModel.get("Working Pressure").get(spinner.getSelectedItemPosition()).getHosenFieldId());
                                    spinnerModel.setValueId(mapKeyAndHoseModel.get("Working Pressure").get(spinner.getSelectedItemPosition()).getHosenProductFieldId());
                                }
                            } else {

                                SpinnerModel spinnerModel = new SpinnerModel();
                                spinnerModel.setKey("Working Pressure");
                                spinnerModel.setName(mapKeyAndHoseModel.get("Working Pressure").get(spinner.getSelectedItemPosition()).getHosesFieldName());
                                spinnerModel.setId(mapKeyAndHoseModel.get("Working Pressure").get(spinner.getSelectedItemPosition()).getHosenFieldId());
                                spinnerModel.setValueId(mapKeyAndHoseModel.get("Working Pressure").get(spinner.getSelectedItemPosition()).getHosenProductFieldId());
                                spinnerModels.add(spinnerModel);
                            }
                        }
                        break;
                }
            }
        }
    }

    /**
     * Linear search that returns the index of the first entry whose key equals fieldName, or -1.
     * For keys [Hose Type, Test Pressure], looking for "Test Pressure" gives 1 and "Length" gives
     * -1.
     */
    private int checkFieldExistence(ArrayList<SpinnerModel> spinnerModels, String fieldName) {

        int position = -1;
        for (int k = 0; k < spinnerModels.size(); k++) {
            SpinnerModel model = spinnerModels.get(k);
            if (model.getKey().equals(fieldName)) {
                position = k;
                break;
            }
        }
        return position;
    }

    /**
     * Fetches the current field values of the given orders and replaces each product's field list
     * with them, so the edit starts from the server's state. Runs on the WSGetOrderDetailList
     * background thread; network and JSON errors are thrown to that task.
     */
    private void parseAndSetOrderListToFinalList(String orderIdCommaSeparatedList) throws Exception {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        // The whole ", "-joined id string goes in one "iId" parameter.
        nameValuePairs.add(new BasicNameValuePair("iId", orderIdCommaSeparatedList));

        String result = HTTPUtils.doHTTPPostRequest(Constant.baseUrl + "/order_details.php", nameValuePairs);
        Log.e(TAG, "setOrderListToFinalList: result: " + result);

        JSONObject rootOrderDetailJsonObj = new JSONObject(result);
        // Any other status, or no "data", leaves every product's field list unchanged and returns
        // quietly.
        if (rootOrderDetailJsonObj.has("status") && rootOrderDetailJsonObj.getString("status").equals("1")
                && rootOrderDetailJsonObj.has("data")) {

            JSONObject orderDetailDataJsonObj = rootOrderDetailJsonObj.getJSONObject("data");

            // Splitting on the same ", " used in createOrderIdCommaSeparatedList gives ids in
            // product order, so id i is paired with product i.
            String[] orderDetailDataKeyList = orderIdCommaSeparatedList.split(", ");
            for (int i = 0; i < orderDetailDataKeyList.length; i++) {
                Product_Detail_Model productDetailModel = finalProductListToBeUpdated.get(i);
                String orderDetailDataKey = orderDetailDataKeyList[i];
                // The data object is keyed by order id; a product whose id is absent keeps its
                // current field list.
                if (orderDetailDataJsonObj.has(orderDetailDataKey)) {

                    // A new list is built rather than the old one edited, so fields the server no
                    // longer reports are dropped.
                    ArrayList<SpinnerModel> spinnerModelList = new ArrayList<>();

                    JSONObject productFieldObj = orderDetailDataJsonObj.getJSONObject(orderDetailDataKey);

                    // The server key "JobNumber" is stored under the model key "Job Number", which
                    // checkUpdatedRecord and getVProductJsonArray look for.
                    if (productFieldObj.has("JobNumber")) {

                        JSONObject productFieldData = productFieldObj.getJSONObject("JobNumber");
                        SpinnerModel spinnerModel = new SpinnerModel();
                        spinnerModel.setKey("Job Number");
                        if (productFieldData.has("nFieldId")) {
                            spinnerModel.setId(productFieldData.getString("nFieldId"));
                        }
                        if (productFieldData.has("sFieldName")) {
                            spinnerModel.setName(productFieldData.getString("sFieldName"));
                        }
                        if (productFieldData.has("nProductFieldId")) {
                            spinnerModel.setValueId(productFieldData.getString("nProductFieldId"));
                        }
                        spinnerModelList.add(spinnerModel);
                    }

                    // Each block below adds one field only when the server sent it, and the order
                    // of the blocks fixes the order of the list. That order decides the nFieldId
                    // numbers and the line order in the PDF.
                    if (productFieldObj.has("Hose Type")) {

                        JSONObject productFieldData = productFieldObj.getJSONObject("Hose Type");
                        SpinnerModel spinnerModel = new SpinnerModel();
                        spinnerModel.setKey("Hose Type");
                        if (productFieldData.has("nFieldId")) {
                            spinnerModel.setId(productFieldData.getString("nFieldId"));
                        }
                        if (productFieldData.has("sFieldName")) {
                            spinnerModel.setName(productFieldData.getString("sFieldName"));
                        }
                        if (productFieldData.has("nProductFieldId")) {
                            spinnerModel.setValueId(productFieldData.getString("nProductFieldId"));
                        }
                        spinnerModelList.add(spinnerModel);
                    }

                    if (productFieldObj.has("Fittings")) {

                        JSONObject productFieldData = productFieldObj.getJSONObject("Fittings");
                        SpinnerModel spinnerModel = new SpinnerModel();
                        spinnerModel.setKey("Fittings");
                        if (productFieldData.has("nFieldId")) {
                            spinnerModel.setId(productFieldData.getString("nFieldId"));
                        }
                        if (productFieldData.has("sFieldName")) {
                            spinnerModel.setName(productFieldData.getString("sFieldName"));
                        }
                        if (productFieldData.has("nProductFieldId")) {
                            spinnerModel.setValueId(productFieldData.getString("nProductFieldId"));
                        }
                        spinnerModelList.add(spinnerModel);
                    }

                    if (productFieldObj.has("Coupling Material")) {

                        JSONObject productFieldData = productFieldObj.getJSONObject("Coupling Material");
                        SpinnerModel spinnerModel = new SpinnerModel();
                        spinnerModel.setKey("Coupling Material");
                        if (productFieldData.has("nFieldId")) {
                            spinnerModel.setId(productFieldData.getString("nFieldId"));
                        }
                        if (productFieldData.has("sFieldName")) {
                            spinnerModel.setName(productFieldData.getString("sFieldName"));
                        }
                        if (productFieldData.has("nProductFieldId")) {
                            spinnerModel.setValueId(productFieldData.getString("nProductFieldId"));
                        }
                        spinnerModelList.add(spinnerModel);
                    }

                    if (productFieldObj.has("Clamp")) {

                        JSONObject productFieldData = productFieldObj.getJSONObject("Clamp");
                        SpinnerModel spinnerModel = new SpinnerModel();
                        spinnerModel.setKey("Clamp");
                        if (productFieldData.has("nFieldId")) {
                            spinnerModel.setId(productFieldData.getString("nFieldId"));
                        }
                        if (productFieldData.has("sFieldName")) {
                            spinnerModel.setName(productFieldData.getString("sFieldName"));
                        }
                        if (productFieldData.has("nProductFieldId")) {
                            spinnerModel.setValueId(productFieldData.getString("nProductFieldId"));
                        }
                        spinnerModelList.add(spinnerModel);
                    }

                    if (productFieldObj.has("Diameter")) {

                        JSONObject productFieldData = productFieldObj.getJSONObject("Diameter");
                        SpinnerModel spinnerModel = new SpinnerModel();
                        spinnerModel.setKey("Diameter");
                        if (productFieldData.has("nFieldId")) {
                            spinnerModel.setId(productFieldData.getString("nFieldId"));
                        }
                        if (productFieldData.has("sFieldName")) {
                            spinnerModel.setName(productFieldData.getString("sFieldName"));
                        }
                        if (productFieldData.has("nProductFieldId")) {
                            spinnerModel.setValueId(productFieldData.getString("nProductFieldId"));
                        }
                        spinnerModelList.add(spinnerModel);
                    }

                    if (productFieldObj.has("Length")) {

                        JSONObject productFieldData = productFieldObj.getJSONObject("Length");
                        SpinnerModel spinnerModel = new SpinnerModel();
                        spinnerModel.setKey("Length");
                        if (productFieldData.has("nFieldId")) {
                            spinnerModel.setId(productFieldData.getString("nFieldId"));
                        }
                        if (productFieldData.has("sFieldName")) {
                            spinnerModel.setName(productFieldData.getString("sFieldName"));
                        }
                        if (productFieldData.has("nProductFieldId")) {
                            spinnerModel.setValueId(productFieldData.getString("nProductFieldId"));
                        }
                        spinnerModelList.add(spinnerModel);
                    }

                    if (productFieldObj.has("Working Pressure")) {

                        JSONObject productFieldData = productFieldObj.getJSONObject("Working Pressure");
                        SpinnerModel spinnerModel = new SpinnerModel();
                        spinnerModel.setKey("Working Pressure");
                        if (productFieldData.has("nFieldId")) {
                            spinnerModel.setId(productFieldData.getString("nFieldId"));
                        }
                        if (productFieldData.has("sFieldName")) {
                            spinnerModel.setName(productFieldData.getString("sFieldName"));
                        }
                        if (productFieldData.has("nProductFieldId")) {
                            spinnerModel.setValueId(productFieldData.getString("nProductFieldId"));
                        }
                        spinnerModelList.add(spinnerModel);
                    }

                    if (productFieldObj.has("Test Pressure")) {

                        JSONObject productFieldData = productFieldObj.getJSONObject("Test Pressure");
                        SpinnerModel spinnerModel = new SpinnerModel();
                        spinnerModel.setKey("Test Pressure");
                        if (productFieldData.has("nFieldId")) {
                            spinnerModel.setId(productFieldData.getString("nFieldId"));
                        }
                        if (productFieldData.has("sFieldName")) {
                            spinnerModel.setName(productFieldData.getString("sFieldName"));
                        }
                        if (productFieldData.has("nProductFieldId")) {
                            spinnerModel.setValueId(productFieldData.getString("nProductFieldId"));
                        }
                        spinnerModelList.add(spinnerModel);
                    }

                    // Replaces the product's list inside the shared list, so checkUpdatedRecord
                    // then merges the spinner choices into this fresh data.
                    productDetailModel.setSpinnerModelList(spinnerModelList);
                } else {
                    Log.e(TAG, "parseAndSetOrderListToFinalList: not found");
                }
            }
            Log.e(TAG, "parseAndSetOrderListToFinalList: " + finalProductListToBeUpdated);
        }
    }

    /**
     * This posts the company id and the category id chosen on the previous screen, then rebuilds
     * keyList and mapKeyAndHoseModel from the reply. It runs on the background thread of
     * WSProductField. A failure leaves an empty keyList, so WSProductField shows its message.
     */
    public void parseAndSetProductFieldToSpinners() {
        String result, key;
        JSONObject objectJson;
        JSONArray dataMain;
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        try {
            // The category id is read from a static field of the category screen, so that screen
            // must have set it before this one opens.
            nameValuePairs.add(new BasicNameValuePair("nCompanyId", AppSettings.getCompanyId(this) + ""));
            nameValuePairs.add(new BasicNameValuePair("nCategoryId", CategorySelectionToEditActivity.categoryId + ""));
            result = HTTPUtils.doHTTPPostRequest(Constant.baseUrl + "/productfield.php", nameValuePairs);
            JSONObject mainObj = new JSONObject(result);
            String status = mainObj.getString("status");
            // The message is kept even when the status is a failure, so the dialog in
            // WSProductField can show the server's reason.
            if (mainObj.has("msg")) {
                wsMessage = mainObj.getString("msg");
            }
            // With any other status keyList is left as it was. On a first run that is null, so
            // WSProductField adds no rows and shows no dialog.
            if (status.equals("1")) {
                keyList = new ArrayList<>();
                mapKeyAndHoseModel = new HashMap<>();
                dataMain = mainObj.getJSONArray("data");

                for (int l = 0; l < dataMain.length(); l++) {
                    objectJson = dataMain.getJSONObject(l);
                    // Each key of each object in "data" becomes one field; an object with two keys
                    // adds two fields.
                    Iterator<String> keysToCopyIterator = objectJson.keys();
                    while (keysToCopyIterator.hasNext()) {
                        key = keysToCopyIterator.next();
                        keyList.add(key);
                        hoseList = new ArrayList<>();
                        hoseList.clear();
                        // The placeholder gets only a name, so picking it gives no ids;
                        // checkUpdatedRecord skips it by its "Select" name.
                        Hose_order_Model selectPlaceholder = new Hose_order_Model();
                        selectPlaceholder.setHosesFieldName("Select");
                        hoseList.add(selectPlaceholder);
                        JSONArray array = objectJson.getJSONArray(key);
                        for (int j = 0; j < array.length(); j++) {
                            JSONObject hoseJsonObject = array.getJSONObject(j);
                            Hose_order_Model modelHose = new Hose_order_Model();

                            // Missing values become empty strings rather than null, so later
                            // lookups and JSON output get a string.
                            if (hoseJsonObject.has("nFieldId")) {
                                modelHose.setHosenFieldId(hoseJsonObject.getString("nFieldId"));
                            } else {
                                modelHose.setHosenFieldId("");
                            }
                            if (hoseJsonObject.has("sFieldName")) {
                                modelHose.setHosesFieldName(hoseJsonObject.getString("sFieldName"));
                            } else {
                                modelHose.setHosesFieldName("");
                            }
                            if (hoseJsonObject.has("nProductFieldId")) {
                                modelHose.setHosenProductFieldId(hoseJsonObject.getString("nProductFieldId"));
                            } else {
                                modelHose.setHosenProductFieldId("");
                            }
                            hoseList.add(modelHose);
                        }
                        // A key repeated in a later object adds a second entry to keyList, while
                        // the map keeps only the later list.
                        mapKeyAndHoseModel.put(key, hoseList);

                    }
                }
            }
        } catch (Exception e) {
            // A failure resets keyList to empty even if an earlier run had filled it, which makes
            // WSProductField show wsMessage.
            e.printStackTrace();
            keyList = new ArrayList<>();
        }
    }

    /**
     * Second step of the Update chain. It refreshes each product's field list from the server and
     * then starts WSEditOrder.
     */
    class WSGetOrderDetailList extends AsyncTask<String, String, String> {
        ProgressDialog dialog;
        ArrayList<Hose_order_Model> hoseList;
        String orderIdCommaSeparatedList;

        public WSGetOrderDetailList(String orderIdCommaSeparatedList) {
            this.orderIdCommaSeparatedList = orderIdCommaSeparatedList;
        }

        @Override
        protected void onPreExecute() {
            // The dialog cannot be cancelled, which blocks taps while the request runs.
            dialog = new ProgressDialog(EditProductActivity.this.mContext);
            dialog.setMessage("Loading");
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setCancelable(false);
            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            Log.e(TAG, "doInBackground: WSGetOrderDetailList: " + orderIdCommaSeparatedList);
            try {
                // Errors are only logged, so the chain goes on with whatever field lists the
                // products already had.
                parseAndSetOrderListToFinalList(orderIdCommaSeparatedList);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // WSEditOrder is started whatever the fetch result was; this is the only place it is
            // launched.
            new WSEditOrder().execute();

            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Last step of the Update chain. It merges the spinner choices, writes the PDFs, posts one
     * multipart request with the product JSON and the certificates, then shows the outcome.
     */
    class WSEditOrder extends AsyncTask<String, String, String> {
        ProgressDialog dialog;
        private String finalResult, status, msg;

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(EditProductActivity.this.mContext);
            dialog.setMessage("Loading");
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setCancelable(false);
            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... arg0) {

            ArrayList<NameValuePair> nameValuePairs;
            nameValuePairs = new ArrayList<>();

            // Must come before getVProductJsonArray so the JSON and the PDFs carry the chosen
            // values.
            checkUpdatedRecord();
            HttpPost postRequest = new HttpPost(Constant.baseUrl + "/editOrder.php");

            // This call also writes /IMT/Product_<serial>.pdf for each product, which the loop
            // below attaches.
            JSONArray vProductJsonArray = getVProductJsonArray(finalProductListToBeUpdated);

            /**
             * Creating Multiple Parts to make multipart post request.
             */
            MultipartEntity reqEntity = new MultipartEntity(
                    HttpMultipartMode.BROWSER_COMPATIBLE);
            try {
                // Company id, a timestamp and the product JSON go as text parts next to the PDF
                // parts.
                reqEntity.addPart("nCompanyId", new StringBody(AppSettings.getCompanyId(EditProductActivity.this.mContext)));
                // The timestamp comes from the device clock in the "yyyy-MM-dd HH:mm:ss" pattern.
                reqEntity.addPart("dDate", new StringBody(DateFormat.format("yyyy-MM-dd HH:mm:ss", new Date().getTime()).toString()));

                Log.e(TAG, "doInBackground: vProductArray: " + vProductJsonArray.toString());
                reqEntity.addPart("vProductArray", new StringBody(vProductJsonArray.toString()));
                /**Attach Pdf files with [key] array*/
                HttpClient httpClient = new DefaultHttpClient();
                /*Files from folder*/
                File imtDir = new File(Environment.getExternalStorageDirectory() + "/IMT");
                // Lists the whole folder. Only files named after a selected product's serial are
                // attached below.
                File[] files = imtDir.listFiles();
                byte[] mImageByteDate;

                // For each product, every file whose name matches its serial is attached. Two
                // products with the same serial share one file, and that file is attached twice.
                for (int j = 0; j < finalProductListToBeUpdated.size(); j++) {
                    for (int i = 0; i < files.length; i++) {
                        File file;
                        file = files[i];
                        // The name must match the "Product_" + serial + ".pdf" pattern that
                        // generatePdf2 writes.
                        if (file.isFile() && file.getName().equals("Product_" + finalProductListToBeUpdated.get(j).getsSerial() + ".pdf")) {
                            Log.e(TAG, "doInBackground: serial Found: " + finalProductListToBeUpdated.get(j).getsSerial());
                            Log.e(TAG, "doInBackground: file Found: " + file.getName());
                            try {
                                // The whole PDF is read into memory; a read error skips this file
                                // and the others are still sent.
                                mImageByteDate = loadFile(file.getAbsolutePath());
                                ByteArrayBody mImageByteArray = new ByteArrayBody(
                                        mImageByteDate, file.getAbsolutePath());
                                Log.e(TAG, "doInBackground: mImageByteDate: " + mImageByteDate);
                                // Every PDF uses the same "sCertificatePdf[]" part name, so the
                                // server gets them as one array in product order.
                                reqEntity.addPart("sCertificatePdf[]", mImageByteArray);
                            } catch (IOException e) {
                                Log.e(TAG, "doInBackground: " + e.getMessage());
                                e.printStackTrace();
                            }
                        }
                    }
                }
                postRequest.setEntity(reqEntity);
                // Blocking call on the background thread; any failure is caught below and leaves
                // finalResult null.
                HttpResponse response = httpClient.execute(postRequest);
                // Get the Response Here By using the Buffered Reader Class
                BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
                String sResponse;
                StringBuilder mStringBuilder = new StringBuilder();
                // readLine drops line breaks, so a reply over several lines is joined into one
                // string before it is parsed.
                while ((sResponse = reader.readLine()) != null) {
                    mStringBuilder = mStringBuilder.append(sResponse);
                }
                finalResult = mStringBuilder.toString();
                Log.e(TAG, "stateResult" + finalResult);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            // The PDFs are deleted whatever the outcome; a retry writes them again, because
            // getVProductJsonArray rebuilds them.
            File dir = new File(Environment.getExternalStorageDirectory() + "/IMT");
            if (dir.isDirectory()) {
                String[] children = dir.list();
                for (int i = 0; i < children.length; i++) {
                    new File(dir, children[i]).delete();
                }
            }
            Log.e(TAG, "onPostExecute: finalResult: " + finalResult);

            // An empty or missing reply skips parsing, leaving status and msg null.
            if (finalResult != null && !finalResult.equals("")) {


                Log.e(TAG, "onPostExecute: finalResult: " + finalResult);
                try {
                    JSONObject mainObj = new JSONObject(finalResult);
                    status = mainObj.getString("status");
                    msg = mainObj.getString("msg");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }


            // A status of "1" shows the server message and returns home. A failed request, an
            // unreadable reply or any other status shows an error and stays on this screen.
            if ("1".equals(status)) {

                // The dialog cannot be cancelled, so the user has to press OK to move on.
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                final AlertDialog alertDialog = builder.create();
                alertDialog.setMessage(msg);
                alertDialog.setCancelable(false);
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                alertDialog.dismiss();
                                Intent i = new Intent(mContext, EmpHomeActivity.class);
                                // CLEAR_TOP takes the user back to an existing home screen and
                                // closes the screens stacked above it.
                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(i);

                            }
                        });
                alertDialog.show();

            } else {
                showMessageWithoutBack(mContext, "TalnoVia", msg == null ? "The order could not be updated." : msg);
            }
        }
    }

    /**
     * Loads the product-field options for the chosen category and adds a spinner row for each of
     * the three editable fields. When no keys arrive it shows the server's message and closes the
     * screen.
     */
    class WSProductField extends AsyncTask<String, String, String> {
        ProgressDialog dialog;
        ArrayList<Hose_order_Model> hoseList;

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(EditProductActivity.this.mContext);
            dialog.setMessage("Loading");
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setCancelable(false);
            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            // Fills keyList and mapKeyAndHoseModel off the main thread; the rows are built from
            // them in onPostExecute.
            parseAndSetProductFieldToSpinners();
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (dialog.isShowing()) {
                dialog.dismiss();
            }

            // Gives each spinner a 0.4 weight within its row.
            LinearLayout.LayoutParams linearLayoutParam = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            linearLayoutParam.weight = (float) 0.4;

            // A null keyList, from a non-"1" status on the first run, skips both the rows and the
            // dialog.
            if (keyList != null) {
                if (keyList.size() > 0) {
                    for (int j = 0; j < keyList.size(); j++) {

                        // Only these three keys get rows; other fields are fetched but cannot be
                        // edited here, and checkUpdatedRecord handles only these three labels.
                        if (keyList.get(j).equals("JobNumbers") || keyList.get(j).equals("Working Pressure") || keyList.get(j).equals("Test Pressure")) {

                            final View child = getLayoutInflater().inflate(R.layout.row, null);
                            final TextView label = (TextView) child.findViewById(R.id.text);
                            Spinner spn = (Spinner) child.findViewById(R.id.spinner);
                            // The id set here is overwritten below, so each spinner ends with id j
                            // + 1, where j is its key's place in keyList.
                            spn.setId(j);
                            label.setGravity(Gravity.TOP | Gravity.LEFT);
                            // checkUpdatedRecord matches on this text, for example "Test
                            // Pressure:", so the label and that switch must stay in step.
                            label.setText(keyList.get(j) + ":");
                            llEditableListMain.addView(child);
                            spn.setId(j + 1);
                            spn.setLayoutParams(linearLayoutParam);
                            // The adapter shows the very list stored in the map, so a spinner
                            // position is also an index into that list.
                            final ProductFieldDropDownAdapter myAdapterHose = new ProductFieldDropDownAdapter(mapKeyAndHoseModel.get(keyList.get(j)));
                            spn.setAdapter(myAdapterHose);


                        }

                    }

                } else {

                    // Shown when the fetch succeeded or failed with no usable keys; its text is
                    // the server's "msg" or the default.
                    new AlertDialog.Builder(EditProductActivity.this)
                            .setCancelable(false)
                            .setMessage(wsMessage)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Closes the screen with a slide-in animation, since there is
                                    // nothing the user can edit.
                                    EditProductActivity.this.finish();
                                    EditProductActivity.this.overridePendingTransition(R.anim.anim_enter_from_left, R.anim.anim_hold_bottom);
                                }
                            })

                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
            }
        }
    }

    /**
     * Spinner adapter that shows each option by its field name, the same way in the closed view
     * and the open list.
     */
    public class ProductFieldDropDownAdapter extends ArrayAdapter<Hose_order_Model> {
        ArrayList<Hose_order_Model> data = null;

        public ProductFieldDropDownAdapter(ArrayList<Hose_order_Model> data) {
            super(EditProductActivity.this, R.layout.row_spinner, data);
            this.data = data;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View row = convertView;
            // Reuses the recycled row when the spinner passes one, and inflates a new one only
            // when it does not.
            if (row == null) {
                LayoutInflater inflater = getLayoutInflater();
                row = inflater.inflate(R.layout.row_spinner, parent, false);
            }

            TextView label = (TextView) row.findViewById(R.id.textViewSpinner);
            Hose_order_Model item = data.get(position);
            label.setText(item.getHosesFieldName());

            return row;
        }

        /**
         * Same rendering as getView, so the open list looks like the selected item.
         */
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {

            View row = convertView;
            if (row == null) {
                LayoutInflater inflater = getLayoutInflater();
                row = inflater.inflate(R.layout.row_spinner, parent, false);
            }
            TextView label = (TextView) row.findViewById(R.id.textViewSpinner);
            Hose_order_Model item = data.get(position);
            label.setText(item.getHosesFieldName());

            return row;
        }
    }

    /**
     * Reads a whole file into a byte array. The stream is closed in finally, so a read error does
     * not leave it open.
     */
    public byte[] loadFile(String sourcePath) throws IOException {
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(sourcePath);
            return readFully(inputStream);
        } finally {
            if (inputStream != null)
                inputStream.close();
        }
    }

    /**
     * Copies the stream in 8192-byte chunks until read returns -1; the array is as long as the
     * file.
     */
    private byte[] readFully(InputStream inputStream) throws IOException {
        byte[] buffer = new byte[8192];
        int bytesRead;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        while ((bytesRead = inputStream.read(buffer)) != -1) {
            baos.write(buffer, 0, bytesRead);
        }
        return baos.toByteArray();
    }

    /**
     * Writes a one-page-style A4 test certificate for one product to /IMT/Product_<serial>.pdf on
     * external storage, overwriting any earlier file of that name. It uses the product's current
     * field list and the address strings from GetLocation. Errors are logged and the method
     * returns, so a product can end up with no certificate.
     */
    private void generatePdf2(Product_Detail_Model productDetailModel, int i) {
        Document document;
        Calendar c = Calendar.getInstance();
        // "Test Date" and the closing time line both use this one timestamp, taken when the method
        // starts.
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss a");
        String currTime = sdf.format(c.getTime());
        try {

            /*check if a directory exists or not*/
            File dir = new File(Environment.getExternalStorageDirectory() + "/IMT");
            if (dir.isDirectory()) {

            }

            /*create directory imt*/
            File folder = new File(Environment.getExternalStorageDirectory() + "/IMT");
            // Creates the IMT folder if it is missing; an existing folder is left as it is.
            folder.mkdirs();

            /*create file Product_+product serial no*/
            File mFile = new File(folder, "Product_" + productDetailModel.getsSerial() + ".pdf");

            /*if directory exists */
            if (folder.exists()) {
                // Opens the file fresh, so an older PDF with the same serial is replaced.
                fileOut = new FileOutputStream(mFile);
            } else {
                folder.createNewFile();
                fileOut = new FileOutputStream(mFile);
            }
            // A4 page with 50-point margins on each side.
            document = new Document(PageSize.A4, 50, 50, 50, 50);
            // Ties the document to fileOut; nothing is written until the document is opened and
            // filled.
            PdfWriter.getInstance(document, fileOut);
            document.open();
            Paragraph p = new Paragraph();
            p.setAlignment(Element.ALIGN_CENTER);
            Font paraFont = new Font();
            paraFont.setSize(28);
            paraFont.setStyle(Font.UNDERLINE);

            p.setFont(paraFont);
            // The title uses the size-28 underlined font set just above.
            p.add("TEST CERTIFICATE");
            document.add(p);

            Font mFont = new Font();
            mFont.setSize(14);
            mFont.setStyle(Font.NORMAL);

            LineSeparator ls = new LineSeparator();
            // A negative offset moves each divider line below the text of the paragraph it
            // follows.
            ls.setOffset(-7);

            Paragraph p1 = new Paragraph();
            p1.setAlignment(Element.ALIGN_LEFT);
            p1.setFont(mFont);
            p1.add("\n");
            p1.add("\n");
            // The serial here is what makes this file match the name WSEditOrder looks for.
            p1.add("Serial No : " + productDetailModel.getsSerial());
            document.add(p1);
            document.add(ls);
            /*Divider image from assets*/
            Bitmap bmp = BitmapFactory.decodeStream(getAssets().open("dot_line_light.png"));
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
            Image image = Image.getInstance(stream.toByteArray());
            image.setAlignment(Element.ALIGN_LEFT);

            Paragraph p_category = new Paragraph();
            p_category.setAlignment(Element.ALIGN_LEFT);
            p_category.setFont(mFont);
            p_category.setAlignment(Paragraph.ALIGN_LEFT);
            p_category.add("\n");
            // The category name is read from a static field of the category screen.
            p_category.add("Category: " + CategorySelectionToEditActivity.categoryType);
            document.add(p_category);
            document.add(ls);

            ArrayList<SpinnerModel> spinnerModelList = productDetailModel.getSpinnerModelList();
            if (spinnerModelList != null) {

                // One line per field, as "key: name", in the order of the product's field list.
                for (int j = 0; j < spinnerModelList.size(); j++) {

                    Paragraph p_new = new Paragraph();

                    p_new.setFont(mFont);
                    p_new.add("\n");

                    p_new.add(spinnerModelList.get(j).getKey() + ": " + spinnerModelList.get(j).getName());
                    document.add(p_new);
                    document.add(ls);

                }
            }


            Paragraph p_date = new Paragraph();
            p_date.setAlignment(Element.ALIGN_LEFT);
            p_date.setFont(mFont);
            p_date.add("\n");
            // The test date is the time the PDF is made, not a value from the product.
            p_date.add("Test Date : " + currTime);
            document.add(p_date);
            document.add(ls);

            Paragraph p_type = new Paragraph();
            p_type.setAlignment(Element.ALIGN_LEFT);
            p_type.setFont(mFont);
            p_type.add("\n");
            p_type.add("Type : New Order");
            document.add(p_type);
            document.add(ls);

            ScanDataModel model = productDetailModel.getScanDataDetailList().get(0);
            Paragraph p_gps_loc = new Paragraph();
            p_gps_loc.setAlignment(Element.ALIGN_LEFT);
            p_gps_loc.setFont(mFont);
            p_gps_loc.setIndentationRight(50);
            p_gps_loc.add("\n");
            // The same address is printed on every certificate of one update.
            p_gps_loc.add("Address : " + addressMain);

            document.add(p_gps_loc);
            document.add(ls);

            Paragraph p_username = new Paragraph();
            p_username.setAlignment(Element.ALIGN_LEFT);
            p_username.setFont(mFont);
            p_username.setIndentationRight(50);
            p_username.add("\n");
            // Username from the saved app settings.
            p_username.add("Username : " + AppSettings.getEmpUsername(mContext));
            document.add(p_username);
            document.add(ls);

            Paragraph p_city = new Paragraph();
            p_city.setAlignment(Element.ALIGN_LEFT);
            p_city.setFont(mFont);
            p_city.setIndentationRight(50);
            p_city.add("\n");
            p_city.add("City : " + city);
            document.add(p_city);
            document.add(ls);

            Paragraph p_state = new Paragraph();
            p_state.setAlignment(Element.ALIGN_LEFT);
            p_state.setFont(mFont);
            p_state.setIndentationRight(50);
            p_state.add("\n");
            p_state.add("State : " + state);
            document.add(p_state);
            document.add(ls);

            Paragraph p_country = new Paragraph();
            p_country.setAlignment(Element.ALIGN_LEFT);
            p_country.setFont(mFont);
            p_country.setIndentationRight(50);
            p_country.add("\n");
            p_country.add("Country : " + country);
            document.add(p_country);
            document.add(ls);

            Paragraph p_user_name = new Paragraph();
            p_user_name.setAlignment(Element.ALIGN_LEFT);
            p_user_name.setFont(mFont);
            p_user_name.add("\n");
            // Adds the static PermissionService.userName as a line of its own, with no label.
            p_user_name.add(PermissionService.userName);
            document.add(p_user_name);

            Paragraph p_time = new Paragraph();
            p_time.setAlignment(Element.ALIGN_LEFT);
            p_time.setFont(mFont);
            p_time.add("\n");
            p_time.add(currTime);
            document.add(p_time);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                fileOut.close();
            } catch (Exception exc) {
            }
            return;
        }
        // The document is closed only on the success path; a failed build closes the stream. A
        // close failure is ignored.
        try {
            document.close();
            fileOut.close();
        } catch (Exception e) {

        }
    }

    /**
     * First step of the Update chain. It reverse-geocodes the coordinates read in onCreate into an
     * address, city, state and country, then calls editOrder.
     */
    public class GetLocation extends AsyncTask<Void, Void, Void> {
        String location_string, result;
        ProgressDialog pd;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(mContext);
            pd.setCancelable(false);
            pd.setMessage("Loading.....");
            pd.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The query is the service URL from Constant plus the latitude and longitude as
            // "lat,long".
            HttpGet httpGet = new HttpGet(Constant.geocodeUrl + "?latlng=" + String.valueOf(latitude) + "," + String.valueOf(longitude) + "&sensor=false");
            Log.e(TAG, "doInBackground: loc api: " + Constant.geocodeUrl + "?latlng=" + String.valueOf(latitude) + "," + String.valueOf(longitude) + "&sensor=false");
            HttpClient client = new DefaultHttpClient();
            HttpResponse response;
            StringBuilder stringBuilder = new StringBuilder();
            Log.i("httpget", httpGet.toString());
            try {
                response = client.execute(httpGet);
                HttpEntity entity = response.getEntity();
                InputStreamReader stream = new InputStreamReader(entity.getContent(), "UTF-8");
                int b;
                // The reply is read one char at a time into the builder until the end of the
                // stream.
                while ((b = stream.read()) != -1) {
                    stringBuilder.append((char) b);
                }
            } catch (ClientProtocolException e) {
            } catch (IOException e) {
            }
            JSONObject jsonObject = new JSONObject();

            try {
                Log.i("string builder ******", stringBuilder.toString());
                jsonObject = new JSONObject(stringBuilder.toString());
                // City, state and country are read from the fourth geocoding result, or the last
                // one when there are fewer, while the address comes from the first. With no
                // results this throws a JSONException, so addressMain, city, state and country all
                // keep the values from any earlier run.
                JSONArray results = jsonObject.getJSONArray("results");
                JSONArray array = results.getJSONObject(Math.min(3, results.length() - 1)).
                        getJSONArray("address_components");
                // The full address is taken from the first result and is changed only when that
                // result has a "formatted_address".
                JSONObject objectMain=jsonObject.getJSONArray("results").getJSONObject(0);

                if(objectMain.has("formatted_address"))
                    addressMain=objectMain.getString("formatted_address");

                Log.i("Jsonarray length", "==========" + array.length());
                // Cleared only once the reply has parsed, so a part missing from this reply gives
                // an empty string instead of an old value.
                city="";
                state="";
                country="";
                for (int i = 0; i < array.length(); i++) {


                    JSONObject objectAddress = array.getJSONObject(i);
                    if(objectAddress.has("types")) {
                        JSONArray typesJsonArray = objectAddress.getJSONArray("types");

                        // A component may list several types; when several components share a
                        // type, the last one in the array wins.
                        for (int j = 0; j < typesJsonArray.length(); j++) {
                            Log.e(TAG, "doInBackground: i: "+i+": "+typesJsonArray.get(j));
                            String type = typesJsonArray.get(j).toString();
                            if (type.equals("locality")) {
                                if(objectAddress.has("long_name")){
                                    city = objectAddress.getString("long_name");
                                }else{
                                    city="";
                                }
                                Log.e(TAG, "doInBackground: city: " + city);
                            } else if (type.equals("administrative_area_level_1")) {
                                if(objectAddress.has("long_name")){
                                    state = objectAddress.getString("long_name");
                                }else{
                                    state="";
                                }
                                Log.e(TAG, "doInBackground: state: " + state);
                            } else if (type.equals("country")) {
                                if(objectAddress.has("long_name")){
                                    country = objectAddress.getString("long_name");
                                }else{
                                    country="";
                                }
                                Log.e(TAG, "doInBackground: country: " + country);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (pd.isShowing()) {
                pd.dismiss();
            }
            // The update goes on even when geocoding failed, with whatever address values the
            // fields hold.
            editOrder();
        }
    }
}
