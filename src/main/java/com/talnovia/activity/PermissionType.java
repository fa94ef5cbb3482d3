/*
 * Shows the screen where a signed-in user chooses to enter data, view data or log out, and owns
 * the static permissionList and map that PermissionService also rewrites. onCreate creates those
 * collections and requires GPS to be enabled. When GPS is on and the device is online, it runs its
 * own login request behind a progress dialog to load the permissions. onResume starts
 * PermissionService and listens for its broadcast, and onPause stops both, so timed refreshes
 * happen only while this screen is in the foreground. The Enter and View buttons read the Add and
 * View sets saved in AppSettings, and the receiver sends the user to LoginActivity once if the
 * latest status is "0".
 */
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
	/**
	 * Shared with PermissionService: keys are the permission group names of the last parsed
	 * response, and each value is that group's list of field strings.
	 */
	public static HashMap<String, ArrayList<String>> map;
	/**
	 * Points to the list most recently put in map; each group gets a freshly created list, so map
	 * values never share one.
	 */
	public static ArrayList<String> fieldList;
	public static List<String> permissionList;
	/**
	 * Holds the last comma-joined list of permission keys; keys Add and View give "Add,View," with
	 * a trailing comma.
	 */
	StringBuilder messagesNew = new StringBuilder();
	IntentFilter intentFilter;
	private String status = "";
	private String msg = "";
	private LocationManager lm;
	private Button btnEnter, btnView, btnLogout;
	private Intent permissionServiceIntent;
	/**
	 * Limits the deleted-account dialog to one showing per activity instance, even though the
	 * service broadcasts every 25 seconds.
	 */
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

		// Must run before any login() here or in the service, since both call
		// permissionList.clear() and put entries into map.
		permissionList = new ArrayList<String>();
		map = new HashMap<String, ArrayList<String>>();
		try {
			// Permissions load only when the GPS provider is on; otherwise the dialog either opens
			// location settings, leaving this screen open without a load, or finishes the
			// activity.
			if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

				AlertDialog.Builder alertDialog = new AlertDialog.Builder(
						PermissionType.this);
				alertDialog.setTitle("GPS settings");
				// Not cancelable, so the user has to pick one of the two buttons.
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
				// With no network at this point there is no initial load, and the buttons rely on
				// whatever AppSettings already holds.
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
		// A new Intent is created on each resume; onPause and the Logout button stop the service
		// through this same reference.
		permissionServiceIntent = new Intent(this, PermissionService.class);
		intentFilter = new IntentFilter("ServiceCalling");
		// Starting a service that is already running calls its onStartCommand again, which
		// restarts the timer and so fetches at once.
		startService(permissionServiceIntent);
		this.registerReceiver(broadcastReceiver, new IntentFilter(
				PermissionService.BROADCAST_ACTION));
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the registration in onResume; stopping the service cancels its timer in
		// onDestroy.
		unregisterReceiver(broadcastReceiver);
		stopService(permissionServiceIntent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.permission_btnEnterEdit:
			// Enter is allowed only when the saved Add set exists and is non-empty; its contents
			// are not checked further.
			Set<String> addPermissions = AppSettings
					.getPermissioArrayAdd(getApplicationContext());
			if (addPermissions != null && addPermissions.size() > 0) {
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

			Set<String> viewPermissions = AppSettings
					.getPermissioArrayView(getApplicationContext());
			if (viewPermissions != null && viewPermissions.size() > 0) {
				System.err.println("Size of data = " + viewPermissions.size());
				// Besides a non-empty View set, the in-memory key list must contain a key equal to
				// view, ignoring case. With keys ["Add","View"] Customer_HomeActivity starts once;
				// with ["Add"] nothing opens and no message is shown.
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
			// Stops the refresh timer directly before leaving, and finish() then closes this
			// activity.
			stopService(permissionServiceIntent);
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
			// A spinner that can't be cancelled stays up until onPostExecute, blocking input while
			// login() runs.
			dialog = new ProgressDialog(PermissionType.this);
			dialog.setMessage("Loading");
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setCancelable(false);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			// login() reports through the status field and the shared collections, not through the
			// return value.
			login();
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// isShowing avoids dismissing a dialog that is already gone.
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			// Only status "1" rebuilds messagesNew; any other status, or a failed request that
			// left status unchanged, keeps the old value.
			if (status.equalsIgnoreCase("1")) {
				StringBuilder messages = new StringBuilder();
				for (int i = 0; i < permissionList.size(); i++) {
					messages.append(permissionList.get(i));
					messages.append(",");
					// Reassigned on every pass to the same builder; with no keys, messagesNew
					// keeps its previous value.
					messagesNew = messages;
				}
			}
		}
	}

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Runs on the main thread after each service refresh, and rebuilds messagesNew from
			// the list the service just refilled.
			StringBuilder messages = new StringBuilder();

			for (int j = 0; j < permissionList.size(); j++) {
				messages.append(permissionList.get(j));
				messages.append(",");
				messagesNew = messages;
			}
			// Constant.statusLoggedIn is written by the service's login(), so this check follows
			// the latest timed refresh.
			if (Constant.statusLoggedIn.equalsIgnoreCase("0")
					&& !loggedOutFlag) {
				// Set before the dialog is shown, so broadcasts that arrive while it is up don't
				// stack more dialogs.
				loggedOutFlag = true;
				new AlertDialog.Builder(PermissionType.this)
						.setCancelable(false)
						.setMessage(
								"You will not be able to access the application since you are deleted by our administrator.")
						.setPositiveButton(android.R.string.yes,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										// Sends the user to LoginActivity with CLEAR_TOP and
										// closes this screen.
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

	/**
	 * Sends the same request and parses userdetails the same way as PermissionService.login(),
	 * with some differences. A missing "0" object throws and ends the parse, and
	 * Constant.statusLoggedIn is not touched. The map is filled without being recreated, and each
	 * key is also passed to AppSettings.setPermissioArray.
	 */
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

			// Stored in this activity's status field, which onPostExecute tests for "1".
			status = mainObj.getString("status");
			msg = mainObj.getString("msg");

			// getJSONObject throws when "0" is absent, so a response without user data skips
			// everything below and keeps the previous permissions.
			JSONObject LoginObj = mainObj.getJSONObject("0");
			UserLoginDetailsModel userDetails = new UserLoginDetailsModel();
			JSONObject userdetailsObj = LoginObj
					.getJSONObject("userdetails");
			// The same present-or-empty pattern applies to every userdetails key; only nCompanyId
			// is also persisted through AppSettings.
			if (userdetailsObj.has("nEmapId")
					&& userdetailsObj.getString("nEmapId") != null) {
				userDetails.setEmpId(userdetailsObj.getString("nEmapId"));
			} else {
				userDetails.setEmpId("");
			}

			if (userdetailsObj.has("sEmpCode")
					&& userdetailsObj.getString("sEmpCode") != null) {
				userDetails.setEmpCode(userdetailsObj.getString("sEmpCode"));
			} else {
				userDetails.setEmpCode("");
			}

			if (userdetailsObj.has("nCompanyId")
					&& userdetailsObj.getString("nCompanyId") != null) {
				userDetails.setCompanyId(userdetailsObj.getString("nCompanyId"));
				AppSettings.setCompanyId(this,
						userdetailsObj.getString("nCompanyId"));
			} else {
				userDetails.setCompanyId("");
				AppSettings.setCompanyId(this, "");
			}

			if (userdetailsObj.has("sEmpName")
					&& userdetailsObj.getString("sEmpName") != null) {
				userDetails.setEmpName(userdetailsObj.getString("sEmpName"));
			} else {
				userDetails.setEmpName("");
			}

			if (userdetailsObj.has("sEmpContact")
					&& userdetailsObj.getString("sEmpContact") != null) {
				userDetails.setEmpContact(userdetailsObj.getString("sEmpContact"));
			} else {
				userDetails.setEmpContact("");
			}

			if (userdetailsObj.has("sEmpEmail")
					&& userdetailsObj.getString("sEmpEmail") != null) {
				userDetails.setEmpEmail(userdetailsObj.getString("sEmpEmail"));
			} else {
				userDetails.setEmpEmail("");
			}

			if (userdetailsObj.has("sEmpAddress")
					&& userdetailsObj.getString("sEmpAddress") != null) {
				userDetails.setEmpAddress(userdetailsObj.getString("sEmpAddress"));
			} else {
				userDetails.setEmpAddress("");
			}

			if (userdetailsObj.has("sEmpDesignation")
					&& userdetailsObj.getString("sEmpDesignation") != null) {
				userDetails.setEmpDesignation(userdetailsObj
						.getString("sEmpDesignation"));
			} else {
				userDetails.setEmpDesignation("");
			}

			if (userdetailsObj.has("sEmpDepartment")
					&& userdetailsObj.getString("sEmpDepartment") != null) {
				userDetails.setEmpDepartment(userdetailsObj.getString("sEmpDepartment"));
			} else {
				userDetails.setEmpDepartment("");
			}

			if (userdetailsObj.has("dEmpJoinDate")
					&& userdetailsObj.getString("dEmpJoinDate") != null) {
				userDetails.setEmpJoinDate(userdetailsObj.getString("dEmpJoinDate"));
			} else {
				userDetails.setEmpJoinDate("");
			}

			if (userdetailsObj.has("eStatus")
					&& userdetailsObj.getString("eStatus") != null) {
				userDetails.setStatus(userdetailsObj.getString("eStatus"));
			} else {
				userDetails.setStatus("");
			}

			if (userdetailsObj.has("sEmpUsername")
					&& userdetailsObj.getString("sEmpUsername") != null) {
				userDetails.setEmpUserName(userdetailsObj.getString("sEmpUsername"));
			} else {
				userDetails.setEmpUserName("");
			}

			if (userdetailsObj.has("sPassword")
					&& userdetailsObj.getString("sPassword") != null) {
				userDetails.setPassword(userdetailsObj.getString("sPassword"));
			} else {
				userDetails.setPassword("");
			}

			if (userdetailsObj.has("dtCreatedDate")
					&& userdetailsObj.getString("dtCreatedDate") != null) {
				userDetails.setCreateDate(userdetailsObj.getString("dtCreatedDate"));
			} else {
				userDetails.setCreateDate("");
			}

			if (userdetailsObj.has("dtUpdatedDate")
					&& userdetailsObj.getString("dtUpdatedDate") != null) {
				userDetails.setUpdateDate(userdetailsObj.getString("dtUpdatedDate"));
			} else {
				userDetails.setUpdateDate("");
			}

			if (userdetailsObj.has("sCmpName")
					&& userdetailsObj.getString("sCmpName") != null) {
				userDetails.setCompanyName(userdetailsObj.getString("sCmpName"));
			} else {
				userDetails.setCompanyName("");
			}

			JSONObject objData = LoginObj.getJSONObject("permission");
			// Clears keys left from any earlier call; map entries are overwritten per key below
			// but never removed.
			permissionList.clear();
			Iterator<String> keysToCopyIterator = objData.keys();
			while (keysToCopyIterator.hasNext()) {
				String key = keysToCopyIterator.next();
				permissionList.add(key);
			}

			for (int i = 0; i < permissionList.size(); i++) {
				JSONArray permissionFields = objData.getJSONArray(permissionList
						.get(i));
				// A fresh list per group keeps each map value distinct.
				fieldList = new ArrayList<String>();
				fieldList.clear();
				for (int j = 0; j < permissionFields.length(); j++) {

					fieldList.add(permissionFields.get(j).toString());
				}
				map.put(permissionList.get(i), fieldList);
				// Called once per group with the key plus a comma, for example "Add," and then
				// "View,".
				AppSettings.setPermissioArray(PermissionType.this,
						(permissionList.get(i) + ","));
			}

			if (map != null) {
				// Each pass over the map size saves the same Add and View sets, and a missing
				// group passes null to AppSettings.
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
			// Any network or JSON failure is only printed; onPostExecute still runs and dismisses
			// the dialog.
			e.printStackTrace();
		}

	}

}
