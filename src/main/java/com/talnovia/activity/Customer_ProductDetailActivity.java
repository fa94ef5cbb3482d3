/*
 * Shows the details of one product picked from Customer_Product_List. onCreate reads the list
 * position and serial from the intent and records the time the screen opened, then init sets the
 * title and starts ProductHistoryWebserivceCall. That task runs ProducthistoryParams off the UI
 * thread, which posts to newproducthistory.php and turns each product in the JSON reply into
 * KeyValue label/value pairs in mProductList. onPostExecute then adds one row and one dotted
 * divider per pair to rowsLayout. While the screen is resumed, a broadcast receiver blocks the
 * screen with a dialog and sends the user to login when Constant.statusLoggedIn is "0".
 */
package com.talnovia.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnovia.R;
import com.talnovia.common.AppSettings;
import com.talnovia.common.BaseActivity;
import com.talnovia.common.Constant;
import com.talnovia.common.HTTPUtils;
import com.talnovia.model.KeyValue;
import com.talnovia.model.Product_Detail_Model;
import com.talnovia.model.ScanDataModel;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Silences warnings for the deprecated APIs used here, such as ProgressDialog, AsyncTask and the
 * Apache name/value pair classes.
 */
@SuppressWarnings("deprecation")
public class Customer_ProductDetailActivity extends BaseActivity

{

	private TextView txtvProductName, txtvwProductNote, txtvwSerialNo,
			txtvwDate, pdfTextview, custProductDetail_orderdate;
	private Button btnProductHistory, btnSendEmail, btnBack;
	/**
	 * These four are static, so every instance of this activity shares them; they hold the raw
	 * reply and status of the most recent request.
	 */
	private static String Searchresult = "";
	private static String status = "";
	private static String msg = "";
	private static String Serial = "";
	private Intent permissionServiceIntent;
	/**
	 * Replaced with a new empty list each time init runs; it gets at most one entry per product,
	 * taken from that product's first Scandata element.
	 */
	public  static  ArrayList<ScanDataModel> ScanDataList;
	private SimpleDateFormat sdfDate;
	private RelativeLayout mainLayout;
	private FileOutputStream fileOut;
	private Bitmap bitm;
	private int position;
	private String categoryName;
	/**
	 * Scratch lists that ProducthistoryParams clears and refills for each product in the reply.
	 */
	private ArrayList<String> arrayListTop, arrayListBottom, arrayListDynamic,
			arrayListJsonKeys, arrayListHiddenKeys;
	public static String serialNoMain;
	/**
	 * Replaced by the broadcast receiver with its comma-joined permission list.
	 */
	StringBuilder messagesNew = new StringBuilder();
	/**
	 * Keeps the account-removed dialog to a single showing per activity instance, even if the
	 * broadcast arrives again.
	 */
	private boolean loggedOutFlag = false;
	private LinearLayout layoutRemovedLayout;
	LinearLayout container;
	ArrayList<String> keyName;
	String keyStr;
	ArrayList<String> valueName;
	String valueStr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.custproductdetail);
		
		Intent mIntent = getIntent();
		// Defaults to 0 when there is no "pos" extra; it indexes
		// Customer_Product_List.product_detail_Array_list_temp, so it must be a valid index there.
		position = mIntent.getIntExtra("pos", 0);
		// Null when the extra is missing; it is passed on to the history and certificate screens.
		serialNum = mIntent.getStringExtra("serialNum");
		Log.i("+++", "+++" + serialNum);
		Calendar c = Calendar.getInstance();
		// Month-day-year with 24-hour time. This one value, taken when the screen opens, fills
		// the Order Date row.
		SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
		currTime = sdf.format(c.getTime());
		// init must run before clickEvents, because clickEvents sets listeners on the buttons that
		// init looks up.
		init();
		clickEvents();

	}

	private ArrayList<ScanDataModel> productsDetailList;
	private LinearLayout rowsLayout;

	public void init() {
		// Static list, recreated here and cleared again in onPreExecute before the request starts.
		ProductHistorylist = new ArrayList<Product_Detail_Model>();
		ScanDataList=new ArrayList<ScanDataModel>();
		arrayListHiddenKeys = new ArrayList<String>();

		arrayListDynamic = new ArrayList<String>();

		arrayListJsonKeys = new ArrayList<String>();

		arrayListTop = new ArrayList<String>();

		arrayListBottom = new ArrayList<String>();
		mainLayout = (RelativeLayout) findViewById(R.id.linearMain);
		rowsLayout = (LinearLayout) findViewById(R.id.linearMain2);
		// The request runs off the UI thread. Its rows are added in onPostExecute, which runs on
		// the main thread after onCreate returns, so rowsLayout is already set by then.
		if(isOnline()){
			new ProductHistoryWebserivceCall().execute();
		}
		else{
			// When offline no request is made and no detail rows appear, but the title and buttons
			// below are still set up.
			showMessage(Customer_ProductDetailActivity.this, "TalnoVia", "Please check the network connectivity!!");

		}

		productsDetailList = new ArrayList<ScanDataModel>();

		txtvProductName = (TextView) findViewById(R.id.custProductDetail_txtvProductTitle);

		// The title is left empty when the stored name is null or empty; get(position) throws if
		// position is outside the list.
		if (Customer_Product_List.product_detail_Array_list_temp
						.get(position).getsProductName() == null
				|| Customer_Product_List.product_detail_Array_list_temp.get(position)
				.getsProductName()
				.equalsIgnoreCase("")) {
			txtvProductName.setText("");
		} else {
			txtvProductName.setText(""
					+ Customer_Product_List.product_detail_Array_list_temp
							.get(position).getsProductName());
		}

		btnProductHistory = (Button) findViewById(R.id.custProductDetail_btnProductHistory);
		btnSendEmail = (Button) findViewById(R.id.custProductDetail_btnSendEmail);
		btnBack = (Button) findViewById(R.id.buttonBack);

		txtvwDate = (TextView) findViewById(R.id.custProductDetail_txtvwDate);
		txtvwSerialNo = (TextView) findViewById(R.id.custProductDetail_txtvwSerialNo);

	}

	/**
	 * Filled on the background thread and read in onPostExecute once doInBackground has returned.
	 * For each product the order is: three top rows, the dynamic rows, any scan rows, then an
	 * optional removed-date row.
	 */
	ArrayList<KeyValue> mProductList = new ArrayList<KeyValue>();

	public void clickEvents() {
		btnProductHistory.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(),
						Customer_Product_History.class);
				// Joining with "" makes the extra always a String, which is the text "null" when
				// no serial was given.
				i.putExtra("Serial", "" + serialNum);
				i.putExtra("pos", position);
				// If a Customer_Product_History screen is already in the task, the screens above
				// it are cleared and it is brought forward instead of stacking a new one.
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);

			}
		});

		btnSendEmail.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Customer_ProductDetailActivity.this,
						ViewTestCertificates.class);
				intent.putExtra("serial", serialNum);
				startActivity(intent);
			}
		});

		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		// Sets this screen's exit animation; it takes effect because it is called right after
		// finish.
		overridePendingTransition(R.anim.anim_hold_top, R.anim.anim_exit_in_left);
	}

	IntentFilter intentFilter;
	private String result = "";
	private String URL = "";
	private File file1 = null;
	private String currTime = "";
	private String serialNum = "";

	@Override
	protected void onResume() {
		super.onResume();
		// Built here so onPause has an intent to stop PermissionService with.
		permissionServiceIntent = new Intent(this, PermissionService.class);
		intentFilter = new IntentFilter("ServiceCalling");
		// Listens for the action "com.talnovia.activity" only while resumed. It pairs with the
		// unregister in onPause, so each resume/pause cycle registers exactly once.
		registerReceiver(broadcastReceiver, new IntentFilter(
				"com.talnovia.activity"));
	}

	@Override
	public void onPause() {
		super.onPause();
		// Must match the registration in onResume; unregistering a receiver that is not registered
		// throws IllegalArgumentException.
		unregisterReceiver(broadcastReceiver);
		stopService(permissionServiceIntent);
	}

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Joins PermissionType.permissionList with trailing commas, e.g. ["A","B"] gives
			// "A,B,"; messagesNew changes only when that list is not empty.
			StringBuilder messages = new StringBuilder();
			for (int i = 0; i < PermissionType.permissionList.size(); i++) {
				messages.append(PermissionType.permissionList.get(i));
				messages.append(",");
				messagesNew = messages;
			}
			// The dialog cannot be cancelled, so its one button is the only way on; it opens
			// LoginActivity with CLEAR_TOP and finishes this screen.
			if (Constant.statusLoggedIn.equalsIgnoreCase("0")) {

				if (!loggedOutFlag) {
					loggedOutFlag = true;
					new AlertDialog.Builder(Customer_ProductDetailActivity.this)
							.setCancelable(false)
							.setMessage(
									"You will not be able to access the application since you are deleted by our administrator.")
							.setPositiveButton(android.R.string.yes,
									new DialogInterface.OnClickListener() {

										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
											Intent intent = new Intent(
													getApplicationContext(),
													LoginActivity.class);
											intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
											startActivity(intent);
											overridePendingTransition(
													R.anim.anim_enter_from_left,
													R.anim.anim_hold_bottom);
											finish();
										}
									}).setIcon(android.R.drawable.ic_dialog_alert).show();
				}
			}

		}
	};

	/**
	 * Runs on the AsyncTask thread. It posts sSerial from Customer_Product_List.serialNo and
	 * nCompanyId, then parses the reply. Any exception is printed and swallowed, so mProductList
	 * keeps whatever rows were added before the failure.
	 */
	public void ProducthistoryParams() {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		try {
			nameValuePairs.add(new BasicNameValuePair("sSerial", ""
					+ Customer_Product_List.serialNo));
			nameValuePairs.add(new BasicNameValuePair("nCompanyId", ""
					+ AppSettings.getCompanyId(this)));
			Searchresult = HTTPUtils.doHTTPPostRequest(Constant.baseUrl
					+ "/newproducthistory.php", nameValuePairs);

			Log.i("", "++++" + Searchresult);
			Product_Detail_Model model;
			model = new Product_Detail_Model();

			try {

				JSONObject mainObj = new JSONObject(Searchresult);
				status = mainObj.getString("status");
				// A status of "0" adds nothing. Otherwise a missing "msg" or "Products" key makes
				// the get call throw, which ends all parsing.
				if ("0".equals(status)) {
					showMessage(Customer_ProductDetailActivity.this,"TalnoVia","No record found");
				} else {
					
					msg = mainObj.getString("msg");
				
					JSONArray Products = mainObj.getJSONArray("Products");
					for (int i = 0; i < Products.length(); i++) {
						
						JSONObject innerobj = Products.getJSONObject(i);
						// The keys and top rows are worked out for each product alone.
						arrayListJsonKeys.clear();
						arrayListHiddenKeys.clear();
						arrayListDynamic.clear();
						arrayListTop.clear();
						Iterator<String> iterator = innerobj.keys();
						while (iterator.hasNext()) {
							String key = iterator.next();
							arrayListJsonKeys.add(key);
						}

						// Keys that are not shown among the dynamic fields
						arrayListHiddenKeys.add("sRecertificationReason");
						arrayListHiddenKeys.add("sRepairReason");
						arrayListHiddenKeys.add("dRepairdate");
						arrayListHiddenKeys.add("nOrderId");
						arrayListHiddenKeys.add("sSerial");
						arrayListHiddenKeys.add("sProductName");
						arrayListHiddenKeys.add("sBatchId");
						arrayListHiddenKeys.add("IsRemove");
						arrayListHiddenKeys.add("RemoveDate");
						arrayListHiddenKeys.add("RemoveReason");
						arrayListHiddenKeys.add("nQty");
						arrayListHiddenKeys.add("dRecertification");
						arrayListHiddenKeys.add("sSignature");
						arrayListHiddenKeys.add("ParentField");
						arrayListHiddenKeys.add("childField");
						arrayListHiddenKeys.add("Scandata");
						arrayListHiddenKeys.add("thumb_sSignature");

						// Sorting gives the dynamic rows an alphabetical order, since JSONObject
						// does not guarantee key order.
						Collections.sort(arrayListJsonKeys);
						Collections.sort(arrayListHiddenKeys);

						// The top rows always come first, in this fixed order: serial, category,
						// order date.
						arrayListTop.add("sSerial");
						arrayListTop.add("sCategoryName");
						arrayListTop.add("Order Date :");

						// A key becomes a dynamic row only if it matches no entry in
						// arrayListHiddenKeys and is not empty.
						for (int j = 0; j < arrayListJsonKeys.size(); j++) {

							// The hidden list is never empty here, so the inner loop always sets
							// check, and check ends true only when no hidden key matches. For
							// example, "sSerial" matches and gives false, while "Weight" matches
							// nothing and gives true.
							boolean check = false;
							for (int l = 0; l < arrayListHiddenKeys.size(); l++) {
								if (arrayListHiddenKeys.get(l).toString()
										.equals(arrayListJsonKeys.get(j))) {
									check = false;
									break;
								} else
									check = true;
							}
							if (check) {
								if (!arrayListJsonKeys.get(j).toString()
										.equals("")) {
									arrayListDynamic.add(arrayListJsonKeys.get(
											j).toString());
								}
							}

						}
						for (int k = 0; k < arrayListTop.size(); k++) {
							KeyValue kv = new KeyValue();
							if (arrayListTop.get(k).toString()
									.equals("sSerial")) {
								kv.setmKey("Serial Number :");
								// getString throws JSONException if the product lacks sSerial or
								// sCategoryName, which stops the parsing of this product and all
								// later ones.
								kv.setmValue(innerobj.getString("sSerial"));
							}
							if (arrayListTop.get(k).toString()
									.equals("sCategoryName")) {
								kv.setmKey("Category :");
								kv.setmValue(innerobj
										.getString("sCategoryName"));
							}
							if (arrayListTop.get(k).toString()
									.equals("Order Date :")) {
								kv.setmKey("Order Date :");
								// The value is the time the screen opened, not a field from the
								// reply.
								kv.setmValue(currTime);
							}

							mProductList.add(kv);
						}

						for (int k = 0; k < arrayListDynamic.size(); k++) {
							KeyValue kv = new KeyValue();
							// The label is the raw JSON key plus " :", so a key "Weight" is shown
							// as "Weight :".
							kv.setmKey(arrayListDynamic.get(k) + " :");
							kv.setmValue(innerobj.getString(arrayListDynamic
									.get(k)));
							mProductList.add(kv);

						}
						// Only the element at index 0 is used, and later elements are skipped. The
						// latitude and longitude go only into ScanDataList, while the address and
						// scan date each become a row only when present.
						if (innerobj.has("Scandata")) {
							JSONArray Scandata = innerobj
									.getJSONArray("Scandata");
						
							for (int j = 0; j < Scandata.length(); j++) {
								if(j==0){
									JSONObject ProductLatLong = Scandata
											.getJSONObject(j);
									ScanDataModel ScandataModel = new ScanDataModel();
									
									if (ProductLatLong.has("sLat")) {

										ScandataModel.setsLat(ProductLatLong
												.getString("sLat"));

									} else {
										ScandataModel.setsLat("");
									}
									// The longitude is looked up under the key "SLong", with a
									// capital S.
									if (ProductLatLong.has("SLong")) {
										ScandataModel.setSLong(ProductLatLong
												.getString("SLong"));
									} else {
										ScandataModel.setSLong("");
									}
									if (ProductLatLong.has("sAddress")) {
										ScandataModel.setsAddress(ProductLatLong
												.getString("sAddress"));
										KeyValue kv = new KeyValue();

										kv.setmKey("Last Scan Location :");
										kv.setmValue(ProductLatLong.getString("sAddress"));
										mProductList.add(kv);

									} else {
										ScandataModel.setsAddress("");
									}
									if (ProductLatLong.has("sScanDate")) {
										ScandataModel.setsScanDate(ProductLatLong
												.getString("sScanDate"));
										KeyValue kv = new KeyValue();

										kv.setmKey("Date & Time :");
										kv.setmValue(ProductLatLong.getString("sScanDate"));
										mProductList.add(kv);

									} else {
										ScandataModel.setsScanDate("");
									}
									ScanDataList.add(ScandataModel);
								}

							}

						}
						
						ProductHistorylist.add(model);
						// The row is added only when RemoveDate exists and its text does not
						// contain "0000"; a zero-filled value is treated as no removal.
						if (innerobj.has("RemoveDate")) {

							if (!innerobj.getString("RemoveDate").contains(
									"0000")) {
								KeyValue kv = new KeyValue();
								kv.setmKey("Removed Date :");
								kv.setmValue(innerobj.getString("RemoveDate"));
								mProductList.add(kv);
							}
						}
					}
				}

				Log.e("status", status);
				Log.e("msg", msg);

			} catch (Exception e) {
				e.printStackTrace();
			}

		} catch (Exception e) {
			e.printStackTrace();

		}

	}

	public class ProductHistoryWebserivceCall extends
	AsyncTask<String, String, String> {
ProgressDialog dialog;
@Override
protected void onPreExecute() {
	// Runs on the UI thread before the background work starts.
	ProductHistorylist.clear();

	dialog = new ProgressDialog(Customer_ProductDetailActivity.this);
	dialog.setMessage("Loading");
	dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	// The dialog cannot be cancelled, so the screen stays blocked until onPostExecute dismisses
	// it.
	dialog.setCancelable(false);
	dialog.show();
	super.onPreExecute();
}

@Override
protected String doInBackground(String... params) {

	// Results reach onPostExecute through mProductList, not through the returned value, which is
	// always null.
	ProducthistoryParams();

	return null;
}

@Override
protected void onPostExecute(String result) {
	super.onPostExecute(result);

	if (dialog.isShowing()) {
		dialog.dismiss();
	}
	// An empty list adds no rows, for example after a failed request or a "0" status.
	if (mProductList.size() > 0) {

		View child;
		View v = new View(Customer_ProductDetailActivity.this);
		for (int i = 0; i < mProductList.size(); i++) {

			// Each row is inflated with a null parent, so it gets its layout params from rowsLayout when
			// added.
			child = getLayoutInflater().inflate(R.layout.roworderlist,
					null);

			TextView name = (TextView) child
					.findViewById(R.id.emporderdetail_txtvwName);

			TextView value = (TextView) child
					.findViewById(R.id.emporderdetail_txtvwValue);

			// A new divider is created for every row because a view can have only one parent;
			// adding the same view twice throws IllegalStateException.
			v = new View(Customer_ProductDetailActivity.this);
		
			name.setGravity(Gravity.TOP|Gravity.LEFT);
			// Joining with "" shows a null key or value as the text "null".
			name.setText(""+mProductList.get(i).getmKey());
			value.setText(""+mProductList.get(i).getmValue());
			rowsLayout.addView(child);

			v.setBackgroundResource(R.drawable.dot_line);
			rowsLayout.addView(v);

		}

	}

}
}

public void ProductHistoryParse() {
}

/**
 * Static and shared by every instance; it gets one Product_Detail_Model, made with the no-argument
 * constructor, for each parsed product.
 */
public static ArrayList<Product_Detail_Model> ProductHistorylist;

}
