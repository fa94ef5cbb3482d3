/*
 * Home screen for customers with three tappable panels and a back button, all handled by one click
 * method. The products panel opens the product list. The calendar panel opens a date-picker
 * dialog, and the chosen day is passed on as text to the recertification calendar screen. The scan
 * panel launches a barcode scan whose result arrives in onActivityResult and opens the product
 * detail screen for that serial.
 */
package com.talnovia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.talnovia.R;
import com.talnovia.widget.CaldroidFragment;
import com.talnovia.widget.CaldroidListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Customer home screen: the product list, the recertification calendar and the product scan.
 */
public class Customer_HomeActivity extends FragmentActivity implements View.OnClickListener {

    private LinearLayout llProducts, llRecertifyCalendar, llScanProduct;
    private Button btnBack;
    private CaldroidFragment dialogCaldroidFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, or the window feature request throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.customer_home);
        llProducts = (LinearLayout) findViewById(R.id.ll_products);
        llRecertifyCalendar = (LinearLayout) findViewById(R.id.ll_recertify_calendar);
        llScanProduct = (LinearLayout) findViewById(R.id.ll_scan_product);
        btnBack = (Button) findViewById(R.id.btnBack);
        llProducts.setOnClickListener(this);
        llRecertifyCalendar.setOnClickListener(this);
        llScanProduct.setOnClickListener(this);
        btnBack.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Dispatches on the tapped view's id; any other id falls through with no action.
        switch (view.getId()) {
            case R.id.btnBack:
                onBackPressed();
                break;
            case R.id.ll_products:
                startActivity(new Intent(getApplicationContext(), Customer_Product_List.class));
                overridePendingTransition(R.anim.anim_enter_from_left, R.anim.anim_hold_bottom);
                break;
            case R.id.ll_recertify_calendar:
                // A new dialog fragment is built on each tap and kept in the field so the listener
                // can dismiss it.
                dialogCaldroidFragment = new CaldroidFragment();
                dialogCaldroidFragment.setCaldroidListener(new CaldroidListener() {
                    @Override
                    public void onSelectDate(Date date, View view) {
                        dialogCaldroidFragment.dismiss();
                        // Customer_recertify_cal matches this text to each product's dRecertification.
                        Intent intent = new Intent(getApplicationContext(), Customer_recertify_cal.class);
                        // Locale.US keeps the digits ASCII whatever the device locale, and month
                        // and day are padded to two digits in the yyyy-MM-dd form.
                        intent.putExtra("Date", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date));
                        startActivity(intent);
                        overridePendingTransition(R.anim.anim_enter_from_left, R.anim.anim_hold_bottom);
                    }

                    @Override
                    public void onChangeMonth(int month, int year) {
                    }

                    @Override
                    public void onLongClickDate(Date date, View view) {
                    }
                });
                // The tag names the dialog in the support fragment manager that this
                // FragmentActivity provides.
                dialogCaldroidFragment.show(getSupportFragmentManager(), "CALDROID_DIALOG_FRAGMENT");
                break;
            case R.id.ll_scan_product:
                // Starts the zxing scanner activity; its answer comes back through
                // onActivityResult.
                new IntentIntegrator(this).initiateScan();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returns null when the result does not belong to the scan request. getContents is null
        // when the user backs out of the scanner, so only a completed scan opens the detail
        // screen.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null && result.getContents() != null) {
            Intent intent = new Intent(getApplicationContext(), MarkerProductDetail.class);
            intent.putExtra("Serial", result.getContents());
            startActivity(intent);
            overridePendingTransition(R.anim.anim_enter_from_left, R.anim.anim_hold_bottom);
        }
    }
}
