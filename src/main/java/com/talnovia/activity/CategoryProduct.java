/*
 * Fetches the company's product categories from the server, shows them in a spinner, and opens the
 * hose order screen for the chosen category. onCreate starts CategoryListWebserivceCall only when
 * a network is available. Its doInBackground runs parse() off the UI thread, which fills
 * categoryList and the status field. onPostExecute then binds MyCustomAdapter to the spinner on
 * the UI thread. The spinner listener and the Next button write the selection into the static
 * categoryId and categoryType, so other classes can read them after this screen is left.
 */
package com.talnovia.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.talnovia.R;
import com.talnovia.common.AppSettings;
import com.talnovia.common.BaseActivity;
import com.talnovia.common.Constant;
import com.talnovia.common.HTTPUtils;
import com.talnovia.model.CategoryModel;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class CategoryProduct extends BaseActivity {

    /**
     * Its listener indexes categoryList, so the positions it reports match that list only after
     * the adapter built from it is bound.
     */
    Spinner spinnerDropDown;

    private Button btnNext;
    private ArrayList<CategoryModel> categoryList;
    /**
     * Static fields outlive this activity instance, so a categoryId from an earlier visit is still
     * set when the screen opens again.
     */
    public static String categoryType, categoryId="";
    /**
     * Written by parse() on the background thread and read by onPostExecute; it stays "" when the
     * request or JSON parsing fails before the status is read.
     */
    private String status = "", msg = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.category_product);
        categoryList=new ArrayList<CategoryModel>();
        btnNext = (Button) findViewById(R.id.categoryScreen_btnNext);
        spinnerDropDown = (Spinner) findViewById(R.id.spinner1);

        // The shared Constant.spinnerList is emptied on every creation; nothing else in this class
        // reads or fills it.
        Constant.spinnerList.clear();

        // With no connection the task never runs, so categoryList stays empty and the spinner has
        // no adapter.
        if(HTTPUtils.checkInternet(CategoryProduct.this)) {
            new CategoryListWebserivceCall().execute();
        }else {
            showMessageWithoutBack(CategoryProduct.this, "No Network Found", "Please Check Your Internet Connectivity...");
        }


        btnNext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // These two resets happen before the guard below, so they take effect even when
                // the click returns without navigating.
                ReviewOrderActivity.mProductList.clear();
                Constant.counter=1;
                // Nothing selected yet: fall back to the first category
                if(categoryId.equalsIgnoreCase("") || categoryId==null){
                    // With no category loaded there is nothing to fall back on: stay here.
                    if(categoryList.isEmpty()){
                        return;
                    }
                    // Example: with entries [{id "4", "Hoses"}, {id "9", "Fittings"}] and nothing
                    // selected, categoryId becomes "4".
                    categoryId=categoryList.get(0).getCategoryId();
                }
                Intent i = new Intent(getApplicationContext(), HoseOrderActivity.class);
                startActivity(i);
                overridePendingTransition(R.anim.anim_enter_from_left, R.anim.anim_hold_bottom);

            }
        });

        spinnerDropDown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The selected position is read back from the spinner and should equal the
                // position argument; name and id are both taken from categoryList.
                int sid = spinnerDropDown.getSelectedItemPosition();
                categoryType = categoryList.get(position).getCategoryName();
                categoryId = categoryList.get(sid).getCategoryId();
                Log.i("category id", ""+categoryList.get(sid).getCategoryId());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }


    /**
     * Runs on the AsyncTask worker thread, so any UI work it needs goes through showMessage, which
     * posts to the UI thread.
     */
    public void parse() {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        try {
            // The company id is sent as a decimal string in the POST form field nCompanyId.
            nameValuePairs.add(new BasicNameValuePair("nCompanyId", ""+ AppSettings.getCompanyId(CategoryProduct.this)));

            String result = HTTPUtils.doHTTPPostRequest(Constant.baseUrl+"/categorylist.php", nameValuePairs);



            JSONObject mainObj = new JSONObject(result);
            // A missing or non-numeric status key, or a reply that is not a JSON object, throws
            // here and falls to the catch below.
            status = String.valueOf(mainObj.getInt("status"));

            // Any status other than "0" is parsed as data, but onPostExecute binds the spinner
            // only when it is "1".
            if (result != null && !status.equals("0")) {

                JSONArray categoryArr = mainObj.getJSONArray("data");
                for (int i = 0; i < categoryArr.length(); i++) {


                    CategoryModel categoryModel=new CategoryModel();
                    JSONObject innerobj = categoryArr.getJSONObject(i);
                    if(innerobj.has("nCategoryId")){
                        categoryModel.setCategoryId(innerobj.getString("nCategoryId"));
                        // Called once per entry in array order, so the final call uses the last
                        // entry's id, or "" if that entry has none.
                        AppSettings.setCategoryId(getApplicationContext(), innerobj.getString("nCategoryId"));
                    }else {
                        // An entry without nCategoryId still gets a row, with an empty id;
                        // choosing it leaves categoryId "", and the Next button then falls back to
                        // the first entry.
                        categoryModel.setCategoryId("");
                        AppSettings.setCategoryId(getApplicationContext(), "");
                    }if(innerobj.has("sCategoryName")) {
                        categoryModel.setCategoryName(innerobj.getString("sCategoryName"));
                    }else{
                        categoryModel.setCategoryName("");
                    }


                    // Entries are appended, so the spinner order matches the server's array order.
                    categoryList.add(categoryModel);
                }



            } else if (result != null && status.equals("0")) {
                // The server's own msg text is shown, and pressing OK then leaves this screen.
                String msg = mainObj.getString("msg");
                showMessage(CategoryProduct.this, msg);
            } else {
                showMessage(CategoryProduct.this, "No record Found");

            }


        } catch (Exception e) {

            // Network and parse failures show the same message as an empty reply.
            e.printStackTrace();
            showMessage(CategoryProduct.this, "No record Found");
        }

    }

    /**
     * Posts the dialog to the UI thread so it can be called from parse() on the worker thread.
     * Pressing OK dismisses it and calls onBackPressed, so every error message also closes this
     * screen.
     */
    public void showMessage(final Context ctx, final String message) {
        runOnUiThread((new Runnable() {
            @Override
            public void run() {
                try {
                    AlertDialog.Builder b = new AlertDialog.Builder(ctx);
                    final AlertDialog a = b.create();
                    a.setMessage(message);
                    a.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0,
                                                    int arg1) {
                                    a.dismiss();
                                    onBackPressed();
                                }
                            });
                    a.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }));
    }



    /**
     * Holds the same list object as categoryList, so rows show whatever that list holds when the
     * spinner draws.
     */
    public class MyCustomAdapter extends ArrayAdapter<CategoryModel> {


        ArrayList<CategoryModel> data = null;

        public MyCustomAdapter(ArrayList<CategoryModel> data) {
            super(CategoryProduct.this, R.layout.row_spinner, data);
            this.data = data;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when the spinner passes one in and inflates row_spinner only
            // when it does not.
            View row = convertView;
            if (row == null) {
                LayoutInflater inflater = getLayoutInflater();
                row = inflater.inflate(R.layout.row_spinner, parent, false);
            }
            TextView label = (TextView) row.findViewById(R.id.textViewSpinner);
            CategoryModel item = data.get(position);
            // Set Data in Rows here
            label.setText(item.getCategoryName());
            return row;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                LayoutInflater inflater = getLayoutInflater();
                row = inflater.inflate(R.layout.row_spinner, parent, false);
            }
            TextView label = (TextView) row.findViewById(R.id.textViewSpinner);
            CategoryModel item = data.get(position);

            // Set Data in Rows here
            label.setText(item.getCategoryName());

            return row;
        }
    }
    /**
     * The ProgressDialog blocks the screen from onPreExecute until onPostExecute dismisses it,
     * whether or not parse succeeded.
     */
    public class CategoryListWebserivceCall extends
            AsyncTask<String, String, String>  {
        ProgressDialog dialog;
        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(CategoryProduct.this);
            dialog.setMessage("Loading");
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Not cancelable, so the user cannot dismiss the loading dialog and press Next before
            // the list has been read.
            dialog.setCancelable(false);
            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            parse();
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            dialog.dismiss();
            // Runs after parse() has finished, so the status and list written on the worker thread
            // are complete here. On any other status the spinner stays empty.
            if (status.equalsIgnoreCase("1")) {

                MyCustomAdapter categoryAdapter =new MyCustomAdapter(categoryList);

                spinnerDropDown.setAdapter(categoryAdapter);
            }

        }

    }

}
