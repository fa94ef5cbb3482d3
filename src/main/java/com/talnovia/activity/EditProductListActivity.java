/*
 * Searches a server for products by job number, shows the hits as a checkable list, and hands the
 * checked products to the edit screen. A search starts from the keyboard's search key, from the
 * search button, or when the field is cleared; an AsyncTask posts the company id and the trimmed
 * field text. parse turns the JSON reply into product models with their scan histories, and
 * onPostExecute builds a ProductListAdapter over them. The selection list lives for the whole
 * activity, so products checked in one search stay listed and checked in the next. A receiver
 * registered between onResume and onPause sends the user to login when the account status reads
 * "0".
 */
package com.talnovia.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talnovia.R;
import com.talnovia.common.AppSettings;
import com.talnovia.common.BaseActivity;
import com.talnovia.common.Constant;
import com.talnovia.common.GPSTracker;
import com.talnovia.common.HTTPUtils;
import com.talnovia.model.Product_Detail_Model;
import com.talnovia.model.ScanDataModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class EditProductListActivity extends BaseActivity implements View.OnClickListener {

    private Context mContext = this;

    private EditText customer_product_list_edt_search;

    public static ArrayList<String> mCities;
    /**
     * Filled only when the edit text is tapped, as a new list holding the selection at that
     * moment; being static, other classes can read it without it being passed in the intent.
     */
    public static ArrayList<Product_Detail_Model> finalSelectedProductsList;

    private ImageView imgMap;
    private GPSTracker gpsTracker;

    private ListView lvProductList;
    private CheckBox checkboxSelectAll;
    private TextView txtEdit, txtBlankMessage;
    private Button btnBack;
    private ImageButton imgBtnSearch;

    private ProgressDialog prd;

    private static final String TAG = EditProductListActivity.class.getSimpleName();

    /**
     * Written on the search task's background thread, result by doInBackground and status and msg
     * by parse, then read by onPostExecute on the UI thread; if parse fails before reading status,
     * the value from the previous search remains.
     */
    private String result, status, msg;

    public static boolean flag = false;
    public static boolean productNameAZ = true, locationAZ = true;

    private HashMap<String, Boolean> mapCheckStatus;
    private ProductListAdapter mProductListAdapter;

    private TextWatcher searchTextWatcher;

    /**
     * Hits of the most recent search; cleared in onPreExecute and again at the start of parse,
     * then filled by parse, so it never mixes the results of two searches.
     */
    public static ArrayList<Product_Detail_Model> productsListProductName;
    private boolean productNameFlag = false, locationFlag = false;

    /**
     * Products the user has checked; created once in init and afterwards changed only by the row
     * and select-all checkboxes, so it outlives each search and each new adapter.
     */
    private ArrayList<Product_Detail_Model> withSelectedProductList;

    SharedPreferences pref;
    SharedPreferences.Editor editor;

    /**
     * Reassigned for every product that parse reads, so once parse ends it holds the scan list of
     * the last product only; each product keeps its own list through setScanDataDetailList.
     */
    public static ArrayList<ScanDataModel> ScanDataListProductName;

    private String sField;

    StringBuilder messagesNew = new StringBuilder();

    private boolean loggedOutFlag=false;

    private Intent permissionServiceIntent;
    IntentFilter intentFilter;
    public static String serialNo = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_product_list);

        sField = "ProductName";

        init();
        clickEvent();
    }

    public void init() {
        prd = new ProgressDialog(mContext);
        prd.setMessage("Loading...");
        prd.setCanceledOnTouchOutside(false);

        pref = PreferenceManager.getDefaultSharedPreferences(mContext);
        editor = pref.edit();

        btnBack = (Button) findViewById(R.id.btn_back);
        imgBtnSearch = (ImageButton) findViewById(R.id.img_btn_search);
        txtEdit = (TextView) findViewById(R.id.txt_edit);
        txtBlankMessage = (TextView) findViewById(R.id.txt_blank_message);

        lvProductList = (ListView) findViewById(R.id.lv_product_list);
        customer_product_list_edt_search = (EditText) findViewById(R.id.edtTxtSearch);
        // The keyboard's search action starts a search and returns true to mark it handled; any
        // other action returns false and gets the default handling.
        customer_product_list_edt_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean booleanToReturn = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    callWsSearchList();
                    booleanToReturn = true;
                }
                return booleanToReturn;
            }
        });

        checkboxSelectAll = (CheckBox) findViewById(R.id.checkbox_select_all);
        // Select-all stays disabled until a search gives the list something to select.
        checkboxSelectAll.setEnabled(false);

        productsListProductName = new ArrayList<>();
        withSelectedProductList = new ArrayList<>();

        gpsTracker = new GPSTracker(mContext);

        gpsTracker.getLatitude();
        gpsTracker.getLongitude();

        productNameFlag = true;

    }

    public void clickEvent() {
        btnBack.setOnClickListener(this);
        txtEdit.setOnClickListener(this);
        imgBtnSearch.setOnClickListener(this);
    }

    /**
     * Hides the soft keyboard using the window token of the currently focused view; called before
     * each search so the keyboard does not cover the list.
     */
    public void closeKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                onBackPressed();
                break;
            case R.id.img_btn_search:
                callWsSearchList();
                break;
            case R.id.txt_edit:
                // Copies the selection into a fresh list before opening the edit screen, so later
                // checks and unchecks here change withSelectedProductList but not the list handed
                // over; the product objects themselves are shared. The checkbox listeners make
                // txtEdit visible only while the selection has items.
                int selectedListSize = withSelectedProductList.size();
                finalSelectedProductsList = new ArrayList<>();
                if (selectedListSize > 0) {
                    for (int i = 0; i < selectedListSize; i++) {
                        finalSelectedProductsList.add(withSelectedProductList.get(i));
                    }
                }
                Intent intentGoToEditProduct = new Intent(mContext, EditProductActivity.class);
                startActivity(intentGoToEditProduct);
                break;

        }
    }

    /**
     * Runs a search only when isOnline reports a connection; otherwise it shows a message and the
     * list stays as it was.
     */
    private void callWsSearchList() {
        if (isOnline()) {
            closeKeyboard();
            new ProductSearchListWebServiceCall().execute();
        } else {
            showMessage(mContext, "TalnoVia", "Please check the network connectivity!!");
        }
    }

    /**
     * Posts the search and parses the reply off the UI thread, then rebuilds the list on the UI
     * thread from status and the parsed results.
     */
    public class ProductSearchListWebServiceCall extends AsyncTask<String, String, String> {
        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            // Cleared before the dialog appears, so results of an earlier search cannot be merged
            // into this one.
            productsListProductName.clear();
            dialog = new ProgressDialog(mContext);
            dialog.setMessage("Loading");
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Not cancelable, so the user waits until onPostExecute dismisses it.
            dialog.setCancelable(false);
            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

                nameValuePairs.add(new BasicNameValuePair("nCompanyId", ""
                        + AppSettings.getCompanyId(mContext)));

                // The search text goes as job_number and may be empty, as when the field was just
                // cleared; the reply to that empty query then decides what is listed.
                nameValuePairs.add(new BasicNameValuePair("job_number", ""
                        + customer_product_list_edt_search.getText().toString().trim()
                ));

                result = HTTPUtils.doHTTPPostRequest(Constant.baseUrl + "/productlist_search.php",
                        nameValuePairs);

                // parse reads the result field just set, so it must run after the request; any
                // exception from the request or from parse is caught below, the task returns null,
                // and status stays as parse last set it.
                parse();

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

            // Status 1 has three outcomes: with hits, the adapter merges selection and hits; with
            // no hits but a selection, only the selected products are shown; with neither, the
            // blank message and a toast appear. For status 0 the hits are ignored and the last two
            // rules apply. Any other status leaves the list untouched, with only the dialog
            // dismissed.
            if ("1".equals(status)) {
                if (productsListProductName.size() > 0) {

                    txtBlankMessage.setVisibility(View.GONE);
                    lvProductList.setVisibility(View.VISIBLE);

                    mProductListAdapter = new ProductListAdapter(
                            withSelectedProductList,
                            productsListProductName);

                    lvProductList.setAdapter(mProductListAdapter);

                    checkboxSelectAll.setEnabled(true);

                } else if (withSelectedProductList.size() > 0) {

                    txtBlankMessage.setVisibility(View.GONE);
                    lvProductList.setVisibility(View.VISIBLE);

                    mProductListAdapter = new ProductListAdapter(
                            withSelectedProductList
                    );

                    lvProductList.setAdapter(mProductListAdapter);

                    checkboxSelectAll.setEnabled(true);

                } else {

                    txtBlankMessage.setVisibility(View.VISIBLE);
                    lvProductList.setVisibility(View.GONE);

                    checkboxSelectAll.setEnabled(false);

                    Toast.makeText(mContext, "No Record Found", Toast.LENGTH_SHORT).show();
                }
            } else if ("0".equals(status)) {

                if (withSelectedProductList.size() > 0) {

                    txtBlankMessage.setVisibility(View.GONE);
                    lvProductList.setVisibility(View.VISIBLE);

                    mProductListAdapter = new ProductListAdapter(
                            withSelectedProductList
                    );

                    lvProductList.setAdapter(mProductListAdapter);

                    checkboxSelectAll.setEnabled(true);

                } else {

                    txtBlankMessage.setVisibility(View.VISIBLE);
                    lvProductList.setVisibility(View.GONE);

                    checkboxSelectAll.setEnabled(false);

                    Toast.makeText(mContext, "No Record Found", Toast.LENGTH_SHORT).show();

                }
            }
        }

    }

    /**
     * Fills productsListProductName from the JSON in result and sets status and msg; products are
     * read only when status is not "0". Optional keys missing from a product or scan become empty
     * strings, but a missing status, msg, Products or Scandata throws, and the catch below ends
     * parsing with whatever products were already added.
     */
    public void parse() {
        try {
            productsListProductName.clear();

            JSONObject mainObj = new JSONObject(result);

            status = mainObj.getString("status");

            if (result != null && !"0".equals(status)) {

                msg = mainObj.getString("msg");

                JSONArray productsJArray = mainObj.getJSONArray("Products");

                for (int i = 0; i < productsJArray.length(); i++) {

                    ScanDataListProductName = new ArrayList<ScanDataModel>();

                    JSONObject singleProductObj = productsJArray.getJSONObject(i);

                    Product_Detail_Model productDetailModel = new Product_Detail_Model();

                    if (singleProductObj.has("nOrderId"))
                        productDetailModel.setnOrderId(singleProductObj.getString("nOrderId"));
                    else
                        productDetailModel.setnOrderId("");

                    if (singleProductObj.has("sSerial"))
                        productDetailModel.setsSerial(singleProductObj.getString("sSerial"));
                    else
                        productDetailModel.setsSerial("");

                    if (singleProductObj.has("job_id"))
                        productDetailModel.setnJobId(singleProductObj.getString("job_id"));
                    else
                        productDetailModel.setnJobId("");

                    // A job number that is the text "null" or empty is stored as an empty string,
                    // so the row shows nothing rather than the word null.
                    if (singleProductObj.has("job_number")) {
                        String job_number = singleProductObj.getString("job_number");
                        if (!job_number.equals(null)
                                && !job_number.equals("null")
                                && !job_number.equals("")) {
                            productDetailModel.setnJobNumber(job_number);
                        } else {
                            productDetailModel.setnJobNumber("");
                        }
                    } else {
                        productDetailModel.setnJobNumber("");
                    }

                    if (singleProductObj.has("nCategoryId"))
                        productDetailModel.setnCategoryId(singleProductObj.getString("nCategoryId"));
                    else
                        productDetailModel.setnCategoryId("");

                    // getJSONArray throws when a product has no Scandata, which stops the whole
                    // loop, not just this product.
                    JSONArray Scandata = singleProductObj.getJSONArray("Scandata");

                    for (int j = 0; j < Scandata.length(); j++) {
                        ScanDataModel scanDataModel = new ScanDataModel();
                        JSONObject ProductLatLong = Scandata.getJSONObject(j);


                        if (ProductLatLong.has("sHistoryType"))
                            scanDataModel.setsHistoryType(ProductLatLong.getString("sHistoryType"));
                        else
                            scanDataModel.setsHistoryType("");

                        if (ProductLatLong.has("sHistoryMessage"))
                            scanDataModel.setsHistoryMessage(ProductLatLong.getString("sHistoryMessage"));
                        else
                            scanDataModel.setsHistoryMessage("");

                        if (ProductLatLong.has("sLat"))
                            scanDataModel.setsLat(ProductLatLong.getString("sLat"));
                        else
                            scanDataModel.setsLat("");

                        if (ProductLatLong.has("SLong"))
                            scanDataModel.setSLong(ProductLatLong.getString("SLong"));
                        else
                            scanDataModel.setSLong("");

                        if (ProductLatLong.has("sAddress"))
                            scanDataModel.setsAddress(ProductLatLong.getString("sAddress"));
                        else
                            scanDataModel.setsAddress("");

                        if (ProductLatLong.has("sCity")) {
                            scanDataModel.setsCity(ProductLatLong.getString("sCity"));
                            // the product's city is taken from its last scan
                            if (j == Scandata.length() - 1) {

                                // This uses contains, not equals, so any city text with "null"
                                // inside it is stored as empty on the product, while the scan
                                // model keeps the raw text. If the last scan has no sCity, the
                                // product's city is left unset here.
                                if (ProductLatLong.getString("sCity").contains("null")) {
                                    productDetailModel.setsCity("");

                                } else {
                                    productDetailModel.setsCity(ProductLatLong.getString("sCity"));

                                }

                            }
                        } else
                            scanDataModel.setsCity("");

                        if (ProductLatLong.has("sState"))
                            scanDataModel.setsState(ProductLatLong.getString("sState"));
                        else
                            scanDataModel.setsState("");

                        if (ProductLatLong.has("sCountry"))
                            scanDataModel.setsCountry(ProductLatLong.getString("sCountry"));
                        else
                            scanDataModel.setsCountry("");

                        if (ProductLatLong.has("sScanDate"))
                            scanDataModel.setsScanDate(ProductLatLong.getString("sScanDate"));
                        else
                            scanDataModel.setsScanDate("");

                        if (ProductLatLong.has("Image"))
                            scanDataModel.setImage(ProductLatLong.getString("Image"));
                        else
                            scanDataModel.setImage("");


                        if (ProductLatLong.has("Thumb_Image"))
                            scanDataModel.setThumb_Image(ProductLatLong.getString("Thumb_Image"));
                        else
                            scanDataModel.setThumb_Image("");


                        ScanDataListProductName.add(scanDataModel);

                    }

                    productDetailModel.setScanDataDetailList(ScanDataListProductName);
                    productsListProductName.add(productDetailModel);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Backs the product ListView, with tempList as the rows shown. In the one-argument form
     * tempList is the selection list itself, so unchecking a row removes that row too; the
     * two-argument form builds a separate merged list.
     */
    public class ProductListAdapter extends BaseAdapter {

        private ArrayList<Product_Detail_Model> arraylist;
        private ArrayList<Product_Detail_Model> tempList;

        private boolean isLocal = false;

        /**
         * Selection-only mode, used when a search gives no hits. Each constructor replaces the
         * select-all listener and swaps the search watcher, so only the latest adapter's handlers
         * stay attached.
         */
        public ProductListAdapter(ArrayList<Product_Detail_Model> withSelectedProductList) {
            this.tempList = withSelectedProductList;

            this.arraylist = new ArrayList<Product_Detail_Model>();
            this.arraylist.addAll(withSelectedProductList);

            isLocal = true;

            setSelectAllClickListener();
            customer_product_list_edt_search.removeTextChangedListener(searchTextWatcher);
            setSearchBarEventListener();
        }

        public ProductListAdapter(
                ArrayList<Product_Detail_Model> withSelectedProductList,
                ArrayList<Product_Detail_Model> productsListProductName) {

            tempList = new ArrayList<>();
            isLocal = false;

            // selected products first, then search results, without duplicates
            for (int i = 0; i < withSelectedProductList.size(); i++) {
                // indexOf compares by the model's equals, so that decides what counts as a
                // duplicate; for example a selection [A, B] and hits [B, C] give rows [A, B, C].
                if (tempList.indexOf(withSelectedProductList.get(i)) == -1)
                    tempList.add(withSelectedProductList.get(i));
            }
            for (int i = 0; i < productsListProductName.size(); i++) {
                if (tempList.indexOf(productsListProductName.get(i)) == -1)
                    tempList.add(productsListProductName.get(i));
            }

            this.arraylist = new ArrayList<Product_Detail_Model>();
            this.arraylist.addAll(tempList);

            setSelectAllClickListener();
            customer_product_list_edt_search.removeTextChangedListener(searchTextWatcher);
            setSearchBarEventListener();

        }

        @Override
        public int getCount() {
            // The row count comes from tempList, which in selection-only mode shrinks as rows are
            // unchecked.
            return tempList.size();
        }

        @Override
        public Object getItem(int i) {
            return tempList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public int getItemViewType(int position) {
            return (position == 0) ? 0 : 1;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            View rowView;
            // A new row is inflated on every call and the recycled view is ignored, so no listener
            // or check state carries over from another position.
            rowView = getLayoutInflater().inflate(R.layout.customer_editable_product_list_raw, null);
            TextView txtSerialNo, txtOrderId, txtJobNo;
            CheckBox checkboxEditable;

            txtSerialNo = (TextView) rowView.findViewById(R.id.txt_serial_no);
            txtOrderId = (TextView) rowView.findViewById(R.id.txt_order_id);
            txtJobNo = (TextView) rowView.findViewById(R.id.txt_job_no);
            checkboxEditable = (CheckBox) rowView.findViewById(R.id.checkbox_editable);

            String sSerialNumber = tempList.get(position).getsSerial();

            // Select-all is refreshed on every row draw, so it reads checked exactly when every
            // shown product is selected.
            checkboxSelectAll.setChecked(checkProductExistence());

            // The listener is attached before the initial setChecked below, so that call can fire
            // it; the add-if-absent and remove-if-present checks keep such a call from duplicating
            // or losing entries.
            checkboxEditable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (!b) {
                        if (withSelectedProductList.indexOf(tempList.get(position)) != -1) {

                            withSelectedProductList.remove(
                                    withSelectedProductList.indexOf(tempList.get(position))
                            );

                            // tempList can only empty here in selection-only mode, where it is the
                            // very list the product was just removed from; the list is then hidden
                            // and the blank message shown.
                            if (tempList.size() == 0) {

                                checkboxSelectAll.setEnabled(false);
                                lvProductList.setVisibility(View.GONE);
                                txtBlankMessage.setVisibility(View.VISIBLE);

                            }

                        }
                        // Redraws after an uncheck, because in selection-only mode the row itself
                        // is gone.
                        notifyDataSetChanged();
                    } else {
                        if (withSelectedProductList.indexOf(tempList.get(position)) == -1) {
                            withSelectedProductList.add(tempList.get(position));
                        }
                    }

                    checkboxSelectAll.setChecked(checkProductExistence());
                    // The edit action is shown only while at least one product is selected.
                    txtEdit.setVisibility(withSelectedProductList.size() > 0 ? View.VISIBLE : View.GONE);

                }
            });

            checkboxEditable.setChecked(
                    withSelectedProductList.indexOf(tempList.get(position)) != -1
            );


            txtSerialNo.setText(sSerialNumber);
            txtOrderId.setText(tempList.get(position).getnOrderId());
            txtJobNo.setText(tempList.get(position).getnJobNumber());

            return rowView;
        }

        /**
         * setOnClickListener replaces any earlier listener, so select-all always acts on this
         * adapter's tempList.
         */
        private void setSelectAllClickListener() {
            checkboxSelectAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Checking adds every shown product that is not yet selected; unchecking
                    // removes every shown product from the selection, which in selection-only mode
                    // empties both the selection and the rows.
                    if (checkboxSelectAll.isChecked()) {
                        for (int i = 0; i < tempList.size(); i++) {
                            if (withSelectedProductList.indexOf(tempList.get(i)) == -1) {
                                withSelectedProductList.add(tempList.get(i));
                            }
                        }
                    } else {

                        Log.e(TAG, "onClick: tempList.size() " + tempList.size());

                        withSelectedProductList.removeAll(tempList);
                        checkboxSelectAll.setChecked(false);

                        // With an empty search field nothing is left to reselect, so select-all is
                        // disabled; with text in the field it stays enabled.
                        if (customer_product_list_edt_search.getText().toString().trim().equals("")) {
                            checkboxSelectAll.setEnabled(false);
                        }

                    }
                    notifyDataSetChanged();
                    txtEdit.setVisibility(withSelectedProductList.size() > 0 ? View.VISIBLE : View.GONE);
                }
            });
        }

        // reloads the list once the search field is cleared
        private void setSearchBarEventListener() {
            searchTextWatcher = new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable et) {

                    // afterTextChanged runs after every edit, but only a field that is empty after
                    // trimming starts a search, for example after deleting the last character or
                    // leaving only spaces.
                    if (customer_product_list_edt_search.getText().toString().trim().equals("")) {
                        callWsSearchList();
                    }
                }
            };

            customer_product_list_edt_search.addTextChangedListener(searchTextWatcher);
        }

        /**
         * Returns true only when tempList has at least one product and each of them is in the
         * selection; an empty list gives false. For example, rows [A, B] with selection [A] give
         * false, and selection [A, B, C] gives true.
         */
        private boolean checkProductExistence() {
            boolean booleanToReturn = false;
            int tempListSize = tempList.size();
            if (tempListSize > 0) {
                for (int i = 0; i < tempListSize; i++) {
                    if (withSelectedProductList.indexOf(tempList.get(i)) == -1) {
                        return booleanToReturn;
                    }
                }
                booleanToReturn = true;
            }
            return booleanToReturn;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        // The transition is set after finish so the closing screen uses these enter and exit
        // animations.
        overridePendingTransition(R.anim.anim_hold_top, R.anim.anim_exit_in_left);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Kept in a field so onPause can stop the service with the same intent.
        permissionServiceIntent = new Intent(mContext, PermissionService.class);

        intentFilter = new IntentFilter("ServiceCalling");

        // Registered here and unregistered in onPause, so the receiver runs only while the
        // activity is in the foreground and each register has one matching unregister.
        registerReceiver(broadcastReceiver, new IntentFilter("com.talnovia.activity"));
    }

    /**
     * Joins PermissionType.permissionList with commas into messagesNew, so entries a and b give
     * "a,b,"; with an empty list messagesNew keeps its old value. When Constant.statusLoggedIn is
     * "0", it shows a non-cancelable dialog whose button opens LoginActivity and finishes this
     * screen.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent arg1) {

            StringBuilder messages = new StringBuilder();

            try {
                for (int i = 0; i < PermissionType.permissionList.size(); i++) {
                    messages.append(PermissionType.permissionList.get(i));
                    messages.append(",");
                    messagesNew = messages;
                }

                if (Constant.statusLoggedIn.equalsIgnoreCase("0")) {

                    // loggedOutFlag is never reset, so repeated broadcasts show the dialog at most
                    // once per activity instance.
                    if (!loggedOutFlag) {

                        loggedOutFlag = true;

                        new AlertDialog.Builder(mContext).setCancelable(false).setMessage(
                                "You will not be able to access the application since you are deleted by our administrator.")
                                .setPositiveButton(android.R.string.yes,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();

                                                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                                                // CLEAR_TOP closes the activities above an existing
                                                // LoginActivity in the task instead of stacking
                                                // another copy on top.
                                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                startActivity(intent);
                                                overridePendingTransition(R.anim.anim_enter_from_left,
                                                        R.anim.anim_hold_bottom);
                                                finish();
                                            }
                                        }).setIcon(android.R.drawable.ic_dialog_alert).show();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(broadcastReceiver);
        // onPause always follows onResume, so permissionServiceIntent has been set by the time it is stopped
        // here.
        stopService(permissionServiceIntent);
    }

}
