/*
 * Fetches the company's product list from the server, shows each product's serial with the
 * addresses of its first and last scan, and opens a detail screen when a row is tapped. onCreate
 * wires the views and listeners, then ProductListWebserivceCall posts the company id, parse turns
 * the JSON reply into Product_Detail_Model objects with their ScanDataModel scans, and
 * onPostExecute sorts them by name and hands them to MyAdapter. The static productslistProductName
 * is the single list that the parser fills, the sort buttons reorder, and the adapter displays and
 * filters in place; the adapter keeps a separate full copy for refilling it. Search text and both
 * sort buttons go through MyAdapter.filter, because clearing the search box fires the text
 * watcher. A broadcast receiver, active only between onResume and onPause, shows a removal dialog
 * when the shared login status becomes "0".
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talnovia.R;
import com.talnovia.common.AppSettings;
import com.talnovia.common.BaseActivity;
import com.talnovia.common.Constant;
import com.talnovia.common.GPSTracker;
import com.talnovia.common.HTTPUtils;
import com.talnovia.model.Product_Detail_Model;
import com.talnovia.model.ScanDataModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class Customer_Product_List extends BaseActivity {
	private MyAdapter myadapter;
	private ListView listViewProductList;
	/**
	 * Reassigned to a new list for each product while parsing, so each product keeps its own scan
	 * list; after parsing, it refers to the last product's scans.
	 */
	public static ArrayList<ScanDataModel> ScanDataListProductName;
	private ProgressDialog prd;
	private String result, status, msg;
	private String sField = "ProductName";
	private ImageView imgSortByName, imgSortByLocation, imgMap;
	/**
	 * Created afresh in init, filled by parse, and given to MyAdapter as its working list, so
	 * sorting this list reorders the rows on screen.
	 */
	public static ArrayList<Product_Detail_Model> productslistProductName;
	public static ArrayList<String> mCities;
	public static boolean flag = false;
	/**
	 * Static, so the next sort direction survives this activity being finished and reopened for as
	 * long as the process lives.
	 */
	public static boolean productNameAZ = true;
	public static boolean locationAZ = true;
	private EditText customer_product_list_edt_search;
	private GPSTracker gpsTracker;
	private boolean productNameFlag = false;
	private boolean locationFlag = false;
	/**
	 * Set on a row tap to the adapter's current, possibly filtered list object itself, not to a
	 * copy.
	 */
	public static ArrayList<Product_Detail_Model> product_detail_Array_list_temp = new ArrayList<Product_Detail_Model>();
	/**
	 * Serial of the most recently tapped row.
	 */
	public static String serialNo = "";
	private Intent permissionServiceIntent;
	IntentFilter intentFilter;
	StringBuilder messagesNew = new StringBuilder();
	private Button btnBack;

	SharedPreferences pref;
	SharedPreferences.Editor editor;
	LinearLayout container;
	/**
	 * Keeps the removal dialog from being shown more than once by this instance, even if the
	 * receiver fires repeatedly.
	 */
	private boolean loggedOutFlag = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.customer_product_list);

		// init must run first: it creates productslistProductName, which the web call clears in
		// onPreExecute, and the views that clickEvent attaches listeners to.
		init();
		clickEvent();

		// The list is loaded once per creation. Without a connection nothing is requested, the
		// list stays empty and myadapter stays null.
		if (isOnline()) {
			new ProductListWebserivceCall().execute();
		} else {
			showMessage(Customer_Product_List.this, "TalnoVia",
					"Please check the network connectivity!!");
		}

	}

	public void init() {
		prd = new ProgressDialog(this);
		prd.setMessage("Loading...");
		prd.setCanceledOnTouchOutside(false);

		pref = PreferenceManager.getDefaultSharedPreferences(this);
		editor = pref.edit();

		imgMap = (ImageView) findViewById(R.id.ImageviewMap);
		btnBack = (Button) findViewById(R.id.buttonBack);
		listViewProductList = (ListView) findViewById(R.id.listViewProductlList);
		imgSortByName = (ImageView) findViewById(R.id.textViewProductNameList);
		imgSortByLocation = (ImageView) findViewById(R.id.textViewLocationList);
		customer_product_list_edt_search = (EditText) findViewById(R.id.edtTxtSearch);
		gpsTracker = new GPSTracker(Customer_Product_List.this);
		// Replaces any list left by an earlier instance, since the field is static.
		productslistProductName = new ArrayList<Product_Detail_Model>();

		gpsTracker.getLatitude();
		gpsTracker.getLongitude();

		productNameFlag = true;
	}

	public void clickEvent() {
		customer_product_list_edt_search.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable arg0) {
				String text = customer_product_list_edt_search.getText()
						.toString();
				try {
					// Before a successful load, myadapter is still null; the exception is caught
					// and printed here, so typing has no effect.
					myadapter.filter(text);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {

			}

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {

			}
		});

		imgSortByLocation.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// Clearing the search triggers afterTextChanged, which refills the shared list
					// from the adapter's full copy first. The sort therefore covers every product,
					// not only the previous search's matches.
					customer_product_list_edt_search.setText("");
					locationFlag = true;
					productNameFlag = false;
					imgSortByLocation
							.setBackgroundResource(R.drawable.locationselected);
					imgSortByName
							.setBackgroundResource(R.drawable.product);
					// Hides the keyboard, since the search box may still have focus.
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(customer_product_list_edt_search
							.getWindowToken(), 0);

					// The first tap sorts by city in ascending order, and each later tap sorts by
					// city again and reverses it, since clearing the search restored the load order.
					if (locationAZ) {
						Collections.sort(productslistProductName,
								new Comparator<Product_Detail_Model>() {
									public int compare(Product_Detail_Model one,
											Product_Detail_Model other) {
										return one.getsCity().compareTo(
												other.getsCity());
									}
								});
						locationAZ = false;
						myadapter.notifyDataSetChanged();
					} else {

						Collections.sort(productslistProductName,
								new Comparator<Product_Detail_Model>() {
									public int compare(Product_Detail_Model one,
											Product_Detail_Model other) {
										return one.getsCity().compareTo(
												other.getsCity());
									}
								});
						Collections.reverse(productslistProductName);
						locationAZ = true;
						myadapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		imgSortByName.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					imgSortByLocation
							.setBackgroundResource(R.drawable.location);
					imgSortByName
							.setBackgroundResource(R.drawable.productselected);

					customer_product_list_edt_search.setText("");
					listViewProductList.setVisibility(View.VISIBLE);

					locationFlag = false;
					productNameFlag = true;

					// The list already arrives sorted by name in ascending order from
					// onPostExecute. The first tap, with productNameAZ true, sorts ascending and
					// then reverses, giving Valve, Pump, Hose. The next tap sorts ascending again,
					// giving Hose, Pump, Valve.
					if (productNameAZ) {

						Collections.sort(productslistProductName,
								new Comparator<Product_Detail_Model>() {
									public int compare(Product_Detail_Model one,
											Product_Detail_Model other) {
										return one.getsProductName().compareTo(
												other.getsProductName());
									}
								});

						Collections.reverse(productslistProductName);
						productNameAZ = false;
						myadapter.notifyDataSetChanged();
					} else {

						Collections.sort(productslistProductName,
								new Comparator<Product_Detail_Model>() {
									public int compare(Product_Detail_Model one,
											Product_Detail_Model other) {
										return one.getsProductName().compareTo(
												other.getsProductName());
									}
								});
						productNameAZ = true;
						myadapter.notifyDataSetChanged();
					}

					myadapter.notifyDataSetChanged();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});

		imgMap.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent i = new Intent(Customer_Product_List.this,
						Customer_Map_View.class);

				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				startActivity(i);
			}
		});

		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	public class ProductListWebserivceCall extends
			AsyncTask<String, String, String> {
		ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			// Emptied on the UI thread before the request, so a failed request ends in the No
			// record found message rather than stale rows.
			productslistProductName.clear();
			dialog = new ProgressDialog(Customer_Product_List.this);
			dialog.setMessage("Loading");
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// The non-cancelable dialog blocks the screen until onPostExecute dismisses it.
			dialog.setCancelable(false);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {

			try {

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				// The company id is sent as a string form field named nCompanyId.
				nameValuePairs.add(new BasicNameValuePair("nCompanyId", ""
						+ AppSettings.getCompanyId(Customer_Product_List.this)));
				// Runs on the worker thread; parse fills the shared list here, and onPostExecute
				// reads that list only after doInBackground returns.
				result = HTTPUtils.doHTTPPostRequest(Constant.baseUrl
						+ "/productlist.php", nameValuePairs);
				parse();

			} catch (Exception e) {
				// Network and parsing failures are only printed; onPostExecute then decides from
				// the list size alone.
				e.printStackTrace();
			}
			// The return value is not used, because onPostExecute works from the shared list.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			// An empty list, whether from status "0", an empty Products array or an error, shows
			// No record found and sets no adapter.
			if (productslistProductName.size() > 0) {
				Collections.sort(productslistProductName,
						new Comparator<Product_Detail_Model>() {
							public int compare(Product_Detail_Model one,
											   Product_Detail_Model other) {
								return one.getsProductName().compareTo(
										other.getsProductName());
							}
						});
				// The new adapter takes a fresh full copy of the list in name order, and filter
				// later restores that order.
				myadapter = new MyAdapter(productslistProductName);
				listViewProductList.setAdapter(myadapter);
			} else {
				showMessage(Customer_Product_List.this, "TalnoVia",
						"No record found");
			}
		}
	}

	public void parse() {
		try {
			// The reply must be a JSON object with a status field. When status is "0", no products
			// are read. Each product or scan field missing from the reply is stored as an empty
			// string.
			productslistProductName.clear();
			JSONObject mainObj = new JSONObject(result);
			status = mainObj.getString("status");
			if (result != null && !"0".equals(status)) {
				msg = mainObj.getString("msg");
				JSONArray Products = mainObj.getJSONArray("Products");
				for (int i = 0; i < Products.length(); i++) {

					ScanDataListProductName = new ArrayList<ScanDataModel>();

					JSONObject innerobj = Products.getJSONObject(i);
					Product_Detail_Model model = new Product_Detail_Model();
					if (innerobj.has("sProductName")) {
						model.setsProductName(innerobj.getString("sProductName"));
					} else {
						model.setsProductName("");
					}
					if (innerobj.has("sCertificatePdf")) {
						model.setsCertificatePdf(innerobj
								.getString("sCertificatePdf"));
					} else {
						model.setsCertificatePdf("");
					}
					if (innerobj.has("nOrderId")) {
						model.setnOrderId(innerobj.getString("nOrderId"));
					} else {
						model.setnOrderId("");
					}
					if (innerobj.has("sSerial")) {
						model.setsSerial(innerobj.getString("sSerial"));
					} else {
						model.setsSerial("");
					}
					if (innerobj.has("dRecertification")) {
						model.setdRecertification(innerobj
								.getString("dRecertification"));
					} else {
						model.setdRecertification("");
					}
					if (innerobj.has("sSignedBy")) {
						model.setsSignedBy(innerobj.getString("sSignedBy"));
					} else {
						model.setsSignedBy("");
					}
					if (innerobj.has("sSignature")) {
						model.setsSignature(innerobj.getString("sSignature"));
					} else {
						model.setsSignature("");
					}
					if (innerobj.has("hose")) {
						model.setHose(innerobj.getString("hose"));
					} else {
						model.setHose("");
					}
					if (innerobj.has("od55")) {
						model.setOd55(innerobj.getString("od55"));
					} else {
						model.setOd55("");
					}
					if (innerobj.has("Clamp")) {
						model.setClamp(innerobj.getString("Clamp"));
					} else {
						model.setClamp("");
					}
					if (innerobj.has("End conn")) {
						model.setEndconn(innerobj.getString("End conn"));
					} else {
						model.setEndconn("");
					}
					if (innerobj.has("sRecertificationReason")) {
						model.setsRecertificationReason(innerobj
								.getString("sRecertificationReason"));
					} else {
						model.setsRecertificationReason("");
					}
					if (innerobj.has("sRepairReason")) {
						model.setsRepairReason(innerobj
								.getString("sRepairReason"));
					} else {
						model.setsRepairReason("");
					}
					if (innerobj.has("ParentField")) {
						model.setParentField(innerobj.getString("ParentField"));
					} else {
						model.setParentField("");
					}
					if (innerobj.has("childField")) {
						model.setChildField(innerobj.getString("childField"));
					} else {
						model.setChildField("");
					}
					if (innerobj.has("nQty")) {
						model.setnQty(innerobj.getString("nQty"));
					} else {
						model.setnQty("");
					}

					// getJSONArray throws when Products or a product's Scandata is missing. The
					// catch at the end then stops parsing but keeps the products already added.
					JSONArray Scandata = innerobj.getJSONArray("Scandata");
					for (int j = 0; j < Scandata.length(); j++) {
						ScanDataModel ScandataModel = new ScanDataModel();
						JSONObject ProductLatLong = Scandata.getJSONObject(j);

						if (ProductLatLong.has("sLat")) {
							ScandataModel.setsLat(ProductLatLong
									.getString("sLat"));
						} else {
							ScandataModel.setsLat("");
						}
						if (ProductLatLong.has("SLong")) {
							ScandataModel.setSLong(ProductLatLong
									.getString("SLong"));
						} else {
							ScandataModel.setSLong("");
						}
						if (ProductLatLong.has("sAddress")) {
							ScandataModel.setsAddress(ProductLatLong
									.getString("sAddress"));
						} else {
							ScandataModel.setsAddress("");
						}
						if (ProductLatLong.has("sProductNote")) {
							ScandataModel.setProductNote(ProductLatLong
									.getString("sProductNote"));
						} else {
							ScandataModel.setProductNote("");
						}
						if (ProductLatLong.has("sCity")) {
							ScandataModel.setsCity(ProductLatLong
									.getString("sCity"));

							// the last scan decides the product's city
							if (j == Scandata.length() - 1) {
								// Scans with cities A then B give the product city B. A last city
								// containing the text null is stored as an empty string, and if
								// the last scan has no sCity, the product's city is not set here.
								if (ProductLatLong.getString("sCity").contains(
										"null")) {
									model.setsCity("");
								} else {
									model.setsCity(ProductLatLong
											.getString("sCity"));
								}

							}
						} else {
							ScandataModel.setsCity("");
						}
						if (ProductLatLong.has("sScanDate")) {
							ScandataModel.setsScanDate(ProductLatLong
									.getString("sScanDate"));
						} else {
							ScandataModel.setsScanDate("");
						}
						// add to list
						ScanDataListProductName.add(ScandataModel);
					}

					// Each product gets the list built for it alone in this iteration.
					model.setScanDataDetailList(ScanDataListProductName);
					productslistProductName.add(model);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public class MyAdapter extends BaseAdapter {
		ArrayList<Product_Detail_Model> tempList;
		private ArrayList<Product_Detail_Model> fullList;

		/**
		 * tempList is kept by reference, so it is the caller's list itself; fullList is a separate
		 * copy of its elements at construction time.
		 */
		public MyAdapter(ArrayList<Product_Detail_Model> tempList) {
			this.tempList = tempList;
			fullList = new ArrayList<Product_Detail_Model>();
			fullList.addAll(tempList);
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
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// convertView is reused when the list supplies one, so every view in the row is set
			// again on each call.
			LayoutInflater inflater = getLayoutInflater();
			View rowView = convertView;
			if (rowView == null) {
				rowView = inflater.inflate(R.layout.customer_product_list_raw,
						null);
			}
			TextView serialNumber = (TextView) rowView
					.findViewById(R.id.serial_number);
			TextView ScanningLocation = (TextView) rowView
					.findViewById(R.id.textViewScannlocation);
			TextView recertificationDate = (TextView) rowView
					.findViewById(R.id.recertification_date);
			// Each product needs at least one scan. The recertification_date view shows the first
			// scan's address and textViewScannlocation shows the last scan's address, so with a
			// single scan both show the same address.
			serialNumber.setText(tempList.get(position).getsSerial());
			recertificationDate.setText(tempList.get(position)
					.getScanDataDetailList().get(0).getsAddress());
			ScanningLocation.setText(tempList
					.get(position)
					.getScanDataDetailList()
					.get(tempList.get(position).getScanDataDetailList().size() - 1)
					.getsAddress());

			// Each call installs a new listener that captures this position, so a reused row opens
			// the product it currently shows.
			rowView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent i = new Intent(Customer_Product_List.this,
							Customer_ProductDetailActivity.class);
					i.putExtra("serialNum", tempList.get(position).getsSerial());
					// position indexes the adapter's current, possibly filtered list. It is passed
					// in the intent and also saved in the default preferences under pos.
					i.putExtra("pos", position);
					editor.putInt("pos", position);
					serialNo = tempList.get(position).getsSerial();
					editor.commit();
					product_detail_Array_list_temp = tempList;
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);

				}
			});

			return rowView;
		}

		// Filter Class
		public void filter(String charText) {
			// tempList is the same list object the adapter was built with, usually the static
			// productslistProductName, so filtering changes that shared list in place. fullList
			// is the full copy taken at construction and is the only source used to refill it.
			charText = charText.toLowerCase(Locale.getDefault());
			tempList.clear();
			// An empty query restores every product in the order the copy was taken.
			if (charText.length() == 0) {
				tempList.addAll(fullList);
			} else if (charText.length() > 0) {
				for (Product_Detail_Model product : fullList) {
					// childField is searched as well as the serial. For example, the query hose
					// matches a product whose childField contains Hose.
					String searchStr = product.getChildField().toLowerCase(
							Locale.getDefault());
					// The query and the serial are both lowercased, so "ab12" matches serial
					// "AB123". A query of only spaces is not empty, trims to "", and keeps every
					// row because contains("") is true.
					if (searchStr.contains(charText.toString().trim())
							|| product.getsSerial().toLowerCase(Locale.getDefault())
									.contains(charText.toString().trim())) {
						tempList.add(product);
					}

				}
			}
			// Uses the outer myadapter field, which is this adapter once onPostExecute has set it.
			myadapter.notifyDataSetChanged();
		}
	}

	public void onBackPressed() {
		super.onBackPressed();
		finish();
		// The transition is set right after finish, so it applies to this activity's exit.
		overridePendingTransition(R.anim.anim_hold_top,
				R.anim.anim_exit_in_left);
	}

	/** BroadCast Receiver */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent arg1) {
			StringBuilder messages = new StringBuilder();
			try {
				// Joins the permission entries with a trailing comma, so entries a and b give
				// a,b,; messagesNew ends up referring to the same builder.
				for (int i = 0; i < PermissionType.permissionList.size(); i++) {
					messages.append(PermissionType.permissionList.get(i));
					messages.append(",");
					messagesNew = messages;
				}

				// Checks only the shared login status, not the received intent. loggedOutFlag
				// limits this to one dialog per instance.
				if (Constant.statusLoggedIn.equalsIgnoreCase("0")
						&& !loggedOutFlag) {
					loggedOutFlag = true;
					new AlertDialog.Builder(Customer_Product_List.this)
							.setCancelable(false)
							.setMessage(
									"You will not be able to access the application since you are deleted by our administrator.")
							.setPositiveButton(android.R.string.yes,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
											// Clears any activities above an existing
											// LoginActivity in the back stack, then finishes this
											// one.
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
									})
							.setIcon(android.R.drawable.ic_dialog_alert).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		permissionServiceIntent = new Intent(Customer_Product_List.this,
				PermissionService.class);
		intentFilter = new IntentFilter("ServiceCalling");
		// Registered here and unregistered in onPause, so broadcasts on "com.talnovia.activity"
		// are only handled while this screen is in the foreground.
		registerReceiver(broadcastReceiver, new IntentFilter(
				"com.talnovia.activity"));
	}

	@Override
	public void onPause() {
		super.onPause();
		unregisterReceiver(broadcastReceiver);
		// permissionServiceIntent is always set, because onResume always runs before onPause.
		stopService(permissionServiceIntent);
	}
}
