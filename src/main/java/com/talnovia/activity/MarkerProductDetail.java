/*
 * Shows one product's details, fetched by the serial passed in the "Serial" extra, and lets the
 * user email them as a PDF or open their history. onCreate reads the serial and the stored user
 * id, binds the views and, when online, starts ProductHistoryWebserivceCall. That task's worker
 * thread posts to producthistory.php; the parsing runs on the UI thread, filling the views and the
 * static ScanDataList and ProductHistorylist, and onPostExecute reveals the main layout if any
 * product was parsed. While the activity is resumed, a broadcast receiver watches the login status
 * and can send the user back to the login screen.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.itextpdf.text.Document;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfWriter;
import com.talnovia.R;
import com.talnovia.common.AppSettings;
import com.talnovia.common.BaseActivity;
import com.talnovia.common.Constant;
import com.talnovia.common.HTTPUtils;
import com.talnovia.model.Product_Detail_Model;
import com.talnovia.model.ScanDataModel;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity for one scanned product; the lists it fills are static so Customer_Product_History can
 * read them after this screen starts it.
 */
public class MarkerProductDetail extends BaseActivity {
    private String user_Id;
    private String Serial;
    private TextView productName,txtvwClamp,txtvwDate,txtvwEndConn,txtvwHose,txtvwOD,txtvQuantity,txtvwSerialNo,txtvwShippingLocation,txtvwTimeProduct;
    private String Searchresult;
    /**
     * Recreated empty in init on every onCreate, so a new instance of this screen drops whatever
     * an earlier one parsed.
     */
    public static ArrayList<ScanDataModel> ScanDataList;
    public static ArrayList<Product_Detail_Model> ProductHistorylist;
    private LinearLayout mainLayout;
    private String msg, status;
    private Button btnProductHistory,btnBack,btnSendEmail;
    /**
     * Set to ProductHistorylist when the history button is pressed, so other screens see the same
     * parsed products.
     */
    public static ArrayList<Product_Detail_Model> product_detail_Array_list = new ArrayList<Product_Detail_Model>();
    Product_Detail_Model model;
    SharedPreferences pref;
    SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cust_scanproduct_detail);
        // If the extra is absent this is null, and the later string concatenations send the text
        // "null" as the serial.
        Serial = getIntent().getStringExtra("Serial");
        pref = PreferenceManager.getDefaultSharedPreferences(this);
        editor = pref.edit();
        // Defaults to an empty string when no user id was stored.
        user_Id=pref.getString("userId", "");
        init();
        // The request is only started when isOnline reports a connection; otherwise the views stay
        // empty and only a message is shown.
        if (isOnline())
        {
            new ProductHistoryWebserivceCall().execute();
        }
        else {

            showMessageWithoutBack(MarkerProductDetail.this,"TalnoVia","Please check the network connectivity!!");
        }
        // Listeners are attached whether or not the fetch ran, so the buttons work on empty data
        // too.
        onclickevents();
    }

    private void init() {
        productName=(TextView)findViewById(R.id.custProductDetail_txtvProductTitle);
        txtvwClamp=(TextView)findViewById(R.id.custProductDetail_txtvwClamp);
        txtvwDate=(TextView)findViewById(R.id.custProductDetail_txtvwDate);
        mainLayout = (LinearLayout) findViewById(R.id.linearMain);
        txtvwEndConn=(TextView)findViewById(R.id.custProductDetail_txtvwEndConn);
        txtvwHose=(TextView)findViewById(R.id.custProductDetail_txtvwHose);
        txtvwOD=(TextView)findViewById(R.id.custProductDetail_txtvwOD);
        txtvQuantity=(TextView)findViewById(R.id.custProductDetail_txtvwQuantity);
        txtvwSerialNo=(TextView)findViewById(R.id.custProductDetail_txtvwSerialNo);
        txtvwShippingLocation=(TextView)findViewById(R.id.custProductDetail_txtvwShippingLocation);
        txtvwTimeProduct=(TextView)findViewById(R.id.custProductDetail_txtvwTimeProduct);
        btnProductHistory=(Button)findViewById(R.id.custProductDetail_btnProductHistory);
        btnSendEmail=(Button)findViewById(R.id.custProductDetail_btnSendEmail);
        btnBack=(Button)findViewById(R.id.buttonBack);
        // Both lists must exist before the fetch adds to them and before any button reads them.
        ScanDataList = new ArrayList<ScanDataModel>();
        ProductHistorylist = new ArrayList<Product_Detail_Model>();
    }
    /**
     * Holds the stream for the PDF written by the email button; it is reopened on each click.
     */
    private FileOutputStream fileOut;
    private void onclickevents() {
        btnSendEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Always the same file name in the external storage root, so each click
                    // overwrites the previous PDF.
                    File file = new File(Environment.getExternalStorageDirectory(), "Product Details.pdf");
                    // Opening a FileOutputStream on an existing file truncates it, so old content
                    // never leaks into the new PDF.
                    if (file.exists()) {
                        fileOut = new FileOutputStream(file);
                    } else {
                        file.createNewFile();
                        fileOut = new FileOutputStream(file);
                    }
                    // A4 rotated to landscape, with 50-point margins on every side.
                    Document document = new Document(PageSize.A4.rotate(), 50, 50, 50, 50);
                    // The writer must be bound to the document before open so the added paragraphs
                    // are written to fileOut.
                    PdfWriter.getInstance(document, fileOut);
                    document.open();
                    // Values are read from the TextViews, so the PDF holds exactly what is on
                    // screen, and empty fields if the fetch failed.
                    document.add(new Paragraph("Serial No : " + txtvwSerialNo.getText().toString()));
                    document.add(new Paragraph("Quantity : " + txtvQuantity.getText().toString()));
                    document.add(new Paragraph("Date : " + txtvwDate.getText().toString()));
                    document.add(new Paragraph("Hose : " + txtvwHose.getText().toString()));
                    document.add(new Paragraph("OD : " + txtvwOD.getText().toString()));
                    document.add(new Paragraph("End Conn : " + txtvwEndConn.getText().toString()));
                    document.add(new Paragraph("Clamp : " + txtvwClamp.getText().toString()));
                    // Closing the document finishes the PDF; this must happen before the email
                    // intent is started, or the attachment would be incomplete.
                    document.close();
                    fileOut.close();
                    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                    emailIntent.setType("application/pdf");
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Customer Product");
                    emailIntent.putExtra(Intent.EXTRA_TEXT, "Product Details");
                    Uri path;
                    // On API 22 and above the file is shared through a FileProvider whose
                    // authority is the package name plus ".provider"; on API 21 and below a plain
                    // file Uri is used.
                    if (Build.VERSION.SDK_INT > 21) {
                        path = FileProvider.getUriForFile
                                (getApplicationContext(), getPackageName() + ".provider",
                                        new File(Environment.getExternalStorageDirectory(), "Product Details.pdf"));
                    } else {
                        path = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "Product Details.pdf"));
                    }
                    // Attaches the PDF; the sending app reads it through this Uri.
                    emailIntent.putExtra(Intent.EXTRA_STREAM, path);
                    startActivity(emailIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        btnProductHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), Customer_Product_History.class);
                i.putExtra("Serial", "" + Serial);
                // Expects ProductHistorylist to hold at least one product; the name of the first
                // one is passed on.
                i.putExtra("Name", "" + ProductHistorylist.get(0).getsProductName());
                // Customer_Product_History reads the product at pref "pos" of Customer_Product_List's list.
                product_detail_Array_list = Customer_Product_List.product_detail_Array_list_temp = ProductHistorylist;
                // commit writes synchronously, so "pos" is already 0 when the history screen reads
                // it.
                editor.putInt("pos", 0).commit();
                Log.e("Product List Size>>>",""+product_detail_Array_list.size());
                // FLAG_ACTIVITY_CLEAR_TOP reuses an existing history screen in the task and
                // removes the activities above it.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
        });
        btnBack.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                // Closes this screen first, then plays the same exit animation used by
                // onBackPressed.
                finish();
                overridePendingTransition(R.anim.anim_hold_top,R.anim.anim_exit_in_left);
            }
        });
    }
    /**
     * Runs on the AsyncTask worker thread. It posts the serial, customer id and company id, then
     * fills the views, ScanDataList and ProductHistorylist from the response on the UI thread.
     */
    public void ProducthistoryParams(){
        // Send data

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        try{
            // Concatenating with an empty string turns a null field into "null" instead of
            // throwing.
            nameValuePairs.add(new BasicNameValuePair("sSerial", ""+Serial));
            nameValuePairs.add(new BasicNameValuePair("nCustomerId", ""+user_Id));
            nameValuePairs.add(new BasicNameValuePair("nCompanyId", ""+ AppSettings.getCompanyId(MarkerProductDetail.this)));
            // Blocking POST; this is why the method is only called from doInBackground.
            Searchresult = HTTPUtils.doHTTPPostRequest(Constant.baseUrl+"/producthistory.php", nameValuePairs);
            Log.e("RESULT", Searchresult);
            Log.e("Params", "" + nameValuePairs);
            // The views may only be touched on the UI thread; this runs before onPostExecute.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A response that is not a JSON object throws here and is caught below,
                        // leaving views and lists empty.
                        JSONObject mainObj = new JSONObject(Searchresult);
                        status = mainObj.getString("status");
                        if(status == "0"){
                            showMessage(MarkerProductDetail.this,"TalnoVia","No record found");
                        }
                        else {
                            msg = mainObj.getString("msg");
                            JSONArray Products = mainObj.getJSONArray("Products");
                            // Every product writes into the same views, so they end up showing the
                            // last product, while each one still adds its own model; for two
                            // products the screen shows the second and the list holds both.
                            for (int i = 0; i < Products.length(); i++) {
                                JSONObject innerobj = Products.getJSONObject(i);
                                Product_Detail_Model model = new Product_Detail_Model();
                                // Each optional key missing from the product leaves its view and
                                // model field as an empty string instead of failing.
                                if (innerobj.has("sProductName")) {
                                    productName.setText(""+innerobj.getString("sProductName"));
                                    model.setsProductName(innerobj.getString("sProductName"));
                                }
                                else {
                                    productName.setText("");
                                    model.setsProductName("");
                                }
                                if (innerobj.has("Clamp")) {
                                    txtvwClamp.setText(""+innerobj.getString("Clamp"));
                                    model.setClamp(innerobj.getString("Clamp"));
                                }
                                else {
                                    txtvwClamp.setText("");
                                    model.setClamp("");
                                }
                                if (innerobj.has("nQty")) {
                                    txtvQuantity.setText(""+innerobj.getString("nQty"));
                                    model.setnQty(innerobj.getString("nQty"));
                                }
                                else {
                                    txtvQuantity.setText("");
                                    model.setnQty("");
                                }
                                if (innerobj.has("End conn")) {
                                    txtvwEndConn.setText(""+innerobj.getString("End conn"));
                                    model.setEndconn(innerobj.getString("End conn"));
                                }
                                else {
                                    txtvwEndConn.setText("");
                                    model.setEndconn("");
                                }
                                if (innerobj.has("hose")) {
                                    txtvwHose.setText(""+innerobj.getString("hose"));
                                    model.setHose(innerobj.getString("hose"));
                                }
                                else {
                                    txtvwHose.setText("");
                                    model.setHose("");
                                }
                                if (innerobj.has("od55")) {
                                    txtvwOD.setText(""+innerobj.getString("od55"));
                                    model.setOd55(innerobj.getString("od55"));
                                }
                                else {
                                    txtvwOD.setText("");
                                    model.setOd55("");
                                }
                                // The serial is shown only if present, but it is also read with
                                // getString below, which throws JSONException when the key is
                                // missing.
                                if (innerobj.has("sSerial")) {
                                    txtvwSerialNo.setText(""+innerobj.getString("sSerial"));
                                }
                                else {
                                    txtvwSerialNo.setText("");
                                }
                                if (innerobj.has("dRecertification")) {
                                    txtvwDate.setText(""+innerobj.getString("dRecertification"));
                                }
                                else {
                                    txtvwDate.setText("");
                                }

                                // These four keys are read without a has check; if one is absent
                                // the JSONException jumps to the catch, ending the whole loop, and
                                // products already added stay in the list.
                                model.setnOrderId(innerobj.getString("nOrderId"));
                                model.setsSerial(innerobj.getString("sSerial"));
                                model.setdRecertification(innerobj.getString("dRecertification"));
                                model.setsSignature(innerobj.getString("sSignature"));
                                // Scandata must be an array; its entries become ScanDataModel
                                // objects.
                                JSONArray Scandata = innerobj.getJSONArray("Scandata");
                                // ScanDataList is never cleared between products, so it gathers
                                // the scans of all of them; products A with 3 scans and B with 2
                                // give 5 entries.
                                for (int j = 0; j < Scandata.length(); j++) {
                                    JSONObject ProductLatLong = Scandata.getJSONObject(j);
                                    ScanDataModel ScandataModel = new ScanDataModel();
                                    if (ProductLatLong.has("sLat")) {
                                        ScandataModel.setsLat(ProductLatLong.getString("sLat"));
                                    }
                                    else {
                                        ScandataModel.setsLat("");
                                    }
                                    // The key is checked as "SLong", capital S, exactly as the
                                    // server field name is matched here.
                                    if (ProductLatLong.has("SLong")) {
                                        ScandataModel.setSLong(ProductLatLong.getString("SLong"));
                                    }
                                    else {
                                        ScandataModel.setSLong("");
                                    }
                                    if (ProductLatLong.has("sAddress")) {
                                        ScandataModel.setsAddress(ProductLatLong.getString("sAddress"));
                                    }
                                    else {
                                        ScandataModel.setsAddress("");
                                    }
                                    if (ProductLatLong.has("sScanDate")) {
                                        ScandataModel.setsScanDate(ProductLatLong.getString("sScanDate"));
                                    }
                                    else {
                                        ScandataModel.setsScanDate("");
                                    }
                                    ScanDataList.add(ScandataModel);
                                    // The location and time views show the newest entry added,
                                    // which after the loops is the last scan of the last product
                                    // that had any.
                                    txtvwShippingLocation.setText(""+ScanDataList.get(ScanDataList.size()-1).getsAddress());
                                    txtvwTimeProduct.setText(""+ScanDataList.get(ScanDataList.size()-1).getsScanDate());
                                }
                                // A product is added only after all its scans parse, so a failure
                                // midway leaves it out of the list.
                                ProductHistorylist.add(model);
                            }
                        }
                        Log.e("status",status);
                        Log.e("msg",msg);
                    }
                    catch(NullPointerException ne){
                        ne.printStackTrace();
                    }catch(Exception e2){
                        e2.printStackTrace();
                    }
                }
            });
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }
    public void ProductHistoryParse(){

    }

    @Override
    public void onBackPressed() {
        // Leaves the screen with the same exit animation as the on-screen back button.
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.anim_hold_top,R.anim.anim_exit_in_left);
    }


    StringBuilder messagesNew = new StringBuilder();

    @Override
    protected void onResume() {
        super.onResume();
        // Built here so that onPause always has an intent to pass to stopService.
        permissionServiceIntent = new Intent(MarkerProductDetail.this, PermissionService.class);
        intentFilter = new IntentFilter(
                "ServiceCalling");
        // Paired with unregisterReceiver in onPause, so the receiver only runs while this screen
        // is in the foreground.
        registerReceiver(broadcastReceiver, new IntentFilter("com.talnovia.activity"));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Must mirror the registration in onResume; each resume registers it again.
        unregisterReceiver(broadcastReceiver);
        stopService(permissionServiceIntent);
    }

    private Intent permissionServiceIntent;
    IntentFilter intentFilter;

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Joins every entry of PermissionType.permissionList with a trailing comma; entries A
            // and B give "A,B,". messagesNew ends up pointing to this same builder.
            StringBuilder messages = new StringBuilder();

            for (int i = 0; i < PermissionType.permissionList.size(); i++) {
                messages.append(PermissionType.permissionList.get(i)).append(",");
                messagesNew = messages;
            }

            // A status of "0" is treated as the account having been removed; the flag stops
            // repeated broadcasts from stacking more dialogs.
            if (Constant.statusLoggedIn.equalsIgnoreCase("0") && !loggedOutFlag) {
                loggedOutFlag = true;
                // The dialog cannot be cancelled, so its only exit is the button that goes to the
                // login screen.
                new AlertDialog.Builder(MarkerProductDetail.this)
                        .setCancelable(false)
                        .setMessage("You will not be able to access the application since you are deleted by our administrator.")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                                // FLAG_ACTIVITY_CLEAR_TOP reuses an existing LoginActivity in the
                                // task and drops the screens above it.
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                overridePendingTransition(R.anim.anim_enter_from_left, R.anim.anim_hold_bottom);
                                finish();
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        }
    };

    /**
     * Set once the logout dialog is shown and not reset anywhere in this class, so each instance
     * shows it at most once.
     */
    private boolean loggedOutFlag = false;

    /**
     * Wraps the history request: a blocking spinner before it, the network call on the worker
     * thread, and the layout decision afterward.
     */
    public class ProductHistoryWebserivceCall extends AsyncTask<String, String, String>
    {
        ProgressDialog dialog;
        @Override
        protected void onPreExecute()
        {
            // Cannot be cancelled, so the user waits until onPostExecute dismisses it.
            dialog = new ProgressDialog(MarkerProductDetail.this);
            dialog.setMessage("Loading");
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setCancelable(false);
            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params)
        {
            // All results go into fields and lists, so the returned value is null and
            // onPostExecute ignores it.
            ProducthistoryParams();
            return null;
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            // The list is checked only while the spinner is still shown, then the spinner is
            // dismissed.
            if (dialog.isShowing())
            {
                // At least one parsed product reveals the details layout; with none, a "No record
                // found" message is shown instead.
                if(ProductHistorylist.size() > 0){
                    mainLayout.setVisibility(View.VISIBLE);
                }
                else
                {
                    showMessage(MarkerProductDetail.this, "TalnoVia", "No record found");
                }
                dialog.dismiss();
            }
        }
    }


}
