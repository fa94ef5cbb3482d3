/*
 * Collects an email address, checks it, and posts it to the server's forgot-password endpoint on a
 * background task. The checks run in this order: the text is not empty, a network is available,
 * and it matches the platform email pattern. The task's background step writes the reply into the
 * status and msg fields, and its main-thread step then reads them to show the server message or an
 * error. While the screen is in the foreground it also listens for a broadcast. When the logged-in
 * flag reads "0", it shows a one-time blocking dialog and returns to the login screen.
 */
package com.talnovia.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.talnovia.R;
import com.talnovia.common.BaseActivity;
import com.talnovia.common.Constant;
import com.talnovia.common.HTTPUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ForgotPasswordActivity extends BaseActivity implements View.OnClickListener {

	private EditText edttxtEmail;
	private Button dialogButtonSubmit, dialogButtonCancel;
	private String forgot_email;
	/**
	 * msg and status are written by the background step in forgotPassword and read by
	 * onPostExecute on the main thread; AsyncTask runs the second only after the first returns.
	 */
	private String msg = "";
	private String status = "";
	private Intent permissionServiceIntent;
	IntentFilter intentFilter;
	StringBuilder messagesNew = new StringBuilder();
	/**
	 * Set on the first matching broadcast, so later broadcasts to this instance show no second
	 * removal dialog.
	 */
	private boolean loggedOutFlag = false;
	/**
	 * Holds only the task from the most recent submit, so that onDestroy can cancel it.
	 */
	private ForgotPasswordWebserivceCall forgotPasswordCall;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.forgotpassword_dialog);
		init();
	}

	public void init() {

		edttxtEmail = (EditText) findViewById(R.id.edtTxt_email);
		dialogButtonSubmit = (Button) findViewById(R.id.dialogButtonSubmit);
		dialogButtonCancel = (Button) findViewById(R.id.dialogButtonCancel);
		dialogButtonCancel.setOnClickListener(this);
		dialogButtonSubmit.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.dialogButtonCancel:
			finish();
			break;
		case R.id.dialogButtonSubmit:
			forgot_email = edttxtEmail.getText().toString().trim();
			if (forgot_email.length() > 0) {
				if (HTTPUtils.checkInternet(ForgotPasswordActivity.this)) {

					if (!Patterns.EMAIL_ADDRESS.matcher(edttxtEmail.getText().toString().trim()).matches()) {
						showMessageWithoutBack(ForgotPasswordActivity.this, "", "Please Enter Valid Email Address.");
						return;
					}
					forgotPasswordCall = new ForgotPasswordWebserivceCall();
					forgotPasswordCall.execute(forgot_email);
				} else {

					showMessageWithoutBack(ForgotPasswordActivity.this, "No Network Found", "Please Check Your Internet Connectivity...");
				}
			} else {
				showMessageWithoutBack(ForgotPasswordActivity.this, "", "Please enter email address.");
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Forgot Password webservice method
	 * 
	 * @param email
	 */
	public void forgotPassword(String email) {

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		try {

			Log.e("Email got", "======" + email);
			// The request carries the single form field sEmail. The reply must be a JSON object
			// holding both status and msg.
			nameValuePairs.add(new BasicNameValuePair("sEmail", email));

			String result = HTTPUtils.doHTTPPostRequest(
					Constant.baseUrl + "/forgotpassword.php", nameValuePairs);
			Log.e("RESULT", result);
			JSONObject mainObj = new JSONObject(result);
			// getString throws if the key is missing. The catch below then reports a failure.
			status = mainObj.getString("status");
			msg = mainObj.getString("msg");
		} catch (Exception e) {
			e.printStackTrace();
			// Resetting status sends onPostExecute to its error branch even if an earlier request
			// had succeeded.
			status = "";
			msg = "Something went wrong...";
		}
	}

	public class ForgotPasswordWebserivceCall extends AsyncTask<String, String, String> {

		ProgressDialog dialog;

		@Override
		protected void onPreExecute() {

			dialog = new ProgressDialog(ForgotPasswordActivity.this);
			dialog.setMessage("Loading");
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setCancelable(false);
			dialog.show();

			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {

			// params[0] is the trimmed address passed by onClick. The method returns null because
			// the outcome travels through the status and msg fields instead.
			String email_add = params[0];
			forgotPassword(email_add);
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			dialog.dismiss();

			// status is "1" only on a parsed reply that says so. A failed request leaves it ""
			// with a failure message in msg.
			if (status.equalsIgnoreCase("1")) {
				showMessage(ForgotPasswordActivity.this, "TalnoVia", msg);
				// The field is cleared only on success; after an error the address stays so it can
				// be corrected.
				edttxtEmail.setText("");
			} else {
				showMessage(ForgotPasswordActivity.this, "Error", msg);

			}
		}
	}
	@Override
	protected void onDestroy() {
		// A request still running when this screen goes (e.g. on rotation) closes its progress
		// dialog here and shows no result on the gone screen.
		if (forgotPasswordCall != null) {
			forgotPasswordCall.cancel(false);
			forgotPasswordCall.dialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.anim_hold_top, R.anim.anim_exit_in_left);
	}
	
	@Override
    protected void onResume(){
		super.onResume();
		// Rebuilt on each resume so that onPause has an intent with which to stop the permission
		// service.
		permissionServiceIntent = new Intent(this, PermissionService.class);
		
		intentFilter = new IntentFilter("ServiceCalling");
		// Receives only broadcasts with the action com.talnovia.activity. It is paired with the
		// unregister in onPause, so it is active only between resume and pause.
		registerReceiver(broadcastReceiver, new IntentFilter("com.talnovia.activity"));
 	}
	
    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(broadcastReceiver);
        // permissionServiceIntent is built in onResume, so it is always set by the time onPause runs.
        stopService(permissionServiceIntent);
    }
    
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
    	
        @Override
        public void onReceive(Context context, Intent intent) {
        	
        	// Joins every entry of PermissionType.permissionList with a trailing comma, so the
        	// list [A, B] gives "A,B,". For an empty list the loop body never runs, so messagesNew
        	// keeps its earlier value.
        	StringBuilder messages = new StringBuilder();
        	for(int i=0; i<PermissionType.permissionList.size(); i++){
        		messages.append(PermissionType.permissionList.get(i));
        		messages.append(",");
        		messagesNew = messages;
        	}
        	// Both conditions must hold. The flag is set before the dialog is built, so a
        	// broadcast arriving while the dialog is open does not stack another.
        	if(Constant.statusLoggedIn.equalsIgnoreCase("0") && (loggedOutFlag!=true)){
        		loggedOutFlag = true;

        		new AlertDialog.Builder(ForgotPasswordActivity.this)
                	.setCancelable(false)
                	.setMessage("You will not be able to access the application since you are deleted by our administrator.")
                	.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                		public void onClick(DialogInterface dialog, int which) {
                			dialog.dismiss();
                			// CLEAR_TOP removes any activities above an existing LoginActivity in
                			// the task. This screen then finishes with the enter animation.
                			Intent homeIntent = new Intent(getApplicationContext(), LoginActivity.class);
    		                	homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		                	startActivity(homeIntent);
    		                	overridePendingTransition(R.anim.anim_enter_from_left, R.anim.anim_hold_bottom);
    		                    finish();
                		}
                	})
                	.setIcon(android.R.drawable.ic_dialog_alert).show();
        	}
        }
    };
}
