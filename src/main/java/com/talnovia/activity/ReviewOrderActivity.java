/*
 * Shows a read-only review of the hose order chosen on HoseOrderActivity and lets the user attach
 * a product serial, either by a ZXing barcode scan or by typing it into a dialog. It reads the
 * static keysList, spinnerList, empOrderDetail and dateCurrent of HoseOrderActivity, and writes
 * this class's static orderDetail and mProductList along with Constant.counter. An accepted serial
 * appends key/value rows to tempKey and tempValue, adds the order to orderDetail, copies every
 * pending row into mProductList, then opens EmpOrderListActivity. Typed serials are first posted
 * to the server by Check_Serial_Valid, while scanned serials are accepted directly. Between
 * onResume and onPause a receiver watches the logged-in status and sends the user back to login
 * once it reads "0".
 */
package com.talnovia.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.talnovia.R;
import com.talnovia.common.AppSettings;
import com.talnovia.common.BaseActivity;
import com.talnovia.common.Constant;
import com.talnovia.common.HTTPUtils;
import com.talnovia.model.EmpOrderDetailModel;
import com.talnovia.model.KeyValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ReviewOrderActivity extends BaseActivity {
    private String result = "", msg = "";
    private Button btnBack, btnScan, btnSerial;
    private TextView txtvwReCertify;
    private LinearLayout llReviewRows;
    private String date;
    /**
     * Static, so it outlives this activity and collects one order per accepted serial; the checks
     * after each add keep a serial from being stored twice.
     */
    public static ArrayList<EmpOrderDetailModel> orderDetail = new ArrayList<EmpOrderDetailModel>();
    /**
     * Flat rows across all accepted serials, each block starting with a "Sr. No" row; whether it
     * is empty decides how a rejected serial rolls back Constant.counter.
     */
    public static ArrayList<KeyValue> mProductList = new ArrayList<KeyValue>();
    /**
     * Holds a single map from the first key to the first spinner name, so keysList and spinnerList
     * must each have at least one entry or get(0) throws.
     */
    ArrayList<HashMap<String, String>> mylist;
    SharedPreferences mPrefs;
    SharedPreferences.Editor prefsEditor;
    private Dialog dialog, mDialog;
    /**
     * status is written by the background request and read in onPostExecute; only "1" accepts a
     * typed serial.
     */
    private String status, hoseLength;
    private Intent permissionServiceIntent;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.revieworder);
        // init must run first because clickEvents attaches listeners to the views that init looks
        // up.
        init();
        clickEvents();
        // Being offline only raises a warning and the screen stays usable; the typed-serial path
        // then records nothing, since it checks isOnline again before acting.
        if ((isOnline()) == false) {
            AlertDialog.Builder b = new AlertDialog.Builder(this);
            final AlertDialog a = b.create();
            a.setMessage("Please Check Your Internet Connectivity...");

            a.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new
                    DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            a.dismiss();
                        }
                    });
            a.show();
        }
    }

    @SuppressLint("RtlHardcoded")
    public void init() {
        tempKey.clear();
        tempValue.clear();
        btnBack = (Button) findViewById(R.id.btnBack);
        btnScan = (Button) findViewById(R.id.emporderdetail_btnScan);
        llReviewRows = (LinearLayout) findViewById(R.id.linearMain);
        btnSerial = (Button) findViewById(R.id.emporderdetail_btnSerial);
        txtvwReCertify = (TextView) findViewById(R.id.emporderdetail_txtvwReCertify);
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = sharedPreferences.edit();
        date = mPrefs.getString("recertifyDate", "");

        mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(HoseOrderActivity.keysList.get(0), HoseOrderActivity.spinnerList.get(0).getName());
        mylist.add(map);


        // keysList and spinnerList are used as parallel lists, the key at index i labelling the
        // value at index i. A row whose value is empty is inflated but never added, so keys
        // ["Size","Fitting"] with names ["1/2",""] show only "Size: 1/2".
        for (int i = 0; i < HoseOrderActivity.spinnerList.size(); i++) {
            View child = getLayoutInflater().inflate(R.layout.row_revieworder, null);
            TextView name = (TextView) child.findViewById(R.id.emporderdetail_txtvwName);
            TextView value = (TextView) child.findViewById(R.id.emporderdetail_txtvwValue);

            name.setGravity(Gravity.LEFT | Gravity.TOP);
            name.setText(HoseOrderActivity.keysList.get(i) + ":");
            String nameValue = HoseOrderActivity.spinnerList.get(i).getName();
            value.setText("" + nameValue);
            if(!nameValue.equals(""))
                llReviewRows.addView(child);
        }

        txtvwReCertify.setText(HoseOrderActivity.empOrderDetail.getRecertifyDate());
        // dialog holds the serial entry form; both use the transparent theme.
        dialog = new Dialog(this, R.style.ThemeTransparent);
        mDialog = new Dialog(this, R.style.ThemeTransparent);
    }

    public void clickEvents() {
        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });
        btnScan.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // The scan result comes back through onActivityResult; any exception while
                    // starting the scanner is only shown as a toast.
                    IntentIntegrator integrator = new IntentIntegrator(ReviewOrderActivity.this);
                    integrator.initiateScan();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "ERROR:" + e, Toast.LENGTH_SHORT).show();
                }
            }
        });
        btnSerial.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Setting the content view on each click inflates the layout again, so the serial
                // field starts empty every time the dialog opens.
                dialog.setContentView(R.layout.cust_serial_dialog);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                ReviewOrderActivity.this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                final EditText edttxtSerialNo = (EditText) dialog.findViewById(R.id.edtTxt_SerialNo);
                final Button dialogButtonOk = (Button) dialog.findViewById(R.id.dialogButtonSubmit);
                dialogButtonOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A serial sent to be checked appends a "Sr. No" row and the order fields
                        // first. A rejected serial undoes this in
                        // Check_Serial_Valid.onPostExecute.
                        dialog.setCanceledOnTouchOutside(false);
                        // Digits only, tested after trimming: "00123" passes, while "12a" matches
                        // neither branch and leaves the dialog open with no message.
                        String serialStr = "^[0-9]*$";
                        if (edttxtSerialNo.getText().toString().length() <= 0) {
                            Toast.makeText(ReviewOrderActivity.this, "Please Enter The Serial Number", Toast.LENGTH_SHORT).show();
                        } else if (edttxtSerialNo.getText().toString().trim().matches(serialStr)) {
                            dialog.dismiss();
                            if (isOnline()) {
                                tempKey.add("Sr. No");
                                // Post-increment: with counter at 3 this row reads "3" and counter
                                // becomes 4; a rejection in onPostExecute winds it back.
                                tempValue.add("" + Constant.counter++);
                                for (int i = 0; i < HoseOrderActivity.spinnerList.size(); i++) {
                                    tempKey.add(HoseOrderActivity.keysList.get(i));
                                    tempValue.add(HoseOrderActivity.spinnerList.get(i).getName());
                                }
                                new Check_Serial_Valid(edttxtSerialNo.getText().toString()).execute();
                            }
                        }
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * Single-button message box, used to show the server's msg when a typed serial is rejected.
     */
    public void Alert(String msg) {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        final AlertDialog a = b.create();
        a.setMessage(msg);

        a.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new
                DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        a.dismiss();
                    }
                });
        a.show();
    }

    StringBuilder messagesNew = new StringBuilder();

    private int i = 0;
    /**
     * Parallel lists of pending rows: index j of tempKey labels index j of tempValue, and both are
     * copied pairwise into mProductList once a serial is accepted.
     */
    public ArrayList<String> tempKey = new ArrayList<String>();
    public ArrayList<String> tempValue = new ArrayList<String>();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        // Only resultCode is tested, so any RESULT_OK result is taken as a scan and its contents
        // used as the serial.
        if (resultCode == RESULT_OK) {
            HoseOrderActivity.empOrderDetail.setProductId(result.getContents());
            String serialno = "" + result.getContents();
            tempKey.add("Sr. No");
            tempValue.add("" + Constant.counter++);
            for (int i = 0; i < HoseOrderActivity.spinnerList.size(); i++) {
                tempKey.add(HoseOrderActivity.keysList.get(i));
                tempValue.add(HoseOrderActivity.spinnerList.get(i).getName());
            }
            // The serial is appended to keysList, so afterwards keysList is one longer than
            // spinnerList.
            HoseOrderActivity.keysList.add(serialno);
            HoseOrderActivity.empOrderDetail.setProductId(serialno);
            orderDetail.add(HoseOrderActivity.empOrderDetail);
            // The order just added sits at the end; each earlier entry is checked for the same
            // product id, and on a match the list drops the element equal to the last one
            // (List.remove(Object) removes its first occurrence) and stops.
            if (orderDetail.size() > 1) {
                for (int j = (orderDetail.size() - 2); j >= 0; j--) {
                    if (orderDetail.get(j).getProductId().equals(serialno)) {
                        int lastindex = orderDetail.lastIndexOf(orderDetail.get(j));
                        orderDetail.remove(orderDetail.get(orderDetail.size() - 1));
                        break;
                    }
                }
            }

            // Each serial block ends with three fixed rows: the serial, a quantity of "1" and the
            // current date from HoseOrderActivity.
            tempKey.add("Product Serial#");
            tempValue.add(serialno);
            tempKey.add("QTY");
            tempValue.add("1");
            tempKey.add("Date");
            tempValue.add(HoseOrderActivity.dateCurrent);

            /*************Add temp Key and temp Value into List************/
            for (int j = 0; j < tempKey.size(); j++) {
                KeyValue kv = new KeyValue();
                kv.setmKey(tempKey.get(j));
                kv.setmValue(tempValue.get(j));
                mProductList.add(kv);
            }
            Intent i = new Intent(this, EmpOrderListActivity.class);
            // The product note is reset to empty before the order is added again and checked for a
            // repeated serial the same way.
            HoseOrderActivity.empOrderDetail.setProductNote("");
            orderDetail.add(HoseOrderActivity.empOrderDetail);
            if (orderDetail.size() > 1) {
                for (int j = (orderDetail.size() - 2); j >= 0; j--) {
                    if (orderDetail.get(j).getProductId().equals(serialno)) {
                        int lastindex = orderDetail.lastIndexOf(orderDetail.get(j));
                        orderDetail.remove(orderDetail.get(orderDetail.size() - 1));
                        break;
                    }
                }
            }
            // CLEAR_TOP brings an existing EmpOrderListActivity in the back stack to the front and
            // finishes the activities above it.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            overridePendingTransition(R.anim.anim_enter_from_left, R.anim.anim_hold_bottom);
        }
    }

    @Override
    public void onBackPressed() {
        // finish runs after the default back handling so the custom exit animation below is
        // applied.
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.anim_hold_top, R.anim.anim_exit_in_left);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A fresh service intent is built on every resume so that onPause has one to stop.
        permissionServiceIntent = new Intent(this, PermissionService.class);
        intentFilter = new IntentFilter("ServiceCalling");
        // Registered here and unregistered in onPause, so broadcasts reach this screen only while
        // it is in the foreground.
        registerReceiver(broadcastReceiver, new IntentFilter("com.talnovia.activity"));
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(broadcastReceiver);
        // permissionServiceIntent is created in onResume, so it is set whenever onPause runs.
        stopService(permissionServiceIntent);
    }

    IntentFilter intentFilter;
    private boolean loggedOutFlag = false;
    /**
     * Each broadcast rebuilds messagesNew as a comma-joined list of PermissionType.permissionList,
     * so ["A","B"] gives "A,B,". loggedOutFlag lets only the first broadcast with status "0" open
     * the non-cancelable dialog, so repeated broadcasts do not stack copies.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            StringBuilder messages = new StringBuilder();
            for (int i = 0; i < PermissionType.permissionList.size(); i++) {
                messages.append(PermissionType.permissionList.get(i)).append(",");
                messagesNew = messages;

            }
            if (Constant.statusLoggedIn.equalsIgnoreCase("0") && !loggedOutFlag) {
                loggedOutFlag = true;
                new android.app.AlertDialog.Builder(ReviewOrderActivity.this)
                        .setCancelable(false)
                        .setMessage("You will not be able to access the application since you are deleted by our administrator.")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Login opens with CLEAR_TOP and this screen finishes, leaving the
                                // user no way back into the order.
                                Intent intentLog = new Intent(getApplicationContext(), LoginActivity.class);
                                intentLog.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intentLog);
                                overridePendingTransition(R.anim.anim_enter_from_left, R.anim.anim_hold_bottom);
                                finish();
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        }
    };

    /*****************Check Serial Valid Async Start*****************/
    public class Check_Serial_Valid extends AsyncTask<Void, Void, Void> {
        /**
         * Inside this task, dialog means this progress dialog, not the activity's serial dialog.
         */
        ProgressDialog dialog;
        private String serial;

        public Check_Serial_Valid(String serialValue) {
            serial = serialValue;
        }

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(ReviewOrderActivity.this);
            dialog.setMessage("Loading");
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setCancelable(false);
            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                // The form carries the company id from AppSettings and the serial as typed,
                // untrimmed.
                nameValuePairs.add(new BasicNameValuePair("nCompanyId", "" + AppSettings.getCompanyId(ReviewOrderActivity.this)));
                nameValuePairs.add(new BasicNameValuePair("sSerial", "" + serial));
                // result, msg and status are activity fields. If the request throws or returns
                // null, this check fails with the message below.
                status = "";
                msg = "Something went wrong...";
                result = HTTPUtils.doHTTPPostRequest(Constant.baseUrl + "/checkserial.php", nameValuePairs);
                if (result != null) {
                    // The reply must be a JSON object; missing "msg" or "status" keys keep the
                    // defaults set above, and a reply that is not JSON throws, is caught, and ends
                    // as a rejection.
                    JSONObject jobj = new JSONObject(result);
                    if (jobj.has("msg"))
                        msg = jobj.getString("msg");
                    if (jobj.has("status"))
                        status = jobj.getString("status");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            super.onPostExecute(result);
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            // "1" is written first so the test also holds if status were ever null.
            if ("1".equals(status)) {
                String serialno = serial;
                HoseOrderActivity.keysList.add(serialno);
                HoseOrderActivity.empOrderDetail.setProductId(serial);
                mDialog.dismiss();
                Intent i = new Intent(ReviewOrderActivity.this, EmpOrderListActivity.class);
                HoseOrderActivity.empOrderDetail.setProductId(serial);
                // The same check for a repeated serial as in onActivityResult runs on the shared
                // order list.
                orderDetail.add(HoseOrderActivity.empOrderDetail);
                if (orderDetail.size() > 1) {
                    for (int j = (orderDetail.size() - 2); j >= 0; j--) {
                        if (orderDetail.get(j).getProductId().equals(serialno)) {
                            int lastindex = orderDetail.lastIndexOf(orderDetail.get(j));
                            orderDetail.remove(orderDetail.get(orderDetail.size() - 1));
                            break;
                        }
                    }
                }
                tempKey.add("Product Serial#");
                tempValue.add(serial);
                tempKey.add("QTY");
                tempValue.add("1");
                tempKey.add("Date");
                tempValue.add(HoseOrderActivity.dateCurrent);

                /*************Add temp Key and temp Value into List************/
                for (int j = 0; j < tempKey.size(); j++) {
                    KeyValue kv = new KeyValue();
                    kv.setmKey(tempKey.get(j));
                    kv.setmValue(tempValue.get(j));
                    mProductList.add(kv);
                }
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                // Unlike the scan path, this screen finishes itself after opening the order list.
                finish();
            } else {
                // Rollback of the counter bumped by the click: with rows already in mProductList
                // it steps back once (4 back to 3); with none it resets to 1, so the next accepted
                // serial is numbered 1.
                if (mProductList.size() > 0) {
                    Constant.counter--;
                } else {
                    Constant.counter = 1;
                }
                // Clearing drops the Sr. No and field rows queued for this serial, so a later
                // attempt starts from an empty block.
                tempKey.clear();
                tempValue.clear();
                Alert(msg);
            }
        }
    }
}
