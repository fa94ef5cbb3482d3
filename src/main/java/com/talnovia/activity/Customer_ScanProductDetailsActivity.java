/*
 * Loads and shows the details of one scanned product, then offers to record the phone's location
 * against it. onCreate reads the serial and user id and starts ProductHistoryWebserivceCall. On a
 * background thread that task runs ProducthistoryParams, which posts to newproducthistory.php and
 * fills mProductList, ScanDataList and ProductHistorylist. onPostExecute then inflates one
 * label/value row per mProductList entry. After that, a Yes answer chains GetLocation (reverse
 * geocoding into city/state/country), UpdateLocation (posting the coordinates) and a fresh history
 * load. A receiver registered in onResume and removed in onPause shows a blocking dialog when the
 * login status is "0".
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
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnovia.R;
import com.talnovia.common.AppSettings;
import com.talnovia.common.BaseActivity;
import com.talnovia.common.Constant;
import com.talnovia.common.GPSTracker;
import com.talnovia.common.HTTPUtils;
import com.talnovia.model.KeyValue;
import com.talnovia.model.Product_Detail_Model;
import com.talnovia.model.ScanDataModel;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Customer_ScanProductDetailsActivity extends BaseActivity {

	SharedPreferences pref;
	SharedPreferences.Editor editor;

	/**
	 * Static and replaced by a new list in each init. ProducthistoryParams adds at most one entry
	 * per product, built from that product's first Scandata element.
	 */
	public static ArrayList<ScanDataModel> ScanDataList;
	/**
	 * Display rows in screen order. ProducthistoryParams rebuilds it on the background thread, and
	 * onPostExecute reads it afterwards.
	 */
	ArrayList<KeyValue> mProductList = new ArrayList<KeyValue>();


	private TextView txtvwSerialNo, txtvwDate, txtvwShippingLocation,
			txtvwHose, txtvwClamp, txtvwOD, txtvwEndConn, txtvwQuantity,
			txtvwRemovedDate, productName, txtvwTimeProduct;
	private Button btnProductHistory, btnSendEmail, btnBack;
	private RelativeLayout mainLayout;
	private LinearLayout rowsLayout;

	private View removedDateView;
	private Intent permissionServiceIntent;

	/**
	 * city, state and country are written by GetLocation and sent by updateLocatoin. Until set
	 * they are null, and the + "" concatenation sends the text "null".
	 */
	private String Serial, status, msg, Searchresult, country, city, state,
			user_Id;
	/**
	 * Read once in init from GPSTracker and not refreshed before GetLocation or updateLocatoin use
	 * them.
	 */
	private Double longitude, latitude;

	IntentFilter intentFilter;
	Product_Detail_Model model;
	/**
	 * One model per product, with only the product name set. The product-history button reads
	 * element 0.
	 */
	public static ArrayList<Product_Detail_Model> ProductHistorylist;
	/**
	 * Stays true for the rest of this activity instance once Yes is chosen, so later reloads skip
	 * the location prompt.
	 */
	private boolean locationUpdateAccepted = false;
	private GPSTracker gpsTracker;
	private String currTime;

	private LinearLayout layoutRemovedLayout;

	private ArrayList<String> arrayListJsonKeys;
	private ArrayList<String> arrayListHiddenKeys;
	private ArrayList<String> arrayListDynamic;
	private ArrayList<String> arrayListTop;
	private ArrayList<String> arrayListBottom;

	private FileOutputStream fileOut;

	/**
	 * Static handoff to Cust_Cal_ProductHistory. The click handler assigns the ProductHistorylist
	 * reference itself, so both names point to the same list.
	 */
	public static ArrayList<Product_Detail_Model> product_detail_Array_list = new ArrayList<Product_Detail_Model>();

	/**
	 * Holds the last comma-joined permission string built by the broadcast receiver.
	 */
	StringBuilder messagesNew = new StringBuilder();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.serial_productdetail);

		final Calendar c = Calendar.getInstance();

		// Captured once per onCreate. It is the value shown for "Order Date :".
		SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss a");
		currTime = sdf.format(c.getTime());

		Serial = getIntent().getStringExtra("Serial");
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		editor = pref.edit();
		// Falls back to an empty string when no user id is stored, and that value is sent as
		// nCustomerId.
		user_Id = pref.getString("userId", "");
		// Must run before the task starts, because ProducthistoryParams clears lists that init
		// creates.
		init();

		// When offline no request is made, and mainLayout stays in its layout-defined visibility
		// because only onPostExecute sets it to visible.
		if (isOnline()) {
			new ProductHistoryWebserivceCall().execute();
		} else {
			showMessageWithoutBack(this, "TalnoVia",
					"Please check the network connectivity!!");
		}


		// Listeners are attached after the task is launched. This is fine because the task's
		// results arrive later, on the UI thread.
		onclickevents();
	}

	private void init() {

		gpsTracker = new GPSTracker(Customer_ScanProductDetailsActivity.this);

		latitude = gpsTracker.getLatitude();
		longitude = gpsTracker.getLongitude();

		mainLayout = (RelativeLayout) findViewById(R.id.linearMain);
		rowsLayout = (LinearLayout) findViewById(R.id.linearMain2);

		btnProductHistory = (Button) findViewById(R.id.custProductDetail_btnProductHistory);
		btnSendEmail = (Button) findViewById(R.id.custProductDetail_btnSendEmail);
		btnBack = (Button) findViewById(R.id.buttonBack);

		removedDateView = findViewById(R.id.removedDateView);

		// Each onCreate replaces the static lists. A screen still holding the old list object
		// keeps its old contents.
		ScanDataList = new ArrayList<ScanDataModel>();
		arrayListJsonKeys = new ArrayList<String>();
		arrayListHiddenKeys = new ArrayList<String>();
		arrayListDynamic = new ArrayList<String>();
		arrayListTop = new ArrayList<String>();
		arrayListBottom = new ArrayList<String>();

		ProductHistorylist = new ArrayList<Product_Detail_Model>();
	}

	private void onclickevents() {

		btnSendEmail.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// This screen uses the lowercase extra key "serial", while the history screen gets
				// "Serial".
				Intent intent = new Intent(Customer_ScanProductDetailsActivity.this, ViewTestCertificates.class);
				intent.putExtra("serial", Serial);
				startActivity(intent);
			}
		});

		btnProductHistory.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(),
						Cust_Cal_ProductHistory.class);
				i.putExtra("Serial", Serial + "");
				// Reads the first product's name, so this click assumes the history load found at
				// least one product.
				i.putExtra("Name", ProductHistorylist.get(0).getsProductName()
						+ "");
				product_detail_Array_list = ProductHistorylist;
				Log.e("Product List Size>>>",
						product_detail_Array_list.size() + "");

				// CLEAR_TOP brings an existing Cust_Cal_ProductHistory to the front instead of
				// stacking another copy.
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			}
		});

		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.anim_hold_top,
						R.anim.anim_exit_in_left);
			}
		});

	}

	/**
	 * Runs on the task's background thread. It resets every result list, posts the serial,
	 * customer id and company id, and turns each product into key/value rows. The JSON is parsed
	 * inside the inner try, so a failure stops parsing and keeps the rows already added.
	 */
	public void ProducthistoryParams() {
		mProductList.clear();
		ScanDataList.clear();
		mProductList = new ArrayList<KeyValue>();
		arrayListTop.clear();
		arrayListJsonKeys.clear();
		arrayListDynamic.clear();
		arrayListHiddenKeys.clear();
		ProductHistorylist.clear();

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

		try {
			nameValuePairs.add(new BasicNameValuePair("sSerial", Serial + ""));
			nameValuePairs.add(new BasicNameValuePair("nCustomerId", user_Id
					+ ""));
			nameValuePairs.add(new BasicNameValuePair("nCompanyId",
					AppSettings.getCompanyId(Customer_ScanProductDetailsActivity.this)
							+ ""));

			Searchresult = HTTPUtils.doHTTPPostRequest(Constant.baseUrl
					+ "/newproducthistory.php", nameValuePairs);

			try {
				JSONObject mainObj = new JSONObject(Searchresult);
				// getString throws if "status" is absent. The inner catch then leaves the lists
				// empty, and onPostExecute reports "No record found".
				status = mainObj.getString("status");

				if (status == "0") {

					showMessage(
							Customer_ScanProductDetailsActivity.this,
							"TalnoVia",
							"No record found");

				} else {

					msg = mainObj.getString("msg");

					JSONArray Products = mainObj.getJSONArray("Products");

					// Each product appends its rows to the same mProductList, so several products
					// appear one after another in a single list.
					for (int i = 0; i < Products.length(); i++) {

						JSONObject innerobj = Products.getJSONObject(i);
						Product_Detail_Model model = new Product_Detail_Model();
						model.setsProductName(innerobj.optString("sProductName"));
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

						// keys that are never listed as dynamic fields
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

						// Sorting makes the dynamic rows follow String order, where uppercase
						// comes first. For example, keys "sColor" and "Length" come out as
						// "Length", "sColor".
						Collections.sort(arrayListJsonKeys);
						Collections.sort(arrayListHiddenKeys);

						// start rearrange dynamic keys

						arrayListTop.add("sSerial");
						arrayListTop.add("sCategoryName");
						arrayListTop.add("Order Date :");

						// A key counts as dynamic when no hidden key equals it. Each mismatch sets
						// the flag, and a match sets it false and breaks. "sCategoryName" is not
						// hidden, so it shows both as "Category :" and as the dynamic row
						// "sCategoryName :".
						for (int j = 0; j < arrayListJsonKeys.size(); j++) {

							boolean isDynamicKey = false;

							for (int j2 = 0; j2 < arrayListHiddenKeys.size(); j2++) {
								if (arrayListHiddenKeys.get(j2).toString()
										.equals(arrayListJsonKeys.get(j))) {
									isDynamicKey = false;
									break;
								} else {
									isDynamicKey = true;
								}
							}
							if (isDynamicKey == true) {
								// Empty keys are never shown.
								if (!arrayListJsonKeys.get(j).toString()
										.equals("")) {
									arrayListDynamic.add(arrayListJsonKeys
											.get(j).toString());
								}
							}

						}

						// getString throws when sSerial or sCategoryName is missing. Parsing then
						// stops, and only the rows added so far are displayed.
						for (int j = 0; j < arrayListTop.size(); j++) {
							KeyValue kv = new KeyValue();

							if (arrayListTop.get(j).toString()
									.equals("sSerial")) {
								kv.setmKey("Serial Number :");
								kv.setmValue(innerobj.getString("sSerial"));
							}

							if (arrayListTop.get(j).toString()
									.equals("sCategoryName")) {
								kv.setmKey("Category :");
								kv.setmValue(innerobj.getString("sCategoryName"));
							}
							if (arrayListTop.get(j).toString()
									.equals("Order Date :")) {
								kv.setmKey("Order Date :");
								// The order date shows currTime, captured in onCreate, not a value
								// from the response.
								kv.setmValue(currTime);
							}

							mProductList.add(kv);
						}

						for (int j = 0; j < arrayListDynamic.size(); j++) {
							KeyValue kv = new KeyValue();

							kv.setmKey(arrayListDynamic.get(j) + " :");
							// getString returns numbers and booleans as text, so every non-hidden
							// field prints as a string.
							kv.setmValue(innerobj.getString(arrayListDynamic
									.get(j)));
							mProductList.add(kv);
						}

						// Only the element at index 0 is read. The loop visits later entries but
						// does nothing with them.
						if (innerobj.has("Scandata")) {

							JSONArray Scandata = innerobj
									.getJSONArray("Scandata");

							for (int j = 0; j < Scandata.length(); j++) {

								if (j == 0) {
									JSONObject ProductLatLong = Scandata
											.getJSONObject(j);
									ScanDataModel ScandataModel = new ScanDataModel();

									// Missing fields default to "" in the model. Note the key
									// checks use "sLat" and "SLong" exactly as written.
									if (ProductLatLong.has("sLat")) {

										ScandataModel
												.setsLat(ProductLatLong
														.getString("sLat"));

									} else {
										ScandataModel.setsLat("");
									}
									if (ProductLatLong.has("SLong")) {

										ScandataModel
												.setSLong(ProductLatLong
														.getString("SLong"));

									} else {
										ScandataModel.setSLong("");
									}
									// An address or scan date also becomes a visible row only when
									// that key is present.
									if (ProductLatLong.has("sAddress")) {

										ScandataModel
												.setsAddress(ProductLatLong
														.getString("sAddress"));

										KeyValue kv = new KeyValue();
										kv.setmKey("Last Scan Location :");
										kv.setmValue(ProductLatLong
												.getString("sAddress"));
										mProductList.add(kv);

									} else {
										ScandataModel.setsAddress("");
									}
									if (ProductLatLong.has("sScanDate")) {

										ScandataModel
												.setsScanDate(ProductLatLong
														.getString("sScanDate"));

										KeyValue kv = new KeyValue();
										kv.setmKey("Date & Time :");
										kv.setmValue(ProductLatLong
												.getString("sScanDate"));
										mProductList.add(kv);

									} else {
										ScandataModel.setsScanDate("");
									}

									ScanDataList.add(ScandataModel);

								}

							}
						}
						ProductHistorylist.add(model);

						// A remove date is shown only when its text does not contain the substring
						// "0000". onPostExecute then colours the row red by its label.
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

	public void ProductHistoryParse() {

	}

	/**
	 * Runs on the UpdateLocation background thread. It sends the serial, the init-time
	 * coordinates, the geocoded place names, IsUpdateLocation=1 and the company id. The response
	 * is stored in Searchresult and not read here.
	 */
	public void updateLocatoin() {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

		try {
			nameValuePairs.add(new BasicNameValuePair("sSerial", Serial + ""));
			nameValuePairs
					.add(new BasicNameValuePair("sLat", latitude + ""));
			nameValuePairs.add(new BasicNameValuePair("sLong", longitude + ""));
			nameValuePairs.add(new BasicNameValuePair("sCity", city + ""));
			nameValuePairs.add(new BasicNameValuePair("sState", state + ""));
			nameValuePairs.add(new BasicNameValuePair("sCountry", country + ""));

			nameValuePairs.add(new BasicNameValuePair("IsUpdateLocation", "1"));

			nameValuePairs.add(new BasicNameValuePair("nCompanyId", AppSettings
					.getCompanyId(Customer_ScanProductDetailsActivity.this)
					+ ""));

			Searchresult = HTTPUtils.doHTTPPostRequest(Constant.baseUrl
					+ "/updateaddress.php", nameValuePairs);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed already finishes the activity. The finish call that follows just
		// lets the custom exit animation be applied.
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.anim_hold_top,
				R.anim.anim_exit_in_left);
	}

	/**
	 * Loads product history under a modal spinner, renders the rows, and on first display asks
	 * whether to update the product's location.
	 */
	public class ProductHistoryWebserivceCall extends
			AsyncTask<String, String, String> {
		ProgressDialog dialog;

		@Override
		protected void onPreExecute() {

			dialog = new ProgressDialog(
					Customer_ScanProductDetailsActivity.this);
			dialog.setMessage("Loading");
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// Not cancelable, so the user cannot touch the screen while the lists are being
			// rebuilt.
			dialog.setCancelable(false);
			dialog.show();
			super.onPreExecute();

		}

		@Override
		protected String doInBackground(String... arg0) {

			// AsyncTask makes field writes done here visible to onPostExecute, which reads
			// mProductList and ProductHistorylist.
			ProducthistoryParams();
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// All rendering and the location prompt run only inside this check.
			if (dialog.isShowing()) {
				dialog.dismiss();

				// Clears earlier rows so a reload after UpdateLocation does not duplicate them.
				rowsLayout.removeAllViews();

				View now;
				now = new View(Customer_ScanProductDetailsActivity.this);

				for (int i = 0; i < mProductList.size(); i++) {
					View child = getLayoutInflater().inflate(
							R.layout.roworderlist, null);
					TextView name = (TextView) child
							.findViewById(R.id.emporderdetail_txtvwName);
					TextView value = (TextView) child
							.findViewById(R.id.emporderdetail_txtvwValue);

					// A thin separator drawn with the dot_line background follows every row.
					View v = new View(Customer_ScanProductDetailsActivity.this);

					name.setGravity(Gravity.TOP | Gravity.LEFT);

					name.setText(mProductList.get(i).getmKey() + "");
					value.setText(mProductList.get(i).getmValue() + "");

					// Matched by label text. Renaming the "Removed Date :" label in
					// ProducthistoryParams requires the same change here.
					if (mProductList.get(i).getmKey()
							.equalsIgnoreCase("Removed Date :")) {
						name.setTextColor(Color.RED);
						value.setTextColor(Color.RED);
					}

					rowsLayout.addView(child);

					v.setBackgroundResource(R.drawable.dot_line);
					rowsLayout.addView(v);

				}

				// An empty list means no product was parsed, whether the server returned none or
				// parsing failed early.
				if (ProductHistorylist.size() <= 0) {
					showMessage(
							Customer_ScanProductDetailsActivity.this,
							"TalnoVia",
							"No record found");

				} else {

					mainLayout.setVisibility(View.VISIBLE);
				}

				// locationUpdateAccepted turns true only on Yes. The Yes chain runs GetLocation, then
				// UpdateLocation, then this task again, so the prompt is not repeated after that
				// reload. No leaves the flag false.
				if (locationUpdateAccepted == false) {

					new AlertDialog.Builder(
							Customer_ScanProductDetailsActivity.this)
							.setCancelable(false)
							.setTitle("Attention !")
							.setMessage(
									"Do you want to update the location of this product to your current location ?")
							.setPositiveButton(R.string.yes,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											// Set before starting the chain so the reload that
											// UpdateLocation triggers does not prompt again.
											locationUpdateAccepted = true;
											dialog.dismiss();

											if (isOnline()) {
												new GetLocation()
														.execute();
											} else {
												showMessageWithoutBack(
														Customer_ScanProductDetailsActivity.this,
														"TalnoVia",
														"Please check the network connectivity!!");
											}
										}

									})
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setNegativeButton(R.string.no,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											// Declining only closes the dialog. The flag stays
											// false, so a later run of this task would ask again.
											dialog.dismiss();
										}
									}).show();

				}
			}

		}
	}

	/**
	 * Posts the current location for this serial, then reloads the history so the new last scan
	 * location can appear.
	 */
	public class UpdateLocation extends AsyncTask<String, String, String> {
		ProgressDialog dialog;

		@Override
		protected void onPreExecute() {

			dialog = new ProgressDialog(
					Customer_ScanProductDetailsActivity.this);
			dialog.setMessage("Loading");
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setCancelable(false);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			updateLocatoin();
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (dialog.isShowing()) {
				dialog.dismiss();
			}

			// Reloading here rebuilds every row. No prompt follows because locationUpdateAccepted
			// is already true.
			if (isOnline()) {
				new ProductHistoryWebserivceCall().execute();
			} else {
				showMessageWithoutBack(
						Customer_ScanProductDetailsActivity.this,
						"TalnoVia",
						"Please check the network connectivity!!");
			}
		}
	}

	/**
	 * Reverse-geocodes the init-time coordinates into city, state and country, then always hands
	 * off to UpdateLocation.
	 */
	public class GetLocation extends AsyncTask<Void, Void, Void> {

		String result, location_string;
		ProgressDialog pd;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new ProgressDialog(Customer_ScanProductDetailsActivity.this);
			pd.setCancelable(false);
			pd.setMessage("Loading.....");
			pd.show();
		}

		@Override
		protected Void doInBackground(Void... params) {

			HttpGet httpGet = new HttpGet(
					Constant.geocodeUrl + "?latlng="
							+ latitude + "," + longitude + "&sensor=false");
			HttpClient htpclient = new DefaultHttpClient();
			StringBuilder stringBuilder = new StringBuilder();

			Log.i("httpget", httpGet.toString());

			try {

				// Reads the whole body one byte at a time into the builder, casting each byte to a
				// char.
				HttpResponse response = htpclient.execute(httpGet);
				HttpEntity entity = response.getEntity();
				InputStream stream = entity.getContent();
				int b;
				while ((b = stream.read()) != -1) {
					stringBuilder.append((char) b);
				}
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
			}

			// After a network failure the builder is empty, so parsing throws JSONException. The
			// catch below then leaves city, state and country at their earlier values.
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject = new JSONObject(stringBuilder.toString());

				if (jsonObject != null) {
					Log.e("Response>>>>>>>>>>", jsonObject.toString() + "");

					// Takes the fourth result, index 3, and treats its last three components as
					// city, state and country. With six components that means indices 3, 4 and 5.
					// Fewer than four results throws and is caught.
					JSONArray addressComp = jsonObject.getJSONArray("results")
							.getJSONObject(3)
							.getJSONArray("address_components");
					city = addressComp.getJSONObject(addressComp.length() - 3)
							.getString("long_name");
					state = addressComp.getJSONObject(addressComp.length() - 2)
							.getString("long_name");
					country = addressComp
							.getJSONObject(addressComp.length() - 1)
							.getString("long_name");

				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			// UpdateLocation runs even when geocoding failed, sending whatever place names are
			// currently set.
			if (pd.isShowing()) {
				pd.dismiss();
			}

			if (isOnline()) {
				new UpdateLocation().execute();
			} else {
				showMessageWithoutBack(
						Customer_ScanProductDetailsActivity.this,
						"TalnoVia",
						"Please check the network connectivity!!");
			}
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Created here so onPause, which always follows onResume, has an intent to pass to
		// stopService.
		permissionServiceIntent = new Intent(this, PermissionService.class);
		intentFilter = new IntentFilter("ServiceCalling");
		// The receiver listens for the "com.talnovia.activity" action and must stay paired with
		// the unregister call in onPause.
		registerReceiver(broadcastReceiver,
				new IntentFilter("com.talnovia.activity"));

	}

	@Override
	public void onPause() {
		super.onPause();
		// Unregistering here balances the registration in onResume, so the receiver is active only
		// while the screen is in the foreground.
		unregisterReceiver(broadcastReceiver);
		stopService(permissionServiceIntent);
	}

	/**
	 * Ensures the removal dialog is built at most once per activity instance, even if more
	 * broadcasts arrive.
	 */
	private boolean loggedOutFlag = false;

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Joins PermissionType.permissionList with a comma after each entry, so entries A and
			// B give "A,B,". With an empty list, messagesNew keeps its previous value.
			StringBuilder messages = new StringBuilder();
			for (int i = 0; i < PermissionType.permissionList.size(); i++) {
				messages.append(PermissionType.permissionList.get(i));
				messages.append(",");
				messagesNew = messages;
			}

			// The dialog appears only when Constant.statusLoggedIn equals "0", ignoring case.
			if (Constant.statusLoggedIn.equalsIgnoreCase("0")) {

				if (!loggedOutFlag) {
					loggedOutFlag = true;
					new AlertDialog.Builder(
							Customer_ScanProductDetailsActivity.this)
							.setCancelable(false)
							.setMessage(
									"You will not be able to access the application since you are deleted by our administrator.")
							.setPositiveButton(R.string.yes,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											dialog.dismiss();
											Intent intent = new Intent(
													getApplicationContext(),
													LoginActivity.class);

											// CLEAR_TOP removes activities above an existing
											// LoginActivity, and finish closes this screen too.
											intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
											startActivity(intent);
											overridePendingTransition(
													R.anim.anim_enter_from_left,
													R.anim.anim_hold_bottom);
											finish();

										}
									})
							.setIcon(android.R.drawable.ic_dialog_alert).show();
				}

			}
		}
	};

}
