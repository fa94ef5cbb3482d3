/*
 * Builds a hose order form from server data and passes the choices on to the review screen. On
 * create, a background task posts the company and category ids. parse then turns each key of the
 * reply's data objects into an entry of keysList, and hasMap maps each key to its options behind a
 * leading "Select" placeholder. The task's main-thread step adds one label-and-spinner row per key
 * to llFieldRows, in keysList order. The Next button reads the rows back and checks that every
 * field except JobNumbers, and the date, are chosen. It then records each choice's position and
 * opens ReviewOrderActivity, leaving the results in public static fields that outlast this screen.
 */
package com.talnovia.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.talnovia.R;
import com.talnovia.common.AppSettings;
import com.talnovia.common.Constant;
import com.talnovia.common.HTTPUtils;
import com.talnovia.model.EmpOrderDetailModel;
import com.talnovia.model.Hose_order_Model;
import com.talnovia.model.SpinnerModel;
import com.talnovia.widget.CaldroidFragment;
import com.talnovia.widget.CaldroidListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("RtlHardcoded")
public class HoseOrderActivity extends FragmentActivity {

	private Button btnNext, btnBack;
	private TextView txtvwRectify;
	private ArrayList<Hose_order_Model> hoseList;
	private CaldroidFragment dialogCaldroidFragment;
	private CaldroidListener listener;
	private String status, msg;
	/**
	 * Grows across every option parsed during this screen's life; parse never resets it.
	 */
	public StringBuilder strSearch;
	/**
	 * keysList, hasMap, spinnerMap, spinnerList, dateCurrent and empOrderDetail are static, so
	 * each new instance replaces the values left by the last one.
	 */
	public static List<String> keysList;
	public static HashMap<String, ArrayList<Hose_order_Model>> hasMap;
	public static HashMap<String, Integer> spinnerMap;
	private LinearLayout llFieldRows;
	private SpinnerModel spnModel;
	public static ArrayList<SpinnerModel> spinnerList;
	/**
	 * Layout given to each spinner. Its weight is set to 0.4 in init.
	 */
	LinearLayout.LayoutParams params;
	public static String dateCurrent;
	public static EmpOrderDetailModel empOrderDetail;
	Bundle savedInstance;
	SharedPreferences mPrefs;
	SharedPreferences.Editor prefsEditor;
	private Intent permissionServiceIntent;
	IntentFilter intentFilter;
	StringBuilder messagesNew = new StringBuilder();
	private boolean loggedOutFlag = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.hoseorderscreen);
		// Kept so that the date picker can restore its dialog state from the bundle passed to
		// onCreate.
		savedInstance = savedInstanceState;
		init();
		clickEvents();

		dialogCaldroidFragment = new CaldroidFragment();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd");
		// Defaults dateCurrent to today, in the same yyyy/MM/dd form the picker later writes.
		dateCurrent = formatter.format(new Date());

		listener = new CaldroidListener() {

			@Override
			public void onSelectDate(Date date, View view) {

				dialogCaldroidFragment.dismiss();
				// Shows the chosen date, formatted yyyy/MM/dd; the review and the order read it as dateCurrent.
				dateCurrent = formatter.format(date);
				txtvwRectify.setText(dateCurrent);

			}

			@Override
			public void onChangeMonth(int month, int year) {
				String text = "month: " + month + " year: " + year;
			}

			@Override
			public void onLongClickDate(Date date, View view) {

			}
		};
		// This alert only informs the user. init has already skipped the field fetch when offline,
		// so no rows are built.
		if (isOnline() == false) {
			AlertDialog.Builder builder = new AlertDialog.Builder(HoseOrderActivity.this);
			final AlertDialog alertDialog = builder.create();
			alertDialog.setMessage("Please Check Your Internet Connectivity...");
			alertDialog.setButton(Dialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					alertDialog.dismiss();
				}
			});
			alertDialog.show();
		}
	}

	/**
	 * This will initialize all the class level variables
	 * 
	 */
	public void init() {

		btnNext = (Button) findViewById(R.id.hoseOrderScreen_btnNext);
		txtvwRectify = (TextView) findViewById(R.id.txtvwReCertify);
		new Dialog(HoseOrderActivity.this, R.style.ThemeTransparent);
		btnBack = (Button) findViewById(R.id.btnBack);
		keysList = new ArrayList<String>();
		llFieldRows = (LinearLayout) findViewById(R.id.linearMain);
		hasMap = new HashMap<String, ArrayList<Hose_order_Model>>();
		spinnerList = new ArrayList<SpinnerModel>();
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefsEditor = mPrefs.edit();
		strSearch = new StringBuilder();
		keysList.clear();
		hasMap.clear();
		spinnerList.clear();
		if (isOnline()) {
			// Starts the field fetch; its result builds the rows later on the main thread.
			new SearchProductFieldWebserivceCall().execute("");
		}

		// params is assigned after the task starts. This is enough because onPostExecute, which
		// uses params, runs on the main thread only after onCreate has returned.
		params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		params.weight = 0.4f;

	}

	/**
	 * Handling click events of the buttons
	 */
	@SuppressLint("NewApi")
	public void clickEvents() {
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		btnNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				if (isOnline()) {
					empOrderDetail = new EmpOrderDetailModel();
					// The label text is stored and committed to preferences before any checks run,
					// so it is saved even when a later check stops the flow.
					empOrderDetail.setRecertifyDate("" + txtvwRectify.getText().toString());

					prefsEditor.putString("recertifyDate", txtvwRectify.getText().toString());
					prefsEditor.commit();

					// Rebuilt on each press. A failed check returns mid-loop and leaves
					// spinnerList holding only the rows up to the failing one.
					spinnerList.clear();
					int count = llFieldRows.getChildCount();
					for (int i = 0; i < count; i++) {
						View childRow = llFieldRows.getChildAt(i);
						// Each row is read as a LinearLayout with its label at child 0 and its
						// spinner at child 1.
						TextView tv = (TextView) ((LinearLayout) childRow).getChildAt(0);
						String txtvwName = tv.getText().toString();
						Spinner spinner = (Spinner) ((LinearLayout) childRow).getChildAt(1);
						spnModel = new SpinnerModel();
						Hose_order_Model selectedItem = (Hose_order_Model) spinner.getSelectedItem();
						// A row left on the placeholder is stored with an empty name instead of
						// "Select".
						if (!selectedItem.getHosesFieldName().equals("Select")) {
							spnModel.setName(selectedItem.getHosesFieldName());
						} else {
							spnModel.setName("");
						}

						spnModel.setKey(txtvwName);
						spnModel.setId(selectedItem.getHosenFieldId());
						spnModel.setValueId(selectedItem.getHosenProductFieldId());
						spinnerList.add(spnModel);

						// Labels carry the ":" added when the rows were built, so the server key
						// JobNumbers matches "JobNumbers:". That field alone may stay on Select.
						if (!txtvwName.equals("JobNumbers:") && (((Hose_order_Model) spinner.getSelectedItem()).getHosesFieldName()).equalsIgnoreCase("Select")) {
							AlertDialog.Builder builder = new AlertDialog.Builder(HoseOrderActivity.this);
							final AlertDialog alertDialog = builder.create();
							alertDialog.setMessage("Please select all the values");
							alertDialog.setButton(Dialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog, int which) {
									alertDialog.dismiss();
								}
							});
							alertDialog.show();
							return;
						} else {

							empOrderDetail.setArrayList_spinner(spinnerList);
						}
						if (txtvwName.equalsIgnoreCase("Hose Length:"))
						{
							// Only the row labelled "Hose Length:" sets the hose on the order and
							// in Constant.HoseName.
							Constant.HoseName = ((Hose_order_Model) spinner.getSelectedItem()).getHosesFieldName();
							empOrderDetail.setHose(((Hose_order_Model) spinner.getSelectedItem()).getHosesFieldName());
						}

					}
					spinnerMap = new HashMap<String, Integer>();
					for (int z = 0; z < spinnerList.size(); z++) {

						// Index z of spinnerList is matched to index z of keysList. This relies on
						// the rows in llFieldRows having been added in keysList order.
						hoseList = hasMap.get(keysList.get(z));
						for (int k = 0; k < hoseList.size(); k++) {

							// Records the matched option's list position, placeholder included,
							// which is also its spinner position. For the options [Select, 1/4,
							// 1/2] with "1/2" picked, the map gets key → 2. If two options share a
							// name, the later index wins. A JobNumbers row left on Select has name
							// "", so it gets an entry only if some option has an empty name.
							if (spinnerList.get(z).getName().equalsIgnoreCase((hoseList.get(k)).getHosesFieldName())) {
								spinnerMap.put(keysList.get(z), k);
							}

						}

					}

					// The literal "Date Selected" is treated as no date chosen. This check runs
					// after the spinners are processed, so their results are already stored when
					// it fails.
					if (txtvwRectify.getText().toString().trim().equalsIgnoreCase("Date Selected")) {
						AlertDialog.Builder builder = new AlertDialog.Builder(HoseOrderActivity.this);
						final AlertDialog alertDialog = builder.create();
						alertDialog.setMessage("Please select the date");

						alertDialog.setButton(Dialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								alertDialog.dismiss();
							}
						});
						alertDialog.show();

						return;
					} else {
						Intent reviewIntent = new Intent(getApplicationContext(), ReviewOrderActivity.class);
						// CLEAR_TOP together with finish leaves the review screen without this
						// form beneath it.
						reviewIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(reviewIntent);
						finish();
						overridePendingTransition(R.anim.anim_enter_from_left, R.anim.anim_hold_bottom);
					}
				} else // Internet Connectivity
				{

					AlertDialog.Builder builder = new AlertDialog.Builder(HoseOrderActivity.this);
					final AlertDialog alertDialog = builder.create();
					alertDialog.setMessage("Please Check Your Internet Connectivity...");
					alertDialog.setButton(Dialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							alertDialog.dismiss();
						}
					});
					alertDialog.show();

				}

			}
		});
		// Copied into a local so that the click listener below uses the bundle from onCreate.
		Bundle savedInstance = this.savedInstance;

		txtvwRectify.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String dialogTag = "CALDROID_DIALOG_FRAGMENT";

				dialogCaldroidFragment.setCaldroidListener(listener);
				// Only for a recreated screen does the picker reattach any dialog state saved
				// under this key before being shown.
				if (savedInstance != null) {
					dialogCaldroidFragment.restoreDialogStatesFromKey(getSupportFragmentManager(), savedInstance,
							"DIALOG_CALDROID_SAVED_STATE", dialogTag);
				}
				dialogCaldroidFragment.show(getSupportFragmentManager(), dialogTag);
			}
		});
	}

	/**
	 * Parsing the data from webservice
	 */
	public void parse() {

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		try {
			keysList.clear();
			// Sends the company id from AppSettings and the current CategoryProduct.categoryId.
			// Both are formatted as strings.
			nameValuePairs.add(new BasicNameValuePair("nCompanyId", "" + AppSettings.getCompanyId(HoseOrderActivity.this)));
			nameValuePairs.add(new BasicNameValuePair("nCategoryId", "" + CategoryProduct.categoryId));

			String result = HTTPUtils.doHTTPPostRequest(Constant.baseUrl + "/productfield.php", nameValuePairs);
			JSONObject mainObj = new JSONObject(result);
			status = mainObj.getString("status");
			// msg is optional in the reply. When the request fails it keeps its earlier value,
			// which is null on a fresh screen.
			if (mainObj.has("msg")) {
				msg = mainObj.getString("msg");
			}

			// data is expected to be an array of objects, each mapping a field name to an array of
			// its options.
			JSONArray dataMain = mainObj.getJSONArray("data");

			for (int l = 0; l < dataMain.length(); l++) {
				JSONObject objectJson = dataMain.getJSONObject(l);

				Iterator<String> keysToCopyIterator = objectJson.keys();
				while (keysToCopyIterator.hasNext()) {
					String key = keysToCopyIterator.next();

					keysList.add(key);

					hoseList = new ArrayList<Hose_order_Model>();
					hoseList.clear();
					// The placeholder takes position 0, so server option j sits at position j + 1
					// in the spinner.
					Hose_order_Model selectPlaceholder = new Hose_order_Model();
					selectPlaceholder.setHosesFieldName("Select");
					hoseList.add(selectPlaceholder);

					JSONArray array = objectJson.getJSONArray(key);

					for (int j = 0; j < array.length(); j++) {
						JSONObject innerobj = array.getJSONObject(j);
						Hose_order_Model modelHose = new Hose_order_Model();
						if (innerobj.has("nFieldId")) {
							modelHose.setHosenFieldId(innerobj.getString("nFieldId"));
							// Each option gets a snapshot of the text accumulated so far. For
							// options (5, A) then (6, B), the first gets "5 A " and the second
							// gets "5 A 6 B ".
							strSearch.append(innerobj.getString("nFieldId") + " ");
							modelHose.setStrSearch(strSearch.toString());
						} else {
							modelHose.setHosenFieldId("");
						}

						if (innerobj.has("sFieldName")) {
							modelHose.setHosesFieldName(innerobj.getString("sFieldName"));
							strSearch.append(innerobj.getString("sFieldName") + " ");
							modelHose.setStrSearch(strSearch.toString());
						} else {
							modelHose.setHosesFieldName("");
						}
						if (innerobj.has("nProductFieldId")) {
							modelHose.setHosenProductFieldId(innerobj.getString("nProductFieldId"));
						} else {
							modelHose.setHosenProductFieldId("");
						}
						// index is the option's place in the server array. It is one less than its
						// place in hoseList.
						modelHose.setIndex(j);
						hoseList.add(modelHose);
					}
					// A key repeated in a later data object replaces the earlier option list in
					// hasMap, while keysList lists that key twice.
					hasMap.put(key, hoseList);

				}

			}

		} catch (Exception e) {
			// Any failure ends parsing. Keys parsed before the failure stay in keysList and
			// hasMap.
			e.printStackTrace();
		}
	}

	public class SearchProductFieldWebserivceCall extends AsyncTask<String, String, String> {
		ProgressDialog dialog;

		@Override
		protected void onPreExecute() {

			dialog = new ProgressDialog(HoseOrderActivity.this);
			dialog.setMessage("Loading");
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setCancelable(false);
			dialog.show();

			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {

			// Runs parse off the main thread. Its results travel through the shared fields, not
			// through the returned value.
			parse();
			return null;
		}

		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			// status stays null when the request or parsing failed
			if ("1".equalsIgnoreCase(status)) {

				// Adds one row per key, in keysList order. The Next handler depends on that order.
				for (int j = 0; j < keysList.size(); j++) {

					View child = getLayoutInflater().inflate(R.layout.row, null);
					TextView label = (TextView) child.findViewById(R.id.text);
					Spinner spn = (Spinner) child.findViewById(R.id.spinner);
					spn.setId(j);
					label.setGravity(Gravity.LEFT | Gravity.TOP);
					label.setText(keysList.get(j) + ":");
					llFieldRows.addView(child);
					// The second setId replaces the first, so spinner ids run from 1 to the number
					// of keys.
					spn.setId(j + 1);
					spn.setLayoutParams(params);

					// The adapter shares the list object stored in hasMap for this key.
					MyCustomAdapter myAdapterHose = new MyCustomAdapter(hasMap.get(keysList.get(j)));
					spn.setAdapter(myAdapterHose);

				}

			}

			else
			{

				// On failure the dialog cannot be dismissed with back. Pressing yes closes this
				// screen.
				new AlertDialog.Builder(HoseOrderActivity.this).setCancelable(false).setMessage(msg).setPositiveButton(android.R.string.yes, new
						DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								HoseOrderActivity.this.finish();

								overridePendingTransition(R.anim.anim_enter_from_left, R.anim.anim_hold_bottom);
							}
						}).setIcon(android.R.drawable.ic_dialog_alert).show();

			}
		}
	}

	public class MyCustomAdapter extends ArrayAdapter<Hose_order_Model> {

		ArrayList<Hose_order_Model> data = null;

		/**
		 * data is kept alongside the superclass copy so that both view methods can look up each
		 * position's model.
		 */
		public MyCustomAdapter(ArrayList<Hose_order_Model> data) {
			super(HoseOrderActivity.this, R.layout.row_spinner, data);
			this.data = data;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A recycled row is reused when one is passed in. Otherwise a new row_spinner view is
			// inflated.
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

	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// A network that is still connecting also counts as online.
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Leaves with the exit animation pair used by the app's other back handlers.
		finish();
		overridePendingTransition(R.anim.anim_hold_top, R.anim.anim_exit_in_left);
	}
}
