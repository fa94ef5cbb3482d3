/*
 * Shows the employee home menu and decides where each tile tap goes by checking permission names
 * read from AppSettings. onCreate inflates the layout, init looks up the views, and clickEvents
 * makes this activity the listener for every control, so all taps go through one onClick that
 * switches on the view id. The order and edit tiles open their own screens. The remove, add-notes,
 * recertify and repair tiles first write the static Constant.btn* flags and then open
 * ScanSerialActivity. Between onResume and onPause a broadcast receiver rebuilds the permission
 * text and, when Constant.statusLoggedIn is "0", shows a one-time dialog that returns the user to
 * LoginActivity.
 */
package com.talnovia.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.talnovia.R;
import com.talnovia.common.AppSettings;
import com.talnovia.common.BaseActivity;
import com.talnovia.common.Constant;

import java.util.Set;

public class EmpHomeActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Set to the activity itself when the object is built, so it serves as an activity context for
     * the recertify intent and its denial message.
     */
    private Context mContext = this;
    private static final String TAG = EmpHomeActivity.class.getSimpleName();

    private LinearLayout llHoseOrder, llEditOrder, llRepairOrder, llRemoveOrder, llRecertifyOrder, llAddNotes;
    private Button btnBack;
    private Dialog mDialog, dialog;
    private Intent permissionServiceIntent;
    /**
     * Holds the comma-joined permission list built in the receiver. It is reassigned only inside
     * that loop, so an empty permission list leaves the earlier value in place.
     */
    StringBuilder messagesNew = new StringBuilder();
    /**
     * Set on the first logged-out broadcast and never cleared in this class, so each activity
     * instance shows the deletion dialog at most once, however often the broadcast repeats.
     */
    private boolean loggedOutFlag = false;
    private String status = "", msg = "";

    EditText edttxtAddNote, edttxtSerialNo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, because Android rejects window
        // feature requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.homescreen_emp2);
        // init has to run before clickEvents, which uses the views that init looks up. In the
        // reverse order the first setOnClickListener call would throw a NullPointerException.
        init();
        clickEvents();
    }

    public void init() {
        llHoseOrder = (LinearLayout) findViewById(R.id.ll_hose_order);
        llEditOrder = (LinearLayout) findViewById(R.id.ll_edit_order);
        llRemoveOrder = (LinearLayout) findViewById(R.id.ll_remove_order);
        llRepairOrder = (LinearLayout) findViewById(R.id.ll_repair_order);
        llAddNotes = (LinearLayout) findViewById(R.id.ll_add_notes);
        llRecertifyOrder = (LinearLayout) findViewById(R.id.ll_re_certify_order);
        btnBack = (Button) findViewById(R.id.btnBack);
        mDialog = new Dialog(EmpHomeActivity.this, R.style.ThemeTransparent);
        dialog = new Dialog(EmpHomeActivity.this, R.style.ThemeTransparent);
    }

    @SuppressLint("NewApi")
    public void clickEvents() {
        // Every control uses this activity as its listener, so a new tile needs both a listener
        // here and a matching case in onClick.
        btnBack.setOnClickListener(this);
        llHoseOrder.setOnClickListener(this);
        llEditOrder.setOnClickListener(this);
        llRemoveOrder.setOnClickListener(this);
        llRepairOrder.setOnClickListener(this);
        llAddNotes.setOnClickListener(this);
        llRecertifyOrder.setOnClickListener(this);


    }

    @Override
    public void onClick(View view) {

        // Each permission case reads the set again on every tap. If the set is null or empty the
        // tap does nothing and shows no message. If the set is non-empty but lacks the required
        // name, a denial message is shown.
        switch (view.getId()) {

            case R.id.btnBack:
                onBackPressed();
                break;

            case R.id.ll_hose_order:

                // The order and edit tiles both require the entry "Order". For example, with the
                // set {Order, Repair} this tile opens CategoryProduct, the repair tile opens
                // ScanSerialActivity, and the remove tile shows its denial message.
                Set<String> HoseOrder = AppSettings.getPermissioArrayAdd(getApplicationContext());
                if (HoseOrder != null && HoseOrder.size() > 0) {
                    if (HoseOrder.contains("Order")) {
                        Intent intent1 = new Intent(getApplicationContext(), CategoryProduct.class);
                        startActivity(intent1);
                        overridePendingTransition(R.anim.anim_enter_from_left, R.anim.anim_hold_bottom);
                    } else {
                        showMessageWithoutBack(EmpHomeActivity.this, "TalnoVia", "You don't have permission to order products.");
                    }
                }


                break;
            case R.id.ll_edit_order:

                Set<String> EditOrder = AppSettings.getPermissioArrayAdd(getApplicationContext());
                if (EditOrder != null && EditOrder.size() > 0) {
                    if (EditOrder.contains("Order")) {
                        Intent intent = new Intent(getApplicationContext(), CategorySelectionToEditActivity.class);
                        startActivity(intent);

                        overridePendingTransition(R.anim.anim_enter_from_left, R.anim.anim_hold_bottom);
                    } else {
                        showMessageWithoutBack(EmpHomeActivity.this, "TalnoVia", "You don't have permission to order products.");
                    }

                }
                break;
            case R.id.ll_remove_order:

                Set<String> RemoveOrder = AppSettings.getPermissioArrayAdd(getApplicationContext());
                if (RemoveOrder != null && RemoveOrder.size() > 0) {
                    if (RemoveOrder.contains("Remove")) {
                        // All four Constant flags are written, not only the one set to true, so a
                        // true value left by an earlier tile is cleared. The flags are static and
                        // keep their values after this screen closes.
                        Constant.btnAddNotes = false;
                        Constant.btnRecertify = false;
                        Constant.btnRemove = true;
                        Constant.btnRepair = false;
                        Intent intent1 = new Intent(EmpHomeActivity.this, ScanSerialActivity.class);

                        // FLAG_ACTIVITY_CLEAR_TOP brings an existing ScanSerialActivity in the
                        // task to the front and closes any screens above it, instead of stacking a
                        // second copy.
                        intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent1);

                        overridePendingTransition(R.anim.anim_enter_from_left, R.anim.anim_hold_bottom);
                    } else {
                        showMessageWithoutBack(EmpHomeActivity.this, "TalnoVia", "You don't have permission to remove products.");
                    }

                }
                break;

            case R.id.ll_add_notes:

                Set<String> AddNotes = AppSettings.getPermissioArrayAdd(getApplicationContext());
                if (AddNotes != null && AddNotes.size() > 0) {
                    if (AddNotes.contains("Add Notes")) {
                        Constant.btnAddNotes = true;
                        Constant.btnRecertify = false;
                        Constant.btnRemove = false;
                        Constant.btnRepair = false;
                        Intent in = new Intent(EmpHomeActivity.this, ScanSerialActivity.class);
                        in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(in);
                        overridePendingTransition(R.anim.anim_enter_from_left, R.anim.anim_hold_bottom);
                    } else {
                        showMessageWithoutBack(EmpHomeActivity.this, "TalnoVia", "You don't have permission to add notes products.");
                    }

                }
                break;

            case R.id.ll_re_certify_order:

                Set<String> RecertifyOrder = AppSettings.getPermissioArrayAdd(getApplicationContext());
                if (RecertifyOrder != null && RecertifyOrder.size() > 0) {
                    // The check needs the exact entry "Recertifty", because Set.contains compares
                    // whole strings and is case-sensitive.
                    if (RecertifyOrder.contains("Recertifty")) {
                        Constant.btnAddNotes = false;
                        Constant.btnRecertify = true;
                        Constant.btnRemove = false;
                        Constant.btnRepair = false;
                        Intent in = new Intent(mContext, ScanSerialActivity.class);
                        in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(in);
                        overridePendingTransition(R.anim.anim_enter_from_left, R.anim.anim_hold_bottom);
                    } else {
                        showMessageWithoutBack(mContext, "TalnoVia", "You don't have permission to recertifty products.");
                    }

                    break;
                }
                break;


            case R.id.ll_repair_order:

                Set<String> RepairOrder = AppSettings.getPermissioArrayAdd(getApplicationContext());
                if (RepairOrder != null && RepairOrder.size() > 0) {
                    if (RepairOrder.contains("Repair")) {
                        Constant.btnAddNotes = false;
                        Constant.btnRecertify = false;
                        Constant.btnRemove = false;
                        Constant.btnRepair = true;
                        // This path starts ScanSerialActivity without CLEAR_TOP, so a new instance
                        // is pushed onto the stack even if one already exists.
                        Intent intent1 = new Intent(EmpHomeActivity.this, ScanSerialActivity.class);

                        startActivity(intent1);


                        overridePendingTransition(R.anim.anim_enter_from_left, R.anim.anim_hold_bottom);
                    } else {
                        showMessageWithoutBack(EmpHomeActivity.this, "TalnoVia", "You don't have permission to repair products.");
                    }
                }

                break;


        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Only request code 0 with RESULT_OK is handled. The SCAN_RESULT extra is saved under
        // "SerialNo" through the inherited prefsEditor, and commit writes it synchronously, so the
        // value is stored before RecertifyRemoveActivity starts.
        if (requestCode == 0) {

            if (resultCode == RESULT_OK) {

                prefsEditor.putString("SerialNo", intent.getStringExtra("SCAN_RESULT"));
                prefsEditor.commit();
                Intent in = new Intent(getApplicationContext(), RecertifyRemoveActivity.class);
                in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(in);

            }

        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        // overridePendingTransition has to follow finish to apply the hold-top and exit-left
        // animation to this closing screen.
        overridePendingTransition(R.anim.anim_hold_top, R.anim.anim_exit_in_left);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // permissionServiceIntent is created here because onPause passes it to stopService. onPause
        // therefore must always follow this method.
        permissionServiceIntent = new Intent(EmpHomeActivity.this, PermissionService.class);
        intentFilter = new IntentFilter("ServiceCalling");
        // This receiver is registered for the "com.talnovia.activity" action. It is paired with
        // unregisterReceiver in onPause, and unregistering a receiver that is not registered
        // throws, so the two calls must stay together.
        registerReceiver(broadcastReceiver, new IntentFilter("com.talnovia.activity"));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes the receiver registered in onResume, so broadcasts sent while the screen is
        // paused are not handled here, then stops PermissionService with the intent built in
        // onResume.
        unregisterReceiver(broadcastReceiver);
        stopService(permissionServiceIntent);
    }

    IntentFilter intentFilter;
    /**
     * Runs only while the activity is resumed. Each broadcast rebuilds the permission text and
     * checks the shared logged-in status.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent intent) {

            StringBuilder messages = new StringBuilder();
            // Each permission is followed by a comma, so the list ["Order", "Repair"] becomes
            // "Order,Repair," with a trailing comma.
            for (int i = 0; i < PermissionType.permissionList.size(); i++) {
                messages.append(PermissionType.permissionList.get(i));
                messages.append(",");
                messagesNew = messages;
            }
            // statusLoggedIn is compared with "0" ignoring case. It must be non-null, or
            // equalsIgnoreCase throws inside the receiver.
            if (Constant.statusLoggedIn.equalsIgnoreCase("0")) {
                if (!loggedOutFlag) {
                    loggedOutFlag = true;
                    // The dialog is not cancelable, so back presses and outside taps do not close
                    // it and its single button is the only way out.
                    new AlertDialog.Builder(EmpHomeActivity.this).setCancelable(false)
                            .setMessage("You will not be able to access the application since you are deleted by our administrator.")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                                    // CLEAR_TOP returns to an existing LoginActivity in the task
                                    // and closes the screens above it, and finish removes this
                                    // screen as well.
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
