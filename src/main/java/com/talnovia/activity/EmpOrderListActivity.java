/*
 * Shows the entries of the static ReviewOrderActivity.mProductList as label and value rows, and
 * sends the user on to HoseOrderActivity or OrderFinishActivity. onCreate calls init, which fills
 * llMain from that list once, and then clickEvents, which wires the back, add-more and next
 * buttons. generatePdf writes one landscape PDF per list entry to external storage.
 * CustomBaseAdapter binds EmpOrderDetailModel items to row views. As on the home screen, a
 * receiver active between onResume and onPause watches the shared logged-in status and sends a
 * deleted user back to LoginActivity.
 */
package com.talnovia.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.itextpdf.text.Document;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfWriter;
import com.talnovia.R;
import com.talnovia.common.BaseActivity;
import com.talnovia.common.Constant;
import com.talnovia.model.EmpOrderDetailModel;
import com.talnovia.model.KeyValue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class EmpOrderListActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private Button btnAddMore, btnNext, btnBack;


    private LinearLayout llMain;
    /**
     * Reassigned for each file in generatePdf, so it holds at most one stream at a time.
     */
    private FileOutputStream fileOut;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.emporderlist);
        // init has to run before clickEvents, because clickEvents sets listeners on the buttons
        // that init looks up.
        init();
        clickEvents();

    }

    public void init() {
        btnAddMore = (Button) findViewById(R.id.emporderlist_btnAddMore);
        btnNext = (Button) findViewById(R.id.emporderlist_btnNext);
        btnBack = (Button) findViewById(R.id.btnBack);

        llMain = (LinearLayout) findViewById(R.id.linearMain);

        final View v = new View(EmpOrderListActivity.this);


        // The static list is read only here, during onCreate. Later changes to it do not appear
        // until the activity is created again.
        for (int i = 0; i < ReviewOrderActivity.mProductList.size(); i++) {

            // Each row is inflated with a null parent, so the layout params of the row's root
            // element are ignored and addView gives the row default ones.
            final View child = this.getLayoutInflater().inflate(R.layout.roworderlist, null);
            final TextView name = (TextView) child.findViewById(R.id.emporderdetail_txtvwName);
            final TextView value = (TextView) child.findViewById(R.id.emporderdetail_txtvwValue);
            final View separator = new View(EmpOrderListActivity.this);
            name.setGravity(Gravity.TOP | Gravity.LEFT);
            Log.i("", ReviewOrderActivity.mProductList.get(i).getmKey() + "");
            Log.i("", ReviewOrderActivity.mProductList.get(i).getmValue() + "");
            KeyValue mKeyValue = ReviewOrderActivity.mProductList.get(i);
            name.setText(mKeyValue.getmKey() + ":");
            String _value = mKeyValue.getmValue();

            value.setText(_value + "");


            // A row is added only when its value is non-empty. For example, from ("Hose", "H1")
            // and ("Qty", "") only "Hose: H1" appears. Values must be non-null, or this equals
            // call throws.
            if (!_value.equals("")) {
                llMain.addView(child);
            }

            separator.setBackgroundResource(R.drawable.dot_line);

            // A dotted separator follows the "Date" row
            if (ReviewOrderActivity.mProductList.get(i).getmKey().equalsIgnoreCase("Date")) {
                // The separator is added even when the Date row was skipped for an empty value. A
                // new View is made on every pass because a view can have only one parent.
                llMain.addView(separator);
            }
        }

    }

    /**
     * Writes each entry to its own file in the root of external storage, named by the entry's
     * index. A three-entry list produces files "0", "1" and "2" and overwrites any earlier files
     * with those names.
     */
    private void generatePdf(ArrayList<KeyValue> mProductList) {

        for (int i = 0; i < mProductList.size(); i++) {

            try {
                File pdfFile = new File(Environment.getExternalStorageDirectory(), "" + i);
                // FileOutputStream truncates an existing file, so both branches end with an empty
                // file open for writing.
                if (pdfFile.exists()) {
                    fileOut = new FileOutputStream(pdfFile);
                } else {
                    pdfFile.createNewFile();
                    fileOut = new FileOutputStream(pdfFile);
                }

                // Uses landscape A4 with 50-point margins on every side. PdfWriter has to be
                // attached before open, and content can be added only between open and close.
                Document doc = new Document(PageSize.A4.rotate(), 50, 50, 50, 50);
                PdfWriter.getInstance(doc, fileOut);

                doc.open();

                Paragraph pR1 = new Paragraph();
                Font fontR1 = new Font();
                pR1.setAlignment(Paragraph.ALIGN_LEFT);
                fontR1.setSize(18);
                fontR1.setStyle(Font.NORMAL);

                pR1.setFont(fontR1);
                // The one paragraph holds "key: value" in an 18-point normal font, for example
                // "Hose: H1".
                pR1.add(mProductList.get(i).getmKey() + ": " + mProductList.get(i).getmValue());
                doc.add(pR1);


                try {
                    // The asset is decoded and re-encoded as PNG, because Image.getInstance here
                    // takes raw image bytes. The quality value of 100 has no effect on lossless
                    // PNG.
                    InputStream ims = getAssets().open("dot_line_light.png");
                    Bitmap bmp = BitmapFactory.decodeStream(ims);
                    ims.close();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
                    Image image = Image.getInstance(baos.toByteArray());
                    image.setAlignment(Image.LEFT);
                    doc.add(image);
                } catch (IOException ex) {
                    // An IOException here returns from the whole method, so no later entry gets a
                    // file. Any other exception goes to the outer catch, and the loop moves on to
                    // the next index.
                    return;
                }

                doc.close();

                fileOut.close();
            } catch (Exception e) {

            }

        }
    }

    public void clickEvents() {
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        btnAddMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // CLEAR_TOP brings an existing HoseOrderActivity in the task to the front and
                // finishes the screens above it, which includes this one if it sits higher in the
                // same task.
                Intent intent = new Intent(getApplicationContext(), HoseOrderActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                overridePendingTransition(R.anim.anim_enter_from_left, R.anim.anim_hold_bottom);
            }
        });


        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes to OrderFinishActivity with the same CLEAR_TOP behaviour as the add-more
                // button.
                Intent intent = new Intent(getApplicationContext(), OrderFinishActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                overridePendingTransition(R.anim.anim_enter_from_left, R.anim.anim_hold_bottom);
            }
        });

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    /**
     * Binds EmpOrderDetailModel items to orderlistrow views. The list is kept by reference, and it
     * must be non-null because the constructor reads its size at once.
     */
    public class CustomBaseAdapter extends BaseAdapter {
        Context context;

        ArrayList<EmpOrderDetailModel> rowItems;

        public CustomBaseAdapter(Context context, ArrayList<EmpOrderDetailModel> items) {
            this.context = context;
            this.rowItems = items;
            Log.e("row items size", "======" + rowItems.size());
        }

        @Override
        public int getCount() {
            return rowItems.size();
        }

        @Override
        public Object getItem(int arg0) {
            return rowItems.get(arg0);
        }

        @Override
        public long getItemId(int position) {
            // Item ids are just positions, so they do not stay stable when the list changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder = null;
            LayoutInflater mInflater = getLayoutInflater();

            // Each row view is inflated once, and its TextViews are cached in a ViewHolder stored
            // as the view's tag. Recycled views reuse that holder, so every field must be set
            // again below on each call, or old values would show.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.orderlistrow, null);
                holder = new ViewHolder();
                holder.txtvwSrNo = (TextView) convertView.findViewById(R.id.orderListRow_srno);
                holder.txtvwProductId = (TextView) convertView.findViewById(R.id.orderListRow_productNo);
                holder.txtvwDate = (TextView) convertView.findViewById(R.id.orderListRow_date);
                holder.txtvwHose = (TextView) convertView.findViewById(R.id.orderListRow_hose);
                holder.txtvwQty = (TextView) convertView.findViewById(R.id.orderListRow_qty);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Row numbers start at 1, so position 0 shows "1".
            holder.txtvwSrNo.setText("" + (position + 1));
            holder.txtvwProductId.setText(rowItems.get(position).getProductId());
            holder.txtvwDate.setText(rowItems.get(position).getRecertifyDate());
            // Concatenating with "" turns a null hose into the text "null".
            holder.txtvwHose.setText(rowItems.get(position).getHose() + "");
            Log.i("Constant.hosename", "*************" + Constant.HoseName);

            // The quantity is fixed at "1" for every row.
            holder.txtvwQty.setText("1");

            return convertView;
        }

        private class ViewHolder {
            TextView txtvwSrNo, txtvwProductId, txtvwDate, txtvwHose, txtvwQty, name, value;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        // overridePendingTransition has to follow finish to apply the exit animation to this
        // closing screen.
        overridePendingTransition(R.anim.anim_hold_top, R.anim.anim_exit_in_left);
    }

    @Override
    protected void onResume() {
        super.onResume();
        permissionServiceIntent = new Intent(EmpOrderListActivity.this, PermissionService.class);
        intentFilter = new IntentFilter("ServiceCalling");
        // This receiver is registered for the "com.talnovia.activity" action and must stay paired
        // with unregisterReceiver in onPause. permissionServiceIntent is created just above because onPause
        // uses it.
        registerReceiver(broadcastReceiver, new IntentFilter("com.talnovia.activity"));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes the receiver registered in onResume, then stops PermissionService with the
        // intent built there.
        unregisterReceiver(broadcastReceiver);
        stopService(permissionServiceIntent);
    }

    IntentFilter intentFilter;
    StringBuilder messagesNew = new StringBuilder();
    private Intent permissionServiceIntent;
    /**
     * Set by the first logged-out broadcast and never reset here, so the deletion dialog appears
     * at most once per instance.
     */
    private boolean loggedOutFlag = false;
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent intent) {

            StringBuilder messages = new StringBuilder();
            // Joins the permission names, each followed by a comma. messagesNew is replaced only
            // when the list has at least one entry.
            for (int i = 0; i < PermissionType.permissionList.size(); i++) {
                messages.append(PermissionType.permissionList.get(i));
                messages.append(",");
                messagesNew = messages;
            }

            // statusLoggedIn is compared with "0" ignoring case, so it must be non-null when a
            // broadcast arrives.
            if (Constant.statusLoggedIn.equalsIgnoreCase("0")) {
                if (!loggedOutFlag) {
                    loggedOutFlag = true;
                    // The dialog is not cancelable, so its single button, which opens
                    // LoginActivity with CLEAR_TOP and finishes this screen, is the only way to
                    // close it.
                    new AlertDialog.Builder(EmpOrderListActivity.this).setCancelable(false)
                            .setMessage("You will not be able to access the application since you are deleted by our administrator.")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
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
