package com.talnovia.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.talnovia.R;
import com.talnovia.common.AppSettings;
import com.talnovia.common.BaseActivity;
import com.talnovia.common.Constant;
import com.talnovia.common.HTTPUtils;
import com.talnovia.model.UserLoginDetailsModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class PermissionType extends BaseActivity implements View.OnClickListener {
	private static final String TAG = PermissionType.class.getSimpleName();
	public static HashMap<String, ArrayList<String>> map;
	public static ArrayList<String> fieldList;
	public static List<String> permissionList;
	StringBuilder messagesNew = new StringBuilder();
	IntentFilter intentFilter;
	private String status = "";
	private String msg = "";
	private LocationManager lm;
	private Button btnEnter, btnView, btnLogout;
	private Intent sponsorIntent;
	private boolean loggedOutFlag = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.permissiontype);
		lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		btnEnter = (Button) findViewById(R.id.permission_btnEnterEdit);
		btnView = (Button) findViewById(R.id.permission_btnView);
		btnLogout = (Button) findViewById(R.id.permission_btnLogOut);
		btnEnter.setOnClickListener(this);
		btnLogout.setOnClickListener(this);
		btnView.setOnClickListener(this);

		permissionList = new ArrayList<String>();
		map = new HashMap<String, ArrayList<String>>();
		try {
			if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

				AlertDialog.Builder alertDialog = new AlertDialog.Builder(
						PermissionType.this);
				alertDialog.setTitle("GPS settings");
				alertDialog.setCancelable(false);
				alertDialog
						.setMessage("GPS is not enabled. Do you want to go to settings menu?");
				alertDialog.setPositiveButton("Settings",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(
										Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								startActivity(intent);
							}
						});

				alertDialog.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();

								finish();
							}
						});
				alertDialog.show();
			} else {
				if (isOnline()) {
					new LoginWebserivceCall().execute("Login");
				} else {
					showMessageWithoutBack(this, "TalnoVia",
							"Please check the network connectivity!!");
				}
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		sponsorIntent = new Intent(this, PermissionService.class);
		intentFilter = new IntentFilter("ServiceCalling");
		startService(sponsorIntent);
		this.registerReceiver(broadcastReceiver, new IntentFilter(
				PermissionService.BROADCAST_ACTION));
	}

	@Override
	public void onPause() {
		super.onPause();
		unregisterReceiver(broadcastReceiver);
		stopService(sponsorIntent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.permission_btnEnterEdit:
			Set<String> AddView = AppSettings
					.getPermissioArrayAdd(getApplicationContext());
			if (AddView != null && AddView.size() > 0) {
				Intent in = new Intent(getApplicationContext(),
						EmpHomeActivity.class);
				in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(in);
				overridePendingTransition(R.anim.anim_enter_from_left,
						R.anim.anim_hold_bottom);
			} else {
				showMessageWithoutBack(this, "TalnoVia",
						"You don't have permission to add products.");
			}
			break;
		case R.id.permission_btnView:

			Set<String> getView = AppSettings
					.getPermissioArrayView(getApplicationContext());
			if (getView != null && getView.size() > 0) {
				System.err.println("Size of data = " + getView.size());
				for (int k = 0; k < permissionList.size(); k++) {
					if (permissionList.get(k).equalsIgnoreCase("view")) {
						Intent in = new Intent(getApplicationContext(),
								Customer_HomeActivity.class);
						in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(in);
						overridePendingTransition(R.anim.anim_enter_from_left,
								R.anim.anim_hold_bottom);
					}
				}
			} else {
				showMessageWithoutBack(this, "TalnoVia",
						"You don't have permission to view products.");
			}
			break;
		case R.id.permission_btnLogOut:
			stopService(sponsorIntent);
			AppSettings.setisLoggedIn(this, false);
			Intent in = new Intent(getApplicationContext(), LoginActivity.class);
			in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(in);
			overridePendingTransition(R.anim.anim_enter_from_left,
					R.anim.anim_hold_bottom);
			finish();
			break;
		default:
			break;
		}
	}

	public class LoginWebserivceCall extends AsyncTask<String, String, String> {
		ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(PermissionType.this);
			dialog.setMessage("Loading");
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setCancelable(false);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			login();
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			if (status.equalsIgnoreCase("1")) {
				StringBuilder messages = new StringBuilder();
				for (int i = 0; i < permissionList.size(); i++) {
					messages.append(permissionList.get(i));
					messages.append(",");
					messagesNew = messages;
				}
			}
		}
	}

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			StringBuilder messages = new StringBuilder();

			for (int j = 0; j < permissionList.size(); j++) {
				messages.append(permissionList.get(j));
				messages.append(",");
				messagesNew = messages;
			}
			if (Constant.statusLoggedIn.equalsIgnoreCase("0")
					&& !loggedOutFlag) {
				loggedOutFlag = true;
				new AlertDialog.Builder(PermissionType.this)
						.setCancelable(false)
						.setMessage(
								"You will not be able to access the application since you are deleted by our administrator.")
						.setPositiveButton(android.R.string.yes,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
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
								})

						.setIcon(android.R.drawable.ic_dialog_alert).show();
			}

		}
	};

	public void login() {
		String URL = "/login.php";
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		try {
			nameValuePairs.add(new BasicNameValuePair("sUserName", ""
					+ AppSettings.getLoginId(this)));
			nameValuePairs.add(new BasicNameValuePair("sPassword", ""
					+ AppSettings.getLoginPwd(this)));
			String result = null;
			String GATE_URL = Constant.baseUrl + URL;

			result = HTTPUtils.doHTTPPostRequest(GATE_URL, nameValuePairs);
			Log.e(TAG, "login: " + URL);
			// Parse the JSON data
			JSONObject mainObj = new JSONObject(result);

			status = mainObj.getString("status");
			msg = mainObj.getString("msg");

			JSONObject LoginObj = mainObj.getJSONObject("0");
			UserLoginDetailsModel obj = new UserLoginDetailsModel();
			JSONObject userdetailsObj = LoginObj
					.getJSONObject("userdetails");
			if (userdetailsObj.has("nEmapId")
					&& userdetailsObj.getString("nEmapId") != null) {
				obj.setEmpId(userdetailsObj.getString("nEmapId"));
			} else {
				obj.setEmpId("");
			}

			if (userdetailsObj.has("sEmpCode")
					&& userdetailsObj.getString("sEmpCode") != null) {
				obj.setEmpCode(userdetailsObj.getString("sEmpCode"));
			} else {
				obj.setEmpCode("");
			}

			if (userdetailsObj.has("nCompanyId")
					&& userdetailsObj.getString("nCompanyId") != null) {
				obj.setCompanyId(userdetailsObj.getString("nCompanyId"));
				AppSettings.setCompanyId(this,
						userdetailsObj.getString("nCompanyId"));
			} else {
				obj.setCompanyId("");
				AppSettings.setCompanyId(this, "");
			}

			if (userdetailsObj.has("sEmpName")
					&& userdetailsObj.getString("sEmpName") != null) {
				obj.setEmpName(userdetailsObj.getString("sEmpName"));
			} else {
				obj.setEmpName("");
			}

			if (userdetailsObj.has("sEmpContact")
					&& userdetailsObj.getString("sEmpContact") != null) {
				obj.setEmpContact(userdetailsObj.getString("sEmpContact"));
			} else {
				obj.setEmpContact("");
			}

			if (userdetailsObj.has("sEmpEmail")
					&& userdetailsObj.getString("sEmpEmail") != null) {
				obj.setEmpEmail(userdetailsObj.getString("sEmpEmail"));
			} else {
				obj.setEmpEmail("");
			}

			if (userdetailsObj.has("sEmpAddress")
					&& userdetailsObj.getString("sEmpAddress") != null) {
				obj.setEmpAddress(userdetailsObj.getString("sEmpAddress"));
			} else {
				obj.setEmpAddress("");
			}

			if (userdetailsObj.has("sEmpDesignation")
					&& userdetailsObj.getString("sEmpDesignation") != null) {
				obj.setEmpDesignation(userdetailsObj
						.getString("sEmpDesignation"));
			} else {
				obj.setEmpDesignation("");
			}

			if (userdetailsObj.has("sEmpDepartment")
					&& userdetailsObj.getString("sEmpDepartment") != null) {
				obj.setEmpDepartment(userdetailsObj.getString("sEmpDepartment"));
			} else {
				obj.setEmpDepartment("");
			}

			if (userdetailsObj.has("dEmpJoinDate")
					&& userdetailsObj.getString("dEmpJoinDate") != null) {
				obj.setEmpJoinDate(userdetailsObj.getString("dEmpJoinDate"));
			} else {
				obj.setEmpJoinDate("");
			}

			if (userdetailsObj.has("eStatus")
					&& userdetailsObj.getString("eStatus") != null) {
				obj.setStatus(userdetailsObj.getString("eStatus"));
			} else {
				obj.setStatus("");
			}

			if (userdetailsObj.has("sEmpUsername")
					&& userdetailsObj.getString("sEmpUsername") != null) {
				obj.setEmpUserName(userdetailsObj.getString("sEmpUsername"));
			} else {
				obj.setEmpUserName("");
			}

			if (userdetailsObj.has("sPassword")
					&& userdetailsObj.getString("sPassword") != null) {
				obj.setPassword(userdetailsObj.getString("sPassword"));
			} else {
				obj.setPassword("");
			}

			if (userdetailsObj.has("dtCreatedDate")
					&& userdetailsObj.getString("dtCreatedDate") != null) {
				obj.setCreateDate(userdetailsObj.getString("dtCreatedDate"));
			} else {
				obj.setCreateDate("");
			}

			if (userdetailsObj.has("dtUpdatedDate")
					&& userdetailsObj.getString("dtUpdatedDate") != null) {
				obj.setUpdateDate(userdetailsObj.getString("dtUpdatedDate"));
			} else {
				obj.setUpdateDate("");
			}

			if (userdetailsObj.has("sCmpName")
					&& userdetailsObj.getString("sCmpName") != null) {
				obj.setCompanyName(userdetailsObj.getString("sCmpName"));
			} else {
				obj.setCompanyName("");
			}

			JSONObject objData = LoginObj.getJSONObject("permission");
			permissionList.clear();
			Iterator<String> keysToCopyIterator = objData.keys();
			while (keysToCopyIterator.hasNext()) {
				String key = keysToCopyIterator.next();
				permissionList.add(key);
			}

			for (int i = 0; i < permissionList.size(); i++) {
				JSONArray permissionFields = objData.getJSONArray(permissionList
						.get(i));
				fieldList = new ArrayList<String>();
				fieldList.clear();
				for (int j = 0; j < permissionFields.length(); j++) {

					fieldList.add(permissionFields.get(j).toString());
				}
				map.put(permissionList.get(i), fieldList);
				AppSettings.setPermissioArray(PermissionType.this,
						(permissionList.get(i) + ","));
			}

			if (map != null) {
				for (int j = 0; j < map.size(); j++) {
					if (map.containsKey("Add")) {
						Set<String> AddSet = new HashSet<String>();

						for (int k = 0; k < map.get("Add").size(); k++) {
							AddSet.add(map.get("Add").get(k));
						}
						AppSettings.setPermissioArrayAdd(
								getApplicationContext(), AddSet);
					} else {
						AppSettings.setPermissioArrayAdd(
								getApplicationContext(), null);
					}
					if (map.containsKey("View")) {
						Set<String> ViewSet = new HashSet<String>();
						for (int k = 0; k < map.get("View").size(); k++) {
							ViewSet.add(map.get("View").get(k));
						}
						AppSettings.setPermissioArrayView(
								getApplicationContext(), ViewSet);
					} else {
						AppSettings.setPermissioArrayView(
								getApplicationContext(), null);
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
