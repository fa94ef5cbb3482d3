/*
 * Lets the user supply a product serial number, either by starting a barcode scan through ZXing's
 * IntentIntegrator or by typing digits into a dialog. Either path saves the serial under
 * "SerialNo" through the inherited prefsEditor and then opens RecertifyRemoveActivity. init sets
 * the screen title from the Constant flags, and clickEvents wires the buttons. While the screen is
 * resumed, a broadcast receiver rebuilds the permission list text. When Constant.statusLoggedIn is
 * "0", that receiver shows a one-time dialog that sends the user to LoginActivity. onPause undoes
 * what onResume registers.
 */
package com.talnovia.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.talnovia.R;
import com.talnovia.common.BaseActivity;
import com.talnovia.common.Constant;

public class ScanSerialActivity extends BaseActivity {

	private Button btnScan, btnSerial, btnBack;
	private RelativeLayout mRootLayout;
	private TextView title;
	private String result = "";
	private String msg = "";
	private Dialog dialog;
	/**
	 * Request code that onRequestPermissionsResult matches so it can start the scan once the user
	 * answers the permission prompt.
	 */
	private static final int CAMERA_PERMS = 3214;	
	/**
	 * Replaced on each broadcast with the comma-joined permission list, so a list of A and B
	 * becomes "A,B,".
	 */
	StringBuilder messagesNew = new StringBuilder();
	IntentFilter intentFilter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.scan_serial_screen);
		init();
		clickEvents();
	}

	/**
	 * The four flags are checked in this order, so when more than one is true the last true one
	 * wins. For example, btnRepair and btnRemove both true gives "Remove". When none is true, the
	 * title keeps its layout text.
	 */
	public void init() {
		mRootLayout = (RelativeLayout) findViewById(R.id.routesLayout);
		btnScan = (Button) findViewById(R.id.scan_serial_btnScanProduct);
		btnSerial = (Button) findViewById(R.id.scan_serial_btnSerial);
		title = (TextView) findViewById(R.id.title);
		btnBack = (Button) findViewById(R.id.btnBack);
		// A single Dialog is reused for every serial-entry tap; its content view is set again on
		// each tap.
		dialog = new Dialog(this);
		if (Constant.btnRepair) {
			title.setText("Repair");
		}

		if (Constant.btnRecertify) {
			title.setText("Recertify");
		}

		if (Constant.btnRemove) {
			title.setText("Remove");
		}

		if (Constant.btnAddNotes) {
			title.setText("Add Notes");
		}
	}

	public void clickEvents() {
		btnBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				ScanSerialActivity.this.onBackPressed();
			}
		});
		btnScan.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View view) 
			{
				// Below Android 6.0, permissions are granted at install time, so the scan starts
				// directly.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					// The permission request is made only when neither camera nor storage is
					// granted; in any other case the scan starts at once.
					if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
						requestPermissions(new String[]{ Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE},
								CAMERA_PERMS);
					} else {
						try 
						{
						// The scan runs in another activity, and its result comes back through
						// onActivityResult.
						IntentIntegrator integrator = new IntentIntegrator(ScanSerialActivity.this);
						integrator.initiateScan();
						} 
						catch (Exception e) 
						{
							e.printStackTrace();
							Toast.makeText(getApplicationContext(), "ERROR:" + e, Toast.LENGTH_LONG).show();
						}
					}
				}else{
						try 
							{
							IntentIntegrator integrator = new IntentIntegrator(ScanSerialActivity.this);
							integrator.initiateScan();
							} 
							catch (Exception e) 
							{
								e.printStackTrace();
								Toast.makeText(getApplicationContext(), "ERROR:" + e, Toast.LENGTH_LONG).show();
							}
				}

			}
		});


		btnSerial.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.setContentView(R.layout.cust_serial_dialog);
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
				dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				final EditText edttxtSerialNo =(EditText) dialog.findViewById(R.id.edtTxt_SerialNo);
				Button dialogButtonOk = (Button) dialog.findViewById(R.id.dialogButtonSubmit);
				dialogButtonOk.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.setCanceledOnTouchOutside(false);
						// Accepts digits only, so "12345" passes and "12A45" fails. The empty text
						// that the pattern would also match is already rejected by the length
						// check.
						String serialPattern="^[0-9]*$";
						// The text is trimmed first, so input of only spaces counts as empty.
						if (edttxtSerialNo.getText().toString().trim().length() <= 0) {
							Toast.makeText(ScanSerialActivity.this, "Please Enter The Serial Number", Toast.LENGTH_SHORT).show();
						}else{
							if (edttxtSerialNo.getText().toString().trim().matches(serialPattern)) {
								dialog.dismiss();
								Intent i = new Intent(ScanSerialActivity.this, RecertifyRemoveActivity.class);
								// commit writes the serial synchronously, so it is already stored
								// when the next activity starts.
								prefsEditor.putString("SerialNo", ""+edttxtSerialNo.getText().toString().trim());
								prefsEditor.commit();
								// If RecertifyRemoveActivity is already in the task, the
								// activities above it are cleared instead of stacking another
								// copy.
								i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(i);
							}else{
								Toast.makeText(ScanSerialActivity.this, "Please Enter Valid Serial No.", Toast.LENGTH_SHORT).show();
							}
						}
					}
				});
				dialog.show();
			}
		});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {

			case CAMERA_PERMS:
			{
				// Only the first result is checked, which is CAMERA because it comes first in the
				// requested array.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					IntentIntegrator integrator = new IntentIntegrator(this);
					integrator.initiateScan();
				}
				else {
					// When the system will not show a rationale for storage, the inherited
					// showAlertGotoSettings is called instead.
					if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE))
					{
						showAlertGotoSettings(ScanSerialActivity.this);
					}
				}
			}
			break;
		}
	}
	
	/**
	 * Builds a dialog whose only button, OK, dismisses it. The msg parameter shadows the field of
	 * the same name.
	 */
	public void Alert(final String msg) {
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		final AlertDialog alertDialog=builder.create();
		alertDialog.setMessage(msg);
		
		
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,"OK",
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						alertDialog.dismiss();
					}
				});
		
		alertDialog.show();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
		// A cancelled scan leaves the stored serial unchanged and keeps this screen open.
		if (resultCode == RESULT_OK) {
			
			prefsEditor.putString("SerialNo", result.getContents());
			prefsEditor.commit();
			
				Intent i = new Intent(getApplicationContext(), RecertifyRemoveActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			
			// Logs the barcode format and raw contents taken straight from the scanner's reply
			// extras.
			Log.i("Status", "======" + intent.getStringExtra("SCAN_RESULT_FORMAT"));
			Log.i("Result", "======" + intent.getStringExtra("SCAN_RESULT"));
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Finishes this screen and plays the exit animation pair used across these screens.
		ScanSerialActivity.this.finish();
		overridePendingTransition(R.anim.anim_hold_top, R.anim.anim_exit_in_left);
	}


	// For Change permission code

	private Intent permissionServiceIntent;

	@Override
	protected void onResume() {
		super.onResume();
		// Built here so that onPause has a service intent to pass to stopService.
		permissionServiceIntent = new Intent(ScanSerialActivity.this,
				PermissionService.class);

		intentFilter = new IntentFilter(
				"ServiceCalling");

		// The receiver is registered with its own filter for "com.talnovia.activity". It is
		// registered in onResume and unregistered in onPause, so it only receives broadcasts while
		// the screen is in front. The two calls must stay paired, or unregisterReceiver throws
		// IllegalArgumentException.
		this.registerReceiver(broadcastReceiver, new IntentFilter(
				"com.talnovia.activity"));
	}

	@Override
	public void onPause() {
		super.onPause();
		this.unregisterReceiver(broadcastReceiver);
		stopService(permissionServiceIntent);
	}

	/**
	 * Keeps the removed-account dialog to one per activity instance, even when several broadcasts
	 * arrive.
	 */
	private boolean loggedOutFlag = false;
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			StringBuilder messages = new StringBuilder();
			for (int i = 0; i < PermissionType.permissionList.size(); i++) {
				messages.append(PermissionType.permissionList.get(i));
				messages.append(",");
				// When the static list is empty the loop never runs, so messagesNew keeps its
				// previous value.
				messagesNew = messages;
			}

			// The string "0" is taken as the signal that the account was removed; the comparison
			// ignores case.
			if(Constant.statusLoggedIn.equalsIgnoreCase("0"))
			{
				if(!loggedOutFlag)
				{
					loggedOutFlag = true;
					// The dialog is not cancelable, so its button is the only way out, and that
					// button always leads to login.
					new AlertDialog.Builder(ScanSerialActivity.this)
							.setCancelable(false)
							.setMessage("You will not be able to access the application since you are deleted by our administrator.")
							.setPositiveButton(android.R.string.yes,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
											// Together with finish, this keeps the back button on
											// the login screen from returning here.
											intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
											startActivity(intent);
											overridePendingTransition(R.anim.anim_enter_from_left, R.anim.anim_hold_bottom);
											finish();
										}
									}).setIcon(android.R.drawable.ic_dialog_alert).show();
				}
			}
		}
	};

	}
