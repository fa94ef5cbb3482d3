/*
 * Submits the order as soon as the screen is created, without setting a content view of its own.
 * An AsyncTask shows a blocking spinner and posts the company id, the category id, the current
 * time and the product groups built from the shared review list. It then reads status and msg from
 * the JSON reply. On success it shows msg, and OK clears the shared list and counter before
 * returning to the employee home; any other outcome shows an error dialog.
 */
package com.talnovia.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;

import com.talnovia.R;
import com.talnovia.common.AppSettings;
import com.talnovia.common.BaseActivity;
import com.talnovia.common.Constant;
import com.talnovia.common.HTTPUtils;
import com.talnovia.model.KeyValue;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Last step of a new hose order: posts the reviewed rows of ReviewOrderActivity.mProductList to
 * addOrder.php, one product per "Sr. No" group, then returns to the employee home.
 */
public class OrderFinishActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // When offline, the message's OK calls onBackPressed, so the user returns to the previous
        // screen with the list intact.
        if (isOnline()) {
            new AddOrderWebserivceCall().execute();
        } else {
            showMessage(OrderFinishActivity.this, "TalnoVia", "Please check the network connectivity!!");
        }
    }

    /** Each "Sr. No" row starts a new product; the rows after it are that product's key and value. */
    private JSONArray getVProductJsonArray() throws Exception {
        // Example: rows Sr. No=1, Length=10, Sr. No=2, Length=20 give two objects, {Sr. No:1,
        // Length:10} and {Sr. No:2, Length:20}; an empty list gives an empty array.
        JSONArray products = new JSONArray();
        JSONObject product = null;
        for (KeyValue kv : ReviewOrderActivity.mProductList) {
            // The null check also opens a group for leading rows, so a list that does not start
            // with Sr. No still yields a first object instead of failing.
            if (kv.getmKey().equals("Sr. No") || product == null) {
                product = new JSONObject();
                products.put(product);
            }
            // A key repeated within one group overwrites the earlier value in that object.
            product.put(kv.getmKey(), kv.getmValue());
        }
        return products;
    }

    public class AddOrderWebserivceCall extends AsyncTask<Void, Void, Void> {
        ProgressDialog dialog;
        /**
         * Both stay null when the request or the parsing fails, and onPostExecute treats that as
         * failure.
         */
        String status, msg;

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(OrderFinishActivity.this);
            dialog.setMessage("Loading");
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Not cancelable, so the user cannot leave the screen while the post is running.
            dialog.setCancelable(false);
            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("nCompanyId", "" + AppSettings.getCompanyId(OrderFinishActivity.this)));
                nameValuePairs.add(new BasicNameValuePair("nCategoryId", "" + CategoryProduct.categoryId));
                // Taken from the device clock at submission time, in the device's default time
                // zone.
                nameValuePairs.add(new BasicNameValuePair("dDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())));
                nameValuePairs.add(new BasicNameValuePair("vProductArray", getVProductJsonArray().toString()));
                // Null on any network error; new JSONObject then throws, and the catch leaves
                // status unset.
                String result = HTTPUtils.doHTTPPostRequest(Constant.baseUrl + "/addOrder.php", nameValuePairs);
                JSONObject jobj = new JSONObject(result);
                // status is assigned before msg is read, so a reply that lacks msg can leave
                // status set and msg null.
                status = jobj.getString("status");
                msg = jobj.getString("msg");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            // Comparing from the literal side keeps a null status from throwing; only the exact
            // text 1 counts as success.
            if (!"1".equals(status)) {
                // OK goes back to the order list, where Next tries again.
                showMessage(OrderFinishActivity.this, "Error", msg == null ? "The order could not be placed." : msg);
                return;
            }
            new AlertDialog.Builder(OrderFinishActivity.this)
                    .setCancelable(false)
                    .setMessage(msg)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            // The shared list is cleared only after the user confirms success, so
                            // a failed submission keeps it for a retry.
                            ReviewOrderActivity.mProductList.clear();
                            Constant.counter = 1;
                            Intent intent = new Intent(getApplicationContext(), EmpHomeActivity.class);
                            // CLEAR_TOP removes the order screens stacked above an existing
                            // employee home.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            overridePendingTransition(R.anim.anim_enter_from_left, R.anim.anim_hold_bottom);
                            finish();
                        }
                    })
                    .show();
        }
    }
}
