/*
 * Keeps the signed-in user's permissions fresh while the service runs. After each start a Timer
 * fires at once and then every 25 seconds. On each tick, if the device has a network, it launches
 * LoginWebserivceCall, which repeats the login request in the background and then broadcasts
 * BROADCAST_ACTION. login() posts the stored credentials and records the returned status in
 * Constant.statusLoggedIn. When the response carries a "0" object, it also rebuilds the static
 * permissionList and map owned by PermissionType and saves the Add and View groups through
 * AppSettings.
 */
package com.talnovia.activity;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.talnovia.common.AppSettings;
import com.talnovia.common.Constant;
import com.talnovia.common.HTTPUtils;
import com.talnovia.model.UserLoginDetailsModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class PermissionService extends Service {
    /**
     * Set by login() only when the response includes sEmpName; otherwise it keeps the value from
     * an earlier refresh.
     */
    public static String userName;
	/**
	 * Action of the broadcast sent after each refresh; PermissionType registers its receiver with
	 * this same string.
	 */
	public static final String BROADCAST_ACTION = "com.talnovia.activity";
	private static final String TAG = PermissionService.class.getSimpleName();
	private TimerTask doAsynchronousTask;

	private Timer timer;
	/**
	 * Holds the status string of the latest response, which is also copied to
	 * Constant.statusLoggedIn where PermissionType's receiver reads it.
	 */
	private String status = "";
	private String msg = "";
	/**
	 * Set from nEmapId, or to an empty string when that key is absent, and saved via
	 * AppSettings.setEmpId once the permissions are parsed.
	 */
	private String userId;
	private final Handler handler = new Handler();
	Intent intent;
	Context mContext;
	boolean running = false;
	int k;
	boolean flag = false;
	String response;

	@Override
	public void onCreate() {
		mContext = getApplicationContext();
		// One Intent is built here and reused for every broadcast; it carries only the action and
		// no extras.
		intent = new Intent(BROADCAST_ACTION);

		super.onCreate();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// a second start replaces the running timer, so cancel that one first.
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();
		// Runs on the Timer's own thread, which only checks connectivity; the request itself is
		// handed to an AsyncTask.
		doAsynchronousTask = new TimerTask() {
			@Override
			public void run() {
				// When offline this tick does nothing, and the next try comes 25 seconds later.
				if (isOnline()) {
					System.err
							.println("Service callledddd....................");
					new LoginWebserivceCall().execute("Login");
				}
			}
		};
		// Delay 0 makes the first refresh immediate, and the 25000 ms period repeats it until the
		// timer is cancelled by a later start or by onDestroy.
		timer.schedule(doAsynchronousTask, 0, 25000);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent arg0) {
		// Returning null means clients can't bind, so the service is driven only by startService
		// and stopService.
		return null;
	}

	@Override
	public void onDestroy() {
		// cancel the timer while destroying the service class.
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
		running = false;
	}

	public class LoginWebserivceCall extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			// login() writes its results into fields and shared state rather than returning them,
			// so the task result is always null.
			login();
			return null;

		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Runs on the main thread after login() finishes, whether or not it succeeded, since
			// login() catches its own exceptions; receivers learn the outcome from
			// Constant.statusLoggedIn.
			sendBroadcast(intent);
		}
	}

	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// A network that is still connecting also counts as online here.
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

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

			// Posts sUserName and sPassword to Constant.baseUrl plus /login.php from the
			// AsyncTask's worker thread; any exception here or in the parsing below skips the rest
			// of the method.
			result = HTTPUtils.doHTTPPostRequest(GATE_URL, nameValuePairs);
			Log.e(TAG, "login: " + URL);
			// Parse the JSON data
			JSONObject mainObj = new JSONObject(result);

			// getString throws when status is missing, which ends this refresh before
			// Constant.statusLoggedIn changes.
			status = mainObj.getString("status");
			Constant.statusLoggedIn = status;
			msg = mainObj.getString("msg");

			// Without a "0" object only status and msg are updated, and the previous permissions
			// stay in place.
			if (mainObj.has("0")) {
				JSONObject LoginObj = mainObj.getJSONObject("0");
				UserLoginDetailsModel userDetails = new UserLoginDetailsModel();
				JSONObject userdetailsObj = LoginObj.getJSONObject("userdetails");
				// Every userdetails key below follows one pattern: when present its string is
				// copied into userDetails, and when absent an empty string is stored, so a missing
				// field never ends the parse.
				if (userdetailsObj.has("nEmapId")
						&& userdetailsObj.getString("nEmapId") != null) {
					userDetails.setEmpId(userdetailsObj.getString("nEmapId"));
					userId=userdetailsObj.getString("nEmapId");
				} else {
					userDetails.setEmpId("");
					userId="";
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
					// The company id is persisted on every refresh, and set to an empty string
					// when the response omits it.
					AppSettings.setCompanyId(this, userdetailsObj.getString("nCompanyId"));
				} else {
					userDetails.setCompanyId("");
					AppSettings.setCompanyId(this,"");
				}

				if (userdetailsObj.has("sEmpName")
						&& userdetailsObj.getString("sEmpName") != null) {
					userDetails.setEmpName(userdetailsObj.getString("sEmpName"));
					userName=userdetailsObj.getString("sEmpName");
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
					userDetails.setEmpDepartment(userdetailsObj
							.getString("sEmpDepartment"));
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

				// permission maps each group name to an array of field names, for example
				// {"Add":["a","b"],"View":["c"]}; if that object is missing, this throws before
				// the shared list is cleared.
				JSONObject objData = LoginObj.getJSONObject("permission");
				// Clearing assumes PermissionType.onCreate has already created the list, which is
				// then refilled with this response's keys.
				PermissionType.permissionList.clear();
				Iterator<String> keysToCopyIterator = objData.keys();
				while (keysToCopyIterator.hasNext()) {
					String key = keysToCopyIterator.next();
					PermissionType.permissionList.add(key);
				}
				// An existing map is swapped for an empty one, so groups the server no longer
				// sends disappear; PermissionType.onCreate creates the first map.
				if (PermissionType.map != null) {
					PermissionType.map = null;
					PermissionType.map = new HashMap<String, ArrayList<String>>();
				}

				for (int i = 0; i < PermissionType.permissionList.size(); i++) {
					JSONArray permissionFields = objData
							.getJSONArray(PermissionType.permissionList.get(i));
					// Each group needs its own list because the map stores the reference; reusing
					// one list would make every key share the last group's fields.
					PermissionType.fieldList = new ArrayList<String>();
					PermissionType.fieldList.clear();
					for (int j = 0; j < permissionFields.length(); j++) {

						PermissionType.fieldList.add(permissionFields.get(j)
								.toString());
					}
					PermissionType.map.put(
							PermissionType.permissionList.get(i),
							PermissionType.fieldList);
				}
				// Reached only after the permission parse succeeds, so a failure above leaves the
				// stored employee id as it was.
				AppSettings.setEmpId(this, userId);
				if (PermissionType.map != null) {
					// The outer loop runs once per map entry, and every pass stores the same two
					// sets; with Add [a,b] and View [c], two passes each save {a,b} and {c}.
					for (int j = 0; j < PermissionType.map.size(); j++) {
						if (PermissionType.map.containsKey("Add")) {
							Set<String> AddSet = new HashSet<String>();

							for (int k = 0; k < PermissionType.map.get("Add")
									.size(); k++) {
								AddSet.add(PermissionType.map.get("Add").get(k));
							}
							AppSettings
									.setPermissioArrayAdd(
											getApplicationContext(),
											AddSet);
						} else {
							// A response without an Add group passes null to AppSettings instead
							// of an empty set.
							AppSettings
									.setPermissioArrayAdd(
											getApplicationContext(),
											null);
						}
						if (PermissionType.map.containsKey("View")) {
							Set<String> ViewSet = new HashSet<String>();
							for (int k = 0; k < PermissionType.map.get("View")
									.size(); k++) {
								ViewSet.add(PermissionType.map.get("View").get(
										k));
							}
							AppSettings.setPermissioArrayView(
									getApplicationContext(),
									ViewSet);
						} else {
							AppSettings.setPermissioArrayView(
									getApplicationContext(),
									null);
						}
					}
				}

			}
		} catch (Exception e) {
			// Any network or JSON failure is only printed; the broadcast still goes out from
			// onPostExecute.
			e.printStackTrace();
		}

	}
}
