/*
 * Runs the login screen. On creation it asks for any runtime permissions not yet granted, binds
 * the views and offers to open location settings when GPS is off. The login button checks the two
 * fields and starts LoginWebserivceCall, whose background step login() posts the credentials to
 * login.php, reads the JSON reply into a UserLoginDetailsModel and AppSettings, and fills the
 * static permission collections. The instance fields status, msg and userId carry the result from
 * the background thread to onPostExecute, which opens PermissionType when status is "1" and
 * otherwise shows msg. forgotPassword() and ForgotPasswordWebserivceCall follow the same pattern
 * against forgotpassword.php.
 */
package com.talnovia.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.talnovia.R;
import com.talnovia.common.AppSettings;
import com.talnovia.common.BaseActivity;
import com.talnovia.common.Constant;
import com.talnovia.common.GPSTracker;
import com.talnovia.common.HTTPUtils;
import com.talnovia.common.PermissionCheck;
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

/**
 * Login screen; showMessageWithoutBack, isOnline and prefsEditor are inherited from BaseActivity,
 * since this class does not declare them.
 */
@SuppressLint("NewApi")
public class LoginActivity extends BaseActivity {
	private static final String TAG = LoginActivity.class.getSimpleName();

	private Button btnLogin;
	private EditText edtloginEmail, edtloginPassword;
	private Dialog dialog;
	private TextView txtvwForgotPwd;
	/**
	 * status and msg are written by login() or forgotPassword() on a background thread and read in
	 * onPostExecute; "1" means success and "" means no usable reply, while userId holds the
	 * reply's nEmapId.
	 */
	private String status = "", msg = "", userId;
	private LocationManager lm;
    private GPSTracker gpsTracker;
	/**
	 * These static collections are shared by every instance and outlive the activity;
	 * permissionList holds the keys of the reply's "permission" object and map pairs each key with
	 * its string list.
	 */
	public static List<String> permissionList;
	public static HashMap<String, ArrayList<String>> map;
	public static ArrayList<String> fieldList;
	/**
	 * Set from sType in forgotPassword() or from sEmpUsername in login(), whichever ran last.
	 */
	public static String type;

	/**
	 * Request code sent with the permission prompt so its result can be matched to this request.
	 */
	private static final int APP_PERMISSIONS_CODE = 101;
	public static ArrayList<String> appPermissions;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.loginscreen);

		// init() must run before clickEvents(), because the listeners are attached to views that
		// init() looks up; reversing them would throw a NullPointerException.
		promptPermissionDialogs();
		init();
		clickEvents();
	}



	/**
	 * Collects each listed permission that is not granted and hands only those to PermissionCheck;
	 * for example, if only CAMERA is missing, the list holds just CAMERA.
	 */
	private void promptPermissionDialogs() {
		//Creating an empty arraylist of named  appPermissions. will be use for store permission required
		appPermissions = new ArrayList<>();


		//All the system permissions will be checked through this function and will be added to arraylist
		//if any of them is not permitted.


		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			appPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			appPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
		}

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET) !=
				PackageManager.PERMISSION_GRANTED) {
			appPermissions.add(Manifest.permission.INTERNET);
		}

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) !=
				PackageManager.PERMISSION_GRANTED) {
			appPermissions.add(Manifest.permission.CAMERA);
		}

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
				PackageManager.PERMISSION_GRANTED) {
			appPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
		}

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) !=
				PackageManager.PERMISSION_GRANTED) {
			appPermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
		}

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR) !=
				PackageManager.PERMISSION_GRANTED) {
			appPermissions.add(Manifest.permission.READ_CALENDAR);
		}

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE) !=
				PackageManager.PERMISSION_GRANTED) {
			appPermissions.add(Manifest.permission.ACCESS_NETWORK_STATE);
		}



		PermissionCheck.promptDialogForActivity(this, appPermissions, APP_PERMISSIONS_CODE);

	}


	public void init() {
		txtvwForgotPwd = (TextView) findViewById(R.id.login_txtvwForgotPwd);
		btnLogin = (Button) findViewById(R.id.login_btnEnter);

		// Transparent-themed dialog that onBackPressed dismisses if it is showing.
		dialog = new Dialog(this, R.style.ThemeTransparent);
		edtloginEmail = (EditText) findViewById(R.id.login_EdttxtEmail);
		edtloginEmail.setTypeface(Typeface.DEFAULT);
		edtloginPassword = (EditText) findViewById(R.id.login_EdttxtPassword);
		edtloginPassword.setTypeface(Typeface.DEFAULT);
		// Masks the password characters as they are typed.
		edtloginPassword
				.setTransformationMethod(new PasswordTransformationMethod());

		// Reset on each creation; login() clears permissionList itself but never clears map, so
		// entries in map persist until the activity is created again.
		permissionList = new ArrayList<String>();
		map = new HashMap<String, ArrayList<String>>();


        /*******GPS*********/
        lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            // If the GPS provider is off, a non-cancelable dialog forces a choice: Settings opens
            // the system location settings, and Cancel closes the login screen. An exception
            // during the check leaves the screen without this prompt.
            if(!lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ) {
                final AlertDialog.Builder alertDialog=new AlertDialog.Builder(this);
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
            }
        }catch(Exception e) { }

	}

	public void clickEvents() {

		txtvwForgotPwd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent i = new Intent(getApplicationContext(),
						ForgotPasswordActivity.class);
				// FLAG_ACTIVITY_CLEAR_TOP reuses an existing ForgotPasswordActivity in the back
				// stack and removes the activities above it, instead of stacking a second copy.
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				overridePendingTransition(R.anim.anim_enter_from_left,
						R.anim.anim_hold_bottom);
            }
		});

		btnLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				validate();
			}
		});

	}

	/**
	 * Runs on a background thread and posts sEmail to forgotpassword.php, then reads status, msg
	 * and userdetails.sType from the reply, with type defaulting to "". Unlike login(), it does
	 * not reset status first, so a network or JSON failure keeps the status left by an earlier
	 * call.
	 */
	public void forgotPassword(String email) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		try {

			nameValuePairs.add(new BasicNameValuePair("sEmail", email));

			String result = HTTPUtils.doHTTPPostRequest(Constant.baseUrl + "/forgotpassword.php",
					nameValuePairs);

			JSONObject mainObj = new JSONObject(result);

			status = mainObj.getString("status");
			msg = mainObj.getString("msg");


			JSONObject innerObj = mainObj.getJSONObject("userdetails");
			if (innerObj.has("sType")) {
				type = innerObj.getString("sType");
			} else {

				type = "";
			}


		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs on a background thread. A missing key read with getString or getJSONObject throws and
	 * jumps to the catch block, so everything after the failing read is skipped.
	 */
	public void login() {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		// Cleared first so that a failure before the reply's status is read leaves "", which
		// onPostExecute treats as a failed login.
		status = "";
		try {
			nameValuePairs
					.add(new BasicNameValuePair("sUserName",""+edtloginEmail.getText().toString().trim())
			);
			nameValuePairs
					.add(new BasicNameValuePair("sPassword",""+ edtloginPassword.getText().toString().trim())
			);

			String result = HTTPUtils.doHTTPPostRequest(Constant.baseUrl + "/login.php",
					nameValuePairs);
			Log.e(TAG, "login: login.php" );

			// Both entered values are saved before the reply is parsed, so they are stored even
			// when the server refuses the login.
			AppSettings.setLoginId(LoginActivity.this, edtloginEmail
					.getText().toString().trim());
			AppSettings.setLoginPwd(LoginActivity.this, edtloginPassword.getText().toString().trim());
			JSONObject mainObj = new JSONObject(result);

			status = mainObj.getString("status");
			msg = mainObj.getString("msg");

			// The user record and the permissions sit inside the object stored under the key "0",
			// not at the top level.
			JSONObject outerObj = mainObj.getJSONObject("0");

			UserLoginDetailsModel userDetails = new UserLoginDetailsModel();

			JSONObject innerObj = outerObj.getJSONObject("userdetails");
			// Each field follows the same pattern: has() guards the read, because getString throws
			// on a missing key, and an absent field becomes "".
			if (innerObj.has("nEmapId") && innerObj.getString("nEmapId") != null) {

					userDetails.setEmpId(innerObj.getString("nEmapId"));
					userId = innerObj.getString("nEmapId");
			} else {
				userDetails.setEmpId("");
				userId = "";
			}
			if (innerObj.has("sEmpCode") && innerObj.getString("sEmpCode") != null) {

					userDetails.setEmpCode(innerObj.getString("sEmpCode"));
			} else {
				userDetails.setEmpCode("");
			}
			// The company id is also written to AppSettings, as "" when it is absent, so an
			// earlier company id is replaced.
			if (innerObj.has("nCompanyId") && innerObj.getString("nCompanyId") != null) {

					userDetails.setCompanyId(innerObj.getString("nCompanyId"));

					AppSettings.setCompanyId(LoginActivity.this, innerObj.getString("nCompanyId"));
			} else {

				userDetails.setCompanyId("");

				AppSettings.setCompanyId(LoginActivity.this, "");

			}
			// The name reaches AppSettings only when it is present; when it is absent, the stored
			// username keeps its earlier value.
			if (innerObj.has("sEmpName") && innerObj.getString("sEmpName") != null) {

					userDetails.setEmpName(innerObj.getString("sEmpName"));

					AppSettings.setUsername(LoginActivity.this, innerObj.getString("sEmpName"));
			} else {
				userDetails.setEmpName("");
			}
			if (innerObj.has("sEmpContact") && innerObj.getString("sEmpContact") != null) {

					userDetails.setEmpContact(innerObj.getString("sEmpContact"));
			} else {
				userDetails.setEmpContact("");
			}
			if (innerObj.has("sEmpEmail") && innerObj.getString("sEmpEmail") != null) {

					userDetails.setEmpEmail(innerObj.getString("sEmpEmail"));
			} else {
				userDetails.setEmpEmail("");
			}
			if (innerObj.has("sEmpAddress") && innerObj.getString("sEmpAddress") != null) {

					userDetails.setEmpAddress(innerObj.getString("sEmpAddress"));
			} else {
				userDetails.setEmpAddress("");
			}
			if (innerObj.has("sEmpDesignation") && innerObj.getString("sEmpDesignation") != null) {

					userDetails.setEmpDesignation(innerObj
							.getString("sEmpDesignation"));
			} else {
				userDetails.setEmpDesignation("");
			}
			if (innerObj.has("sEmpDepartment") && innerObj.getString("sEmpDepartment") != null) {

					userDetails.setEmpDepartment(innerObj
							.getString("sEmpDepartment"));
			} else {
				userDetails.setEmpDepartment("");
			}
			if (innerObj.has("dEmpJoinDate") && innerObj.getString("dEmpJoinDate") != null) {

					userDetails.setEmpJoinDate(innerObj.getString("dEmpJoinDate"));
			} else {
				userDetails.setEmpJoinDate("");
			}
			if (innerObj.has("eStatus") && innerObj.getString("eStatus") != null) {

					userDetails.setStatus(innerObj.getString("eStatus"));
			} else {
				userDetails.setStatus("");
			}
			// type is overwritten with the username and persisted; when the field is absent, type
			// becomes "" but the stored value is left as it was.
			if (innerObj.has("sEmpUsername") && innerObj.getString("sEmpUsername") != null) {

					userDetails.setEmpUserName(innerObj.getString("sEmpUsername"));

					type = innerObj.getString("sEmpUsername");

					AppSettings.setEmpUsername(LoginActivity.this, type);
			} else {
				userDetails.setEmpUserName("");

				type = "";
			}
			if (innerObj.has("sPassword") && innerObj.getString("sPassword") != null) {

					userDetails.setPassword(innerObj.getString("sPassword"));
			} else {
				userDetails.setPassword("");
			}
			if (innerObj.has("dtCreatedDate") && innerObj.getString("dtCreatedDate") != null) {

					userDetails.setCreateDate(innerObj.getString("dtCreatedDate"));
			} else {
				userDetails.setCreateDate("");
			}
			if (innerObj.has("dtUpdatedDate") && innerObj.getString("dtUpdatedDate") != null) {

					userDetails.setUpdateDate(innerObj.getString("dtUpdatedDate"));
			} else {
				userDetails.setUpdateDate("");
			}
			// The company name is stored only when present, the same as the employee name.
			if (innerObj.has("sCmpName") && innerObj.getString("sCmpName") != null) {

					userDetails.setCompanyName(innerObj.getString("sCmpName"));

					AppSettings.setCmpUsername(LoginActivity.this, innerObj.getString("sCmpName"));
			} else {
				userDetails.setCompanyName("");
			}

			// Every key of this object names a permission group, and its value is a string array.
			// For example, {"Add":["A","B"],"View":["C"]} gives permissionList [Add, View] and map
			// Add→[A,B], View→[C]; the key order follows keys().
			JSONObject data = outerObj.getJSONObject("permission");

			permissionList.clear();

			Iterator<String> keysToCopyIterator = data.keys();

			while (keysToCopyIterator.hasNext()) {

				String key = keysToCopyIterator.next();
				permissionList.add(key);
			}

			for (int i = 0; i < permissionList.size(); i++) {

				JSONArray array = data.getJSONArray(permissionList.get(i));

				// A fresh list for each key gives every map entry its own list object.
				fieldList = new ArrayList<String>();
				fieldList.clear();

				for (int j = 0; j < array.length(); j++) {
					fieldList.add(array.get(j).toString());
				}

				map.put(permissionList.get(i), fieldList);

				// Called once per key with a trailing comma, e.g. "Add,".
				AppSettings.setPermissioArray(LoginActivity.this, permissionList.get(i)+",");
			}

			// Reached only if the whole permission block parsed, so a malformed "permission"
			// object leaves the stored employee id unchanged.
			AppSettings.setEmpId(LoginActivity.this, userId);

			// Each pass rewrites the same two settings, so the result matches a single pass. A
			// present group is copied into a HashSet, which merges duplicates ([A,A,B] becomes
			// {A,B}); an absent group stores null. If map is empty, neither setting is touched.
			if (map != null) {

				for (int i = 0; i < map.size(); i++) {

					if (map.containsKey("Add")) {

						Set<String> AddSet = new HashSet<String>();
						for (int j = 0; j < map.get("Add").size(); j++) {

							AddSet.add(map.get("Add").get(j));
						}

						AppSettings.setPermissioArrayAdd(
								getApplicationContext(), AddSet);
					} else {

						AppSettings.setPermissioArrayAdd(
								getApplicationContext(), null);
					}

					if (map.containsKey("View")) {

						Set<String> ViewSet = new HashSet<String>();
						for (int j = 0; j < map.get("View").size(); j++) {

							ViewSet.add(map.get("View").get(j));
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
			// A reply whose status was already read as "0" keeps that status and the server's msg.
			e.printStackTrace();
			// A refusal keeps the server's message; no reply, or a broken one, logs nobody in.
			if (!status.equals("0")) {
				status = "";
				msg = "Something went wrong...";
			}
		}
	}

	/**
	 * Both values are trimmed first, so a username of only spaces counts as empty. The request
	 * starts only when both fields are filled and isOnline() reports a connection.
	 */
	public void validate() {
		String emailString = edtloginEmail.getText().toString().trim();
		String passwordString = edtloginPassword.getText().toString().trim();

		if ((emailString.length() <= 0) && (passwordString.length() <= 0)) {
			showMessageWithoutBack(LoginActivity.this, "Error",
					"Please enter username and password");
		}
		else if (emailString.length() <= 0) {
			showMessageWithoutBack(LoginActivity.this, "Error",
					"Please enter username");
		}
		else if (passwordString.length() <= 0) {
			showMessageWithoutBack(LoginActivity.this, "Error",
					"Please enter password");
		}
		else {
			if (isOnline()) {
				// AsyncTask runs once per instance, so each press creates a new task.
				new LoginWebserivceCall().execute("Login");
			} else {
				showMessageWithoutBack(LoginActivity.this,
						"No Network Found",
						"Please Check Your Internet Connectivity...");
			}
		}
	}

	/**
	 * Shows a non-cancelable spinner while login() runs, then acts on status and msg once it has
	 * finished.
	 */
	public class LoginWebserivceCall extends AsyncTask<String, String, String> {
		ProgressDialog dialog;

		@Override
		protected void onPreExecute() {

			dialog = new ProgressDialog(LoginActivity.this);
			dialog.setMessage("Loading");
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setCancelable(false);
			dialog.show();

			super.onPreExecute();

		}

		@Override
		protected String doInBackground(String... params) {
			// Results are passed back through the activity's fields rather than the return value,
			// and onPostExecute runs only after this method returns, so it sees the final status.
			login();

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);


			// Dismissed only if still showing, before the outcome is acted on.
			if (dialog.isShowing()) {
				dialog.dismiss();
			}

			// Any status other than "1", including "" after a failure, shows msg as an error.
			if (status.equalsIgnoreCase("1")) {
				// Login state is recorded both in AppSettings and in the inherited preferences;
				// commit() writes the preferences synchronously before the next screen starts.
				AppSettings.setisLoggedIn(LoginActivity.this, true);
				Intent i = new Intent(getApplicationContext(),
						PermissionType.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				overridePendingTransition(R.anim.anim_enter_from_left,
						R.anim.anim_hold_bottom);
				prefsEditor.putBoolean("islogin", true);
				prefsEditor.putString("userId", userId);
				prefsEditor.commit();
				startActivity(i);
				// Finishing removes the login screen, so Back from PermissionType does not return
				// to it.
				finish();
			} else {
				showMessageWithoutBack(LoginActivity.this, "Error", msg);
			}

		}
	}

	/**
	 * Expects the email address as params[0]; running it with no argument throws
	 * ArrayIndexOutOfBoundsException in doInBackground.
	 */
	public class ForgotPasswordWebserivceCall extends AsyncTask<String, String, String> {
		ProgressDialog dialog;

		@Override
		protected void onPreExecute() {

			dialog = new ProgressDialog(LoginActivity.this);
			dialog.setMessage("Loading");
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setCancelable(false);
			dialog.show();

			super.onPreExecute();

		}

		@Override
		protected String doInBackground(String... params) {

			String email_add = params[0];

			forgotPassword(email_add);

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// Dismissed without an isShowing() check, unlike in the login task.
			dialog.dismiss();

			// On success, the server's msg is shown under the app title instead of "Error".
			if (status.equalsIgnoreCase("1")) {

				showMessageWithoutBack(LoginActivity.this, "TalnoVia", msg);

			} else {
				showMessageWithoutBack(LoginActivity.this, "Error", msg);
			}

		}
	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed() runs first, then the field dialog is dismissed and the exit
		// animation is set; any exception in those steps is caught and printed.
		super.onBackPressed();
		try {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			finish();
			overridePendingTransition(R.anim.anim_hold_top,
					R.anim.anim_exit_in_left);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
