/*
 * Shows a list of products whose recertification date equals the date passed in the launching
 * intent. On creation it posts the company id to the product list endpoint in a background task,
 * parses the JSON reply into product models with their scan entries, then filters those by date
 * into the list that the adapter renders. The three static lists are recreated in init and filled
 * in order: productslist by parse, then recertifylist by AddDataTorecertify. While resumed, a
 * broadcast receiver watches for a logged-out status and forces a return to the login screen.
 */
package com.talnovia.activity;

import android.annotation.SuppressLint;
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnovia.R;
import com.talnovia.common.AppSettings;
import com.talnovia.common.BaseActivity;
import com.talnovia.common.Constant;
import com.talnovia.common.HTTPUtils;
import com.talnovia.model.Product_Detail_Model;
import com.talnovia.model.RecertificationModel;
import com.talnovia.model.ScanDataModel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class Customer_recertify_cal extends BaseActivity{
	
	/**
	 * result holds the raw response body; it is written and parsed on the background thread, and
	 * status and msg are filled by parse.
	 */
	private String status,msg,result;
	private MyAdapter myadapter;
	private ListView listViewRecertifyCal;
	SharedPreferences pref;
	SharedPreferences.Editor editor;
	/**
	 * These static lists are replaced with empty ones on every init, so a new instance starts
	 * without the previous instance's rows.
	 */
	public static ArrayList<Product_Detail_Model> productslist;
	public static ArrayList<RecertificationModel> recertifylist;
	public static ArrayList<ScanDataModel> ScanDataList;
	private Button btnBack;
	private String  date;
	private RelativeLayout relMainLyout;
	private Date parsedScanDate;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cal_activity_raw);

		// This string is compared case-insensitively with each product's dRecertification text, so
		// it must use the same format as the server's value for any row to match.
		date =getIntent().getStringExtra("Date");
		Log.e("Date Is:", ""+date);
		init();

		// The request runs only when online; otherwise a message is shown and no list is loaded.
		if (isOnline()) {
			new ProductListWebserivceCall().execute();
		} else {
			showMessageWithoutBack(Customer_recertify_cal.this, "TalnoVia",
					"Please check the network connectivity!!");
		} 

		onclickevents();
	}

	private void init()
	{
		relMainLyout=(RelativeLayout)findViewById(R.id.relMainLyout);
		btnBack=(Button)findViewById(R.id.buttonBack);
		listViewRecertifyCal=(ListView)findViewById(R.id.listviewRecerTifyCal);
		productslist=new ArrayList<Product_Detail_Model>();
		recertifylist=new ArrayList<RecertificationModel>();
		ScanDataList=new ArrayList<ScanDataModel>();
		// The adapter wraps the same recertifylist instance, so rows added later by
		// AddDataTorecertify appear once the adapter is attached, without rebuilding it.
		myadapter=new MyAdapter(recertifylist);

		pref = PreferenceManager.getDefaultSharedPreferences(this);
		editor = pref.edit();
	}

	private void onclickevents()
	{
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}
	
	/**
	 * Fetches and parses products off the UI thread, then filters and shows them on the UI thread
	 * after the dialog is dismissed.
	 */
	public class ProductListWebserivceCall extends AsyncTask<String, String, String> {
		ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(Customer_recertify_cal.this);
			dialog.setMessage("Loading");
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// The spinner cannot be cancelled, so it stays up until onPostExecute dismisses it.
			dialog.setCancelable(false);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {

			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				

				// The company id is the only POST parameter sent.
				nameValuePairs.add(new BasicNameValuePair("nCompanyId", "" +AppSettings.getCompanyId(Customer_recertify_cal.this)));
				

				result = HTTPUtils.doHTTPPostRequest(Constant.baseUrl + "/productlist.php",
						nameValuePairs);
				// Parsing happens here on the worker thread, so productslist is complete before
				// onPostExecute reads it; if the request throws, parse is skipped and productslist
				// stays empty.
				parse();
			} catch (Exception e) {
				e.printStackTrace();
			}

			Log.e("RESULT", ""+result); 
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Filtering and binding run only while the dialog is showing, which holds after a
			// normal run because it cannot be dismissed by the user.
			if (dialog.isShowing()) {
				dialog.dismiss();

				AddDataTorecertify();

				// With no matching dates the main layout is left unchanged and a "No record found"
				// message is shown.
				if (recertifylist.size()>0)
				{
					relMainLyout.setVisibility(View.VISIBLE);
					listViewRecertifyCal.setAdapter(myadapter);
				}
				else {
					showMessage(Customer_recertify_cal.this, "TalnoVia", "No record found");
				}
			}
		}
	}
	/**
	 * Fills productslist from the "Products" array, defaulting each optional string field to empty
	 * when its key is absent. status, msg, nQty and Scandata are read without a presence check, so
	 * a reply missing any of them throws, is caught below, and leaves only the products added
	 * before the failure.
	 */
	@SuppressLint("SimpleDateFormat") public void parse()
	{
		try {
			JSONObject mainObj=new JSONObject(result);
			status=mainObj.getString("status");
			msg=mainObj.getString("msg");
			
			JSONArray Products=mainObj.getJSONArray("Products");
			for (int i = 0; i < Products.length(); i++) {
				// A fresh list per product gives each model its own scan entries; afterwards the
				// static ScanDataList refers to the last product's list.
				ScanDataList=new ArrayList<ScanDataModel>();
				JSONObject innerobj=Products.getJSONObject(i);
				Product_Detail_Model model=new Product_Detail_Model();
				
				if (innerobj.has("sProductName")) {
					model.setsProductName(innerobj.getString("sProductName"));
				}
				else {
					model.setsProductName("");
				}

				if(innerobj.has("nOrderId"))
				{
					model.setnOrderId(innerobj.getString("nOrderId"));
				}
				else {
					model.setnOrderId("");
				}

				if(innerobj.has("sSerial"))
				{
					model.setsSerial(innerobj.getString("sSerial"));
				}
				else {
					model.setsSerial("");
				}

				if(innerobj.has("dRecertification"))
				{
					model.setdRecertification(innerobj.getString("dRecertification"));
				}
				else {
					model.setdRecertification("");
				}

				if(innerobj.has("sSignedBy"))
				{
					model.setsSignedBy(innerobj.getString("sSignedBy"));
				}
				else {
					model.setsSignedBy("");
				}
				
				if(innerobj.has("sSignature"))
				{
					model.setsSignature(innerobj.getString("sSignature"));
				}
				else {
					model.setsSignature("");
				}
				if(innerobj.has("hose"))
				{
					model.setHose(innerobj.getString("hose"));
				}
				else {
					model.setHose("");
				}
				if(innerobj.has("od55"))
				{
				model.setOd55(innerobj.getString("od55"));
				}
				else {
					model.setOd55("");
				}
				if(innerobj.has("Clamp"))
				{
				model.setClamp(innerobj.getString("Clamp"));
				}
				else {
					model.setClamp("");
				}
				if(innerobj.has("End conn"))
				{
				model.setEndconn(innerobj.getString("End conn"));
				}
				else {
					model.setEndconn("");
				}
                
				if(innerobj.has("sRecertificationReason"))
				{
				model.setsRecertificationReason(innerobj.getString("sRecertificationReason"));
				}
				else {
					model.setsRecertificationReason("");
				}
				
				if(innerobj.has("sRepairReason"))
				{
				model.setsRepairReason(innerobj.getString("sRepairReason"));
				}
				else {
					model.setsRepairReason("");
				}
				// nQty has no fallback: if a product lacks it, parsing stops at that product.
				model.setnQty(innerobj.getString("nQty"));
				
				
				
				JSONArray Scandata=innerobj.getJSONArray("Scandata");
				// Each Scandata object becomes one ScanDataModel, with sLat, SLong, sAddress and
				// sScanDate defaulting to empty.
				for (int j = 0; j < Scandata.length(); j++) {
					ScanDataModel ScandataModel=new ScanDataModel();
					JSONObject ProductLatLong=Scandata.getJSONObject(j);
					if(ProductLatLong.has("sLat"))
					{
						ScandataModel.setsLat(ProductLatLong.getString("sLat"));	
					}
					else {
						ScandataModel.setsLat("");	
					}
					if(ProductLatLong.has("SLong"))
					{
						ScandataModel.setSLong(ProductLatLong.getString("SLong"));	
					}
					else {
						ScandataModel.setSLong("");	
					}
					if(ProductLatLong.has("sAddress"))
					{
						ScandataModel.setsAddress(ProductLatLong.getString("sAddress"));	
					}
					else {
						ScandataModel.setsAddress("");	
					}
					if(ProductLatLong.has("sScanDate"))
					{
						ScandataModel.setsScanDate(ProductLatLong.getString("sScanDate"));	
					}
					else {
						ScandataModel.setsScanDate("");	
					}
					
					ScanDataList.add(ScandataModel);
					
				}
				model.setScanDataDetailList(ScanDataList);
				productslist.add(model);
				
			}

			Log.e("status", status);
			Log.e("msg", msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Copies each product whose dRecertification equals the intent date into recertifylist,
	 * keeping product order. If the intent carried no "Date" extra, the comparison throws on the
	 * first product, the exception is caught, and the list stays empty.
	 */
	@SuppressLint("SimpleDateFormat") public void AddDataTorecertify()
	{
		try {
			
				for (int i = 0; i < productslist.size(); i++) {
					
					// Prefixing "" turns a null recertification date into "null", so only an
					// intent date of "null" could match it.
					if(date.equalsIgnoreCase(""+productslist.get(i).getdRecertification()))
					{
						RecertificationModel recertifyModel=new RecertificationModel();
						recertifyModel.setdRecertification(""+productslist.get(i).getdRecertification());
						recertifyModel.setHose(""+productslist.get(i).getHose());
						// The most recent scan is taken to be the last Scandata entry. A matching
						// product with no scan entries gets an empty scan date.
						recertifyModel.setsScanDate(productslist.get(i).getScanDataDetailList().isEmpty() ? "" : ""+(productslist.get(i).getScanDataDetailList()).get(productslist.get(i).getScanDataDetailList().size()-1).getsScanDate());
						recertifyModel.setsSerial(""+productslist.get(i).getsSerial());
						recertifyModel.setsSignedBy(""+productslist.get(i).getsSignedBy());
						recertifylist.add(recertifyModel);
						Log.e("size", ""+recertifylist.size());
					}
				}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onBackPressed() {
		// finish after the default back handling lets the custom exit animation run for this
		// screen.
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.anim_hold_top,
				R.anim.anim_exit_in_left);
	}
	
	/**
	 * Rows are read from recertifylist while the count comes from tempList; both refer to the same
	 * list because the activity passes recertifylist in.
	 */
	public class MyAdapter extends BaseAdapter {
		 ArrayList<RecertificationModel> tempList;

		public MyAdapter(ArrayList<RecertificationModel> tempList) {
			this.tempList = tempList;
		}

		@Override
		public int getCount() {
			return tempList.size();
		}

		@Override
		public Object getItem(int position) {
			return tempList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so item ids cannot tell rows apart.
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater=getLayoutInflater();
			View row=convertView;
			if (row==null) {
				// A recycled row view is reused as is, and each field below is overwritten for the
				// new position.
				row=inflater.inflate(R.layout.tablerow, null);
			}
			
			TextView tvSrNo=(TextView)row.findViewById(R.id.textViewSrNo);
			// The serial number shown is one-based: position 0 displays "1".
			tvSrNo.setText(""+(position+1));
			
			TextView tvSerialNumber=(TextView)row.findViewById(R.id.textViewSerialNo);
			tvSerialNumber.setText(""+recertifylist.get(position).getsSerial());
			
			TextView tvHose=(TextView)row.findViewById(R.id.textViewHose);
			tvHose.setText(""+recertifylist.get(position).getHose());
			
			TextView tvSignedBy=(TextView)row.findViewById(R.id.textViewSignedBy);
			tvSignedBy.setText(""+recertifylist.get(position).getsSignedBy());
			
			TextView tvReCerifyDate=(TextView)row.findViewById(R.id.textViewReCertifydate);
			tvReCerifyDate.setText(""+recertifylist.get(position).getdRecertification());
			
			TextView tvOrderDate=(TextView)row.findViewById(R.id.textViewOrderDate);
			String scanDate=""+recertifylist.get(position).getsScanDate();
			// The scan date is parsed with targetFormat and reformatted with the same pattern;
			// parse(String) ignores text after the matched date, so a value like yyyy-MM-dd
			// followed by a time is shown as its date part only. If parsing fails, the unchanged
			// scan string, which may be empty, is shown instead.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy MM dd HH:mm:ss");
			SimpleDateFormat targetFormat = new SimpleDateFormat("yyyy-MM-dd");
			   try {
				    parsedScanDate = targetFormat.parse(""+recertifylist.get(position).getsScanDate());
				    scanDate = targetFormat.format(parsedScanDate);
			   } catch (ParseException e) {
				e.printStackTrace();
			}   
			tvOrderDate.setText(""+scanDate);
					
			row.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
				
							Intent i = new Intent(Customer_recertify_cal.this,Customer_ScanProductDetailsActivity.class);
							i.putExtra("Serial", ""+recertifylist.get(position).getsSerial());
							// The tapped position is saved under "position" with a synchronous
							// commit, so it is stored before the details screen starts; the serial
							// travels as the "Serial" extra.
							editor.putInt("position", position);
							editor.commit();
							i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(i);
				}
			});



			return row;
		}		
	}
	@Override
	protected void onResume() 
	{
		super.onResume();
	    // A new service intent is built on each resume so that onPause has one to stop.
	    permissionServiceIntent = new Intent(Customer_recertify_cal.this,PermissionService.class);
		intentFilter = new IntentFilter();
		intentFilter.addAction("ServiceCalling");
		// The receiver listens only for broadcasts with action "com.talnovia.activity" and is
		// unregistered in onPause, so broadcasts sent while paused are not seen.
		registerReceiver(broadcastReceiver, new IntentFilter("com.talnovia.activity"));
	}
	
    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(broadcastReceiver);
        // permissionServiceIntent is created in onResume, so it is always set by the time onPause runs.
        stopService(permissionServiceIntent);
    }
    
//  Receive permission broadcasts and handle a forced logout
    StringBuilder messagesNew = new StringBuilder();   
    private Intent permissionServiceIntent;
    IntentFilter intentFilter;
    /**
     * Guards the logout dialog so it is built at most once per activity instance, however many
     * broadcasts arrive.
     */
    private boolean loggedOutFlag = false;
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() 
    {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
            StringBuilder messages = new StringBuilder();
            // Joins the permission list with a trailing comma, e.g. entries A and B give "A,B,";
            // messagesNew is replaced only when the list is non-empty.
            for (int i = 0; i < PermissionType.permissionList.size(); i++) 
            {
                messages.append(PermissionType.permissionList.get(i)).append(",");
                messagesNew = messages;
            }
            
          // A logged-in status of "0" (any case) means the account is gone, which triggers the
          // non-cancelable dialog.
          if (Constant.statusLoggedIn.equalsIgnoreCase("0") && !loggedOutFlag) {
        	  loggedOutFlag = true;
              AlertDialog.Builder dialog = new AlertDialog.Builder(Customer_recertify_cal.this);
              dialog.setCancelable(false)
                      .setMessage("You will not be able to access the application since you are deleted by our administrator.")
                      .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() 
                      {
                      public void onClick(DialogInterface dialog, int which) 
                      {
                              dialog.dismiss();
                              // CLEAR_TOP together with finish sends the user to the login screen
                              // and closes this screen once the dialog is confirmed.
                              Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                              intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                              startActivity(intent);
                              overridePendingTransition(R.anim.anim_enter_from_left,
      							R.anim.anim_hold_bottom);
                              finish();
                      }
                      })
                      .setIcon(android.R.drawable.ic_dialog_alert).show();
              
			}
        }
    };

}
