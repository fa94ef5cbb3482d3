/*
 * Records a repair, recertification, removal or note against the one product serial saved in
 * default shared preferences. The static flags in Constant pick the mode when the screen is set
 * up. Once both storage permissions are held, setup looks up the order id for the serial, reads a
 * GPS position and turns it into an address, each in a background task. Submitting starts a chain
 * of AsyncTasks: recertify fetches product history, then order details, writes a PDF under the
 * app's files directory, posts the record and, after OK, uploads the PDF; repair skips the history
 * step; remove and add-note post directly. The tasks pass data to one another through activity
 * fields such as result, status, msg, orderId, latitude, city, productDetailModel,
 * useCurrentLocation and isUpdate, so each step depends on the steps before it having run.
 */
package com.talnovia.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.itextpdf.text.Document;
import com.itextpdf.text.Font;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.draw.LineSeparator;
import com.talnovia.R;
import com.talnovia.common.AppSettings;
import com.talnovia.common.Constant;
import com.talnovia.common.GPSTracker;
import com.talnovia.common.HTTPUtils;
import com.talnovia.common.PermissionCheck;
import com.talnovia.model.Hose_order_Model;
import com.talnovia.model.KeyValue;
import com.talnovia.model.Product_Detail_Model;
import com.talnovia.model.ScanDataModel;
import com.talnovia.model.SpinnerModel;
import com.talnovia.widget.CaldroidFragment;
import com.talnovia.widget.CaldroidListener;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecertifyRemoveActivity extends FragmentActivity {

    /**
     * Request code handed to PermissionCheck when asking for storage access.
     * onRequestPermissionsResult does not compare the code it receives, so any permission result
     * that reaches this activity decides whether setup runs or the screen closes.
     */
    private static final int STORAGE_REQUEST_PERMISSION = 101;
    private static final String TAG = RecertifyRemoveActivity.class.getSimpleName();
    /**
     * The activity itself as a Context, used for progress dialogs, permission checks and settings
     * reads inside inner classes, where this would refer to the inner object instead.
     */
    private Context mContext = this;
    private ListView listview;
    private TextView txtvwProductSerialNo;
    private TextView txtvwReason;
    private Button btnCalendar, btnRecertifyRemove, btnBrowse,btnBack;
    private TextView txtvwTitle;
    private TextView txtvwDateTitle;
    private EditText edtRecertifyReason;
    private TextView txtvwRectify;
    /**
     * Created once in init and reused each time the calendar opens; the calendar button sets its
     * listener again before every show.
     */
    private CaldroidFragment dialogCaldroidFragment;
    /**
     * Scan entries of the product that parse() is working on. A fresh list is made for each
     * product and handed to that product's model, so afterwards this field holds the last
     * product's entries.
     */
    private ArrayList<ScanDataModel> ScanDataListProductName;
    /**
     * Products filled by parse() from the full product list; ProductListWebserivceCall searches it
     * for the saved serial to prefill the date field.
     */
    private ArrayList<Product_Detail_Model> productslistProductName;
    private LinearLayout dateLayout;
    private LinearLayout linearAdd;
    /**
     * Scaled copy of the last picked image, set in LoadImagesFromSDCard.doInBackground.
     * onPostExecute only checks it for null before it builds the preview from the file path.
     */
    private Bitmap bmp;
    /**
     * Shared by several tasks. result holds the last raw reply of the search, list and post
     * requests, and status and msg are set by the parsers and by the add-note task, so whichever
     * task ran last decides what a later reader sees.
     */
    private String result, msg, status;
    /**
     * Static, so every instance shares it; convertImageUriToFile replaces it on each lookup.
     * managedQuery hands the cursor's lifetime to the activity, which is why nothing here closes
     * it.
     */
    static Cursor cursor = null,cursor1;
    /**
     * JPEG stream of the latest preview, replaced each time a picture is shown; readFully uses its
     * own local stream of the same name.
     */
    public static ByteArrayOutputStream baos;
    /**
     * JPEG bytes of the 100 by 100 preview, copied from baos in
     * LoadImagesFromSDCard.onPostExecute.
     */
    private byte[] byteArray;
    /**
     * Position read from GPSTracker once in init. After a No answer in the recertify flow,
     * ProducthistoryParams replaces both with the first scan entry's coordinates, and the request
     * builders send whatever these hold when they run.
     */
    private double latitude, longitude;
    /**
     * Filled by GetLocation from the geocoding reply, or by ProducthistoryParams from the first
     * scan entry after No. Until one of them sets a value the field is null, and the "" +
     * concatenation in the request builders turns that null into the text null.
     */
    private String city, state, country;
    /**
     * formatted_address of the first geocoding result; both PDFs print it on the Address line.
     */
    private String addressMain;
    private Dialog myDialog;
    /**
     * Labels for the picture menu. StatusListDetails acts on each row's position, so the order
     * camera, library, cancel must stay matched to positions 0, 1 and 2 there.
     */
    public ArrayList<String> listOfOptions_menubar = new ArrayList<String>();
    /**
     * MediaStore row made in init for the camera to write into. It stays null when the insert
     * fails, and the camera row then does nothing.
     */
    private Uri imageUri = null;
    private ImageView uploadPic;
    private Uri picUri = null;
    private Uri uri = null;
    private Intent permissionServiceIntent;
    IntentFilter intentFilter;
    /**
     * Static path of the last image looked up, set in convertImageUriToFile and cleared in
     * initView, because a static value survives from an earlier screen. Both the note upload and
     * the preview decode read it.
     */
    static String camera_pathname;
    /**
     * Built in initView only when the device is online; otherwise it stays null, and that null is
     * what the calendar button passes to setCaldroidListener.
     */
    private CaldroidListener listener;
    /**
     * Raw reply of the product history request, parsed straight away in ProducthistoryParams.
     */
    private String Searchresult;
    /**
     * Serial read from preferences, empty when the preference is missing. Every request, PDF line
     * and upload in this screen sends this value.
     */
    private String serialNo = "";
    /**
     * Set by parseProductListSearch from the first search hit. It stays empty until that
     * background task has finished, and the repair and recertify flows pass it to the order detail
     * request.
     */
    private String orderId = "";
    /**
     * Category from the history reply. The recertification PDF leaves out the category line when
     * it is empty, while the repair PDF prints the line either way.
     */
    private String categoryName = "";
    /**
     * Comma-joined permission list rebuilt by the broadcast receiver; it is only assigned when the
     * list has at least one entry.
     */
    StringBuilder messagesNew = new StringBuilder();
    private Bitmap bitmap;
    /**
     * Key lists that ProducthistoryParams uses to choose which reply fields become rows. They are
     * only ever appended to and sorted, so keys from earlier products stay in them while later
     * products are processed.
     */
    private ArrayList<String> arrayListJsonKeys;
    private ArrayList<String> arrayListHiddenKeys;
    private ArrayList<String> arrayListDynamic;
    private ArrayList<String> arrayListTop, arrayListBottom;
    /**
     * Output stream shared by both PDF writers. Each writer opens a new stream over Product.pdf
     * and closes it on its success path and on its failure path.
     */
    private FileOutputStream fileOut;
    /**
     * Time the screen was set up, formatted once in initView. Requests, PDFs and the Order Date
     * row all reuse this value rather than the time of submission.
     */
    private String currTime;
    /**
     * Detail fields of the first order found, set by WSGetOrderDetailList. It is null when the
     * order was not found, and both PDF writers then throw at the field loop and stop writing.
     */
    private Product_Detail_Model productDetailModel;
    /**
     * Makes the forced logout dialog appear once per activity instance even if the broadcast
     * repeats; nothing resets it.
     */
    private boolean loggedOutFlag = false;
    /**
     * Answer to the location question, true after Yes. ProducthistoryParams keeps the GPS position
     * when true and loads the first scan's position when false, and AddNoteWebserivceCall sends
     * empty location fields when false.
     */
    private boolean useCurrentLocation = false;
    /**
     * Sent to the server as IsUpdateLocation: 1 after Yes, 0 after No and for every removal.
     */
    private int isUpdate;
    /**
     * Rows gathered by ProducthistoryParams. WSGetOrderDetailList only checks that the list is not
     * empty before it writes the recertification PDF and posts.
     */
    ArrayList<KeyValue> mProductList = new ArrayList<>();
    GPSTracker gpsTracker;
    /**
     * The onCreate parameter has the same name and hides this field, so onCreate does not set it.
     * clickEvents copies whatever the field holds, and while it is null the calendar takes the
     * fresh-arguments branch.
     */
    Bundle savedInstance;

    /**
     * Setup needs both storage permissions. When either one is missing the screen stays empty
     * until onRequestPermissionsResult runs initView after a grant.
     */
    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // Must come before setContentView; the platform throws if a window feature is requested
        // after content has been set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.recertify_remove_screen);

        if (ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            initView();
        } else {
            ArrayList<String> permissionList = new ArrayList<>();
            permissionList.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            permissionList.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
            PermissionCheck.promptDialogForActivity((Activity) mContext, permissionList, STORAGE_REQUEST_PERMISSION);
        }
    }

    SharedPreferences mPrefs;
    SharedPreferences.Editor prefsEditor;

    /**
     * Runs setup in a fixed order. The serial must be read before the order search starts, because
     * that task sends serialNo, and init must bind the views before clickEvents attaches listeners
     * to them.
     */
    private void initView() {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = mPrefs.edit();
        serialNo = mPrefs.getString("SerialNo", "");
        Log.e(TAG, "onPostExecute: serialNo: " + serialNo);
        // Starts the search in the background and returns at once; orderId is filled only when the
        // task's doInBackground ends, so a submit made before then sends an empty order id.
        getOrderIdFromProductListSearch();

        camera_pathname = null;

        //getting the current date format
        Calendar c = Calendar.getInstance();
        // HH gives a 24-hour hour and a appends the AM/PM marker, so three in the afternoon prints
        // as 15:00:00 PM after the month-day-year part.
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss a");
        currTime = sdf.format(c.getTime());

        init();
        clickEvents();

        if (isOnline()) {
            // A picked date is stored as yyyy-MM-dd text in txtvwRectify. That text is what the
            // submit handler checks and what the requests and PDFs use.
            final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

            listener = new CaldroidListener() {
                @Override
                public void onSelectDate(Date date, View view) {
                    // Closes the calendar before writing the chosen date, so one tap both selects
                    // and dismisses.
                    dialogCaldroidFragment.dismiss();
                    txtvwRectify.setText(formatter.format(date));
                }

                @Override
                public void onChangeMonth(int month, int year) {
                    String text = "month: " + month + " year: " + year;
                }

                @Override
                public void onLongClickDate(Date date, View view) {
                }
            };
        } else {
            // showMessage closes the screen when OK is pressed, so without a network the user
            // cannot stay on this screen.
            showMessage(RecertifyRemoveActivity.this, "TalnoVia", "Please check the network connectivity!!");

        }
    }

    /**
     * Called with the answer to the storage request made in onCreate.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first entry of grantResults decides whether the screen is set up. A denial, or
        // an empty result from an interrupted request, closes the screen.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "onRequestPermissionsResult: on grant");
            initView();
        } else {
            onBackPressed();
            Toast.makeText(this, "Permission denied", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Request 1 is the camera, which saved into imageUri and returns no useful data, so that URI
     * is looked up. Request 2 is the library pick, whose URI arrives in data. Both reduce the
     * image to its MediaStore id and load it in the background; a cancelled result does nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e("Request Code->", requestCode + "..." + resultCode);
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                String imageId = convertImageUriToFile(imageUri, RecertifyRemoveActivity.this);
                new LoadImagesFromSDCard().execute("" + imageId);
            }
        } else if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    try {
                        uri = data.getData();
                        // A lookup that throws for the picked item is logged, and the screen stays
                        // as it was.
                        String imageId = convertImageUriToFile(uri, RecertifyRemoveActivity.this);
                        new LoadImagesFromSDCard().execute("" + imageId);
                    } catch (Exception e) {
                        Log.i("Exception", "" + e);
                    }
                }
            }
        }
    }

    /**
     * Looks up a content URI in MediaStore and returns its _ID as text, or "0" when the query has
     * no rows. As a side effect it stores the file path in the static camera_pathname, which the
     * preview and the note upload read later.
     */
    public static String convertImageUriToFile(Uri imageUri, Activity activity) {
        int imageID = 0, thumbID = 0;
        // Media._ID and Thumbnails._ID both name the _id column, so imageID and thumbID are read
        // from the same column and hold the same value.
        String[] proj = {MediaStore.Images.Media.DATA,
                MediaStore.Images.Media._ID,
                MediaStore.Images.Thumbnails._ID,
                MediaStore.Images.ImageColumns.ORIENTATION};
        // getColumnIndexOrThrow throws when a requested column is absent, so a URI whose provider
        // exposes no DATA column ends the lookup with an exception.
        cursor = activity.managedQuery(imageUri, proj, null, null, null);
        int columnIndex = cursor
                .getColumnIndexOrThrow(MediaStore.Images.Media._ID);
        int columnIndexThumb = cursor
                .getColumnIndexOrThrow(MediaStore.Images.Thumbnails._ID);
        int file_ColumnIndex = cursor
                .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        int size = cursor.getCount();
        // With no rows, imageID stays 0 and camera_pathname keeps whatever value it had before.
        if (size == 0) {
        } else {
            if (cursor.moveToFirst()) {
                imageID = cursor.getInt(columnIndex);
                thumbID = cursor.getInt(columnIndexThumb);
                String Path = cursor.getString(file_ColumnIndex);
                // Later steps use this path; the id only lets LoadImagesFromSDCard reopen the
                // item.
                camera_pathname = Path;
                String CapturedImageDetails = " CapturedImageDetails : \n\n"
                        + " ImageID :" + imageID + "\n"
                        + " ThumbID :" + thumbID + "\n" + " Path :" + Path
                        + "\n";

            }
        }
        // For example, a row whose _ID is 42 returns "42", and an empty result returns "0".
        return "" + imageID;
    }

    /**
     * Binds the views, reads the position, starts the address lookup, creates the camera target
     * and then applies the mode flags. The option labels are appended on every call, so a second
     * call would list them twice in the picture menu.
     */
    public void init() {
        arrayListHiddenKeys = new ArrayList<String>();
        arrayListDynamic = new ArrayList<String>();
        arrayListJsonKeys = new ArrayList<String>();
        arrayListTop = new ArrayList<String>();
        arrayListBottom = new ArrayList<String>();
        uploadPic = (ImageView) findViewById(R.id.order_uploadpic);
        listOfOptions_menubar.add("Take New Photo");
        listOfOptions_menubar.add("Choose From Library");
        listOfOptions_menubar.add("Cancel");
        txtvwRectify = (TextView) findViewById(R.id.txtvwReCertify);
        btnCalendar = (Button) findViewById(R.id.btnCalendar);
        txtvwTitle = (TextView) findViewById(R.id.recertify_remove_txtvwTitle);
        txtvwProductSerialNo = (TextView) findViewById(R.id.recertify_remove_txtvwProductSerialNo);
        txtvwReason = (TextView) findViewById(R.id.recertify_remove_txtvwReason);
        txtvwDateTitle = (TextView) findViewById(R.id.DateTitle);
        dateLayout = (LinearLayout) findViewById(R.id.dateLayout);
        linearAdd = (LinearLayout) findViewById(R.id.linearAdd);
        btnRecertifyRemove = (Button) findViewById(R.id.recertify_remove_btnRecertify_remove);
        edtRecertifyReason = (EditText) findViewById(R.id.recertifyremove_edttxtReason);
        btnBack = (Button) findViewById(R.id.btnBack);
        dialogCaldroidFragment = new CaldroidFragment();
        productslistProductName = new ArrayList<Product_Detail_Model>();

        // GPSTracker is read once here; latitude and longitude are not refreshed later, so a Yes
        // answer sends the position taken when the screen opened.
        gpsTracker = new GPSTracker(RecertifyRemoveActivity.this);
        latitude = gpsTracker.getLatitude();
        longitude = gpsTracker.getLongitude();
        btnBrowse = (Button) findViewById(R.id.order_btnBrowse);
        // Resolve the address of the current position
        if (isOnline()) {
            // Must follow the GPS read, because the task builds its query from latitude and
            // longitude.
            new GetLocation().execute();
        }

        // Inserts a new, empty MediaStore row with this title each time the screen is set up and
        // keeps its URI as the camera's output target.
        String fileName = "Camera_Example.jpg";
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, fileName);
        imageUri = getContentResolver().insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.signature);


        // The four mode blocks run in turn and set the same labels and views, so if more than one
        // flag were true the later block's labels would win, with Add Notes last.
        if (Constant.btnRepair) {

            btnBrowse.setVisibility(View.GONE);
            linearAdd.setVisibility(View.GONE);
            dateLayout.setVisibility(View.VISIBLE);
            txtvwTitle.setText("Repair");
            txtvwReason.setText("Repair Comment:");
            txtvwDateTitle.setText("Repair Date:");
            btnRecertifyRemove.setText("Repair");
            serialNo = mPrefs.getString("SerialNo", "");
            btnCalendar.setVisibility(View.VISIBLE);

        }


        if (Constant.btnRecertify) {
            btnBrowse.setVisibility(View.GONE);
            linearAdd.setVisibility(View.GONE);
            dateLayout.setVisibility(View.VISIBLE);
            txtvwTitle.setText("Recertify");
            txtvwReason.setText("Re-Certification Comment:");
            txtvwDateTitle.setText("Re-Certify Date:");
            btnRecertifyRemove.setText("Recertify");
            serialNo = mPrefs.getString("SerialNo", "");
            btnCalendar.setVisibility(View.VISIBLE);

        }

        // Remove fills in today's date and hides the calendar button, so the date cannot be
        // changed and the date check in the submit handler passes.
        if (Constant.btnRemove) {

            btnBrowse.setVisibility(View.GONE);
            linearAdd.setVisibility(View.GONE);
            dateLayout.setVisibility(View.VISIBLE);
            txtvwTitle.setText("Remove");
            txtvwReason.setText("Removal Reason:");
            txtvwDateTitle.setText("Remove Date:");
            btnRecertifyRemove.setText("Remove");
            serialNo = mPrefs.getString("SerialNo", "");
            btnCalendar.setVisibility(View.GONE);
            Calendar c1 = Calendar.getInstance();
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            String formattedDate = df.format(c1.getTime());
            txtvwRectify.setText(formattedDate);

        }
        // Notes need no date, so the date row is hidden and the picture browse row is shown
        // instead.
        if (Constant.btnAddNotes) {
            btnBrowse.setVisibility(View.VISIBLE);
            linearAdd.setVisibility(View.VISIBLE);
            dateLayout.setVisibility(View.GONE);
            txtvwTitle.setText("Add Notes");
            txtvwReason.setText("Product Note:");
            btnRecertifyRemove.setText("Add");
            serialNo = mPrefs.getString("SerialNo", "");
        }

        txtvwProductSerialNo.setText("" + serialNo);

    }

    /**
     * Attaches the handlers for the picture menu, back, submit and calendar buttons; it must run
     * after init, which binds these views.
     */
    public void clickEvents() {
        btnBrowse.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A new dialog is built on every tap and shown full width at the bottom of the
                // screen with a transparent background.
                myDialog = new Dialog(RecertifyRemoveActivity.this, R.style.DialogSlideAnim);
                myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                myDialog.setContentView(R.layout.flipview_main_dialog);

                myDialog.setCanceledOnTouchOutside(false);
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                Window window = myDialog.getWindow();
                lp.copyFrom(window.getAttributes());
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                window.setAttributes(lp);
                myDialog.getWindow().setGravity(Gravity.BOTTOM);
                myDialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                        Color.TRANSPARENT));
                // Neither back nor a tap outside closes it, so one of the three rows must be
                // chosen.
                myDialog.setCancelable(false);
                myDialog.show();
                listview = (ListView) myDialog.findViewById(R.id.regStatus_listVw);
                listview.setAdapter(new StatusListDetails());
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();

            }

        });

        // Checks the network first, then each mode flag in turn. A mode runs only when its input
        // is present and clears its flag once its question or request has started, so a second tap
        // finds that mode off; a failed input check keeps the flag, so the user can correct the
        // input and tap again.
        btnRecertifyRemove.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (isOnline()) {

                    Log.e(TAG, "onClick: orderId: " + orderId);


                if (Constant.btnRecertify) {
                    // Needs the date text that the calendar listener writes; an empty field shows
                    // a prompt and leaves the screen open.
                    if (!txtvwRectify.getText().toString().equalsIgnoreCase("") && txtvwRectify.getText().toString().length() > 0) {


                    // Both answers set the two location fields and then start the same history
                    // request, each checking the network again first.
                    new AlertDialog.Builder(RecertifyRemoveActivity.this)
                            .setMessage("Do you want to update the location of this product to your current location?")

                            .setPositiveButton(
                                    "Yes",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // useCurrentLocation and isUpdate are read by the request methods
                                            // later in the chain, so they must be set before the
                                            // task starts.
                                            useCurrentLocation = true;
                                            isUpdate = 1;
                                            if (isOnline()) {
                                                //Calling product history service here
                                                new RecertifyRemoveActivity.ProductHistoryWebserivceCall("Recertification").execute();
                                            } else {
                                                showMessage(RecertifyRemoveActivity.this, "TalnoVia", "Please check the network connectivity!!");

                                            }


                                        }
                                    })
                            .setNegativeButton(
                                    "No",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            useCurrentLocation = false;
                                            isUpdate = 0;

                                            dialog.dismiss();

                                            if (isOnline()) {
                                                //Calling product history service here
                                                new RecertifyRemoveActivity.ProductHistoryWebserivceCall("Recertification").execute();
                                            } else {
                                                showMessage(RecertifyRemoveActivity.this, "TalnoVia", "Please check the network connectivity!!");
                                            }

                                        }
                                    })
                            .setIcon(android.R.drawable.ic_dialog_alert).show();

                    // Cleared as soon as the question is shown, before the user has answered it.
                    Constant.btnRecertify = false;
                  } else  {

                        showMessageWithoutBack(RecertifyRemoveActivity.this, "", "Please enter the recertification date before proceeding.");

                    }
                }

                    // Needs the note text. Both answers start the upload directly, with no second
                    // network check.
                    if (Constant.btnAddNotes) {

                        if (!edtRecertifyReason.getText().toString().equalsIgnoreCase("") && edtRecertifyReason.getText().toString().length() > 0) {

                            new AlertDialog.Builder(RecertifyRemoveActivity.this)
                                    .setMessage("Do you want to update the location of this product to your current location?")

                                    .setPositiveButton(
                                            "Yes",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    useCurrentLocation = true;
                                                    isUpdate = 1;
                                                    new AddNoteWebserivceCall().execute();

                                                }
                                            })
                                    .setNegativeButton(
                                            "No",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    useCurrentLocation = false;
                                                    isUpdate = 0;
                                                    dialog.dismiss();
                                                    new AddNoteWebserivceCall().execute();

                                                }
                                            })
                                    .setIcon(android.R.drawable.ic_dialog_alert).show();

                            Constant.btnAddNotes = false;
                        } else {

                            showMessageWithoutBack(RecertifyRemoveActivity.this, "", "Please enter the product note before proceeding.");


                        }}


                    if (Constant.btnRemove) {

                        if (!txtvwRectify.getText().toString().equalsIgnoreCase("") && txtvwRectify.getText().toString().length() > 0) {

                            // Remove asks no question; the location fields are sent with
                            // IsUpdateLocation 0. It posts the removal (removeproduct.php).
                            useCurrentLocation = true;
                            isUpdate = 0;
                            if (isOnline()) {
                                new RecertifyRemoveActivity.RemoveProductWebserivceCall().execute();
                            } else{
                                showMessage(RecertifyRemoveActivity.this, "TalnoVia", "Please check the network connectivity!!");
                            }

                            // Cleared whether the request started or the offline message was
                            // shown; that message closes the screen.
                            Constant.btnRemove = false;
                     } else {
                        showMessageWithoutBack(RecertifyRemoveActivity.this, "", "Please enter the repair date before proceeding.");

                    }
                    }




                    // Repair goes straight to the order details for orderId with no history
                    // request, so the location fields keep the GPS reading and geocoded names even
                    // after No.
                    if (Constant.btnRepair) {
                        if (!txtvwRectify.getText().toString().equalsIgnoreCase("") && txtvwRectify.getText().toString().length() > 0) {


                            new AlertDialog.Builder(RecertifyRemoveActivity.this)
                                    .setMessage("Do you want to update the location of this product to your current location?")

                                    .setPositiveButton(
                                            "Yes",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    useCurrentLocation = true;
                                                    isUpdate = 1;
                                                    new WSGetOrderDetailList(orderId, "Repair").execute();

                                                }
                                            })
                                    .setNegativeButton(
                                            "No",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    useCurrentLocation = false;
                                                    isUpdate = 0;
                                                    dialog.dismiss();
                                                    new WSGetOrderDetailList(orderId, "Repair").execute();

                                                }
                                            })
                                    .setIcon(android.R.drawable.ic_dialog_alert).show();

                            Constant.btnRepair = false;
                        } else {
                            showMessageWithoutBack(RecertifyRemoveActivity.this, "", "Please enter the repair date before proceeding.");

                        }
                    }
                    }else{
                        // Shown without closing the screen, so the user can tap again once
                        // connected.
                        showMessageWithoutBack(RecertifyRemoveActivity.this, "No Network Found", "Please Check Your Internet Connectivity...");
                    }
            }
        });

        // Captured when the handlers are attached; the calendar handler reads this copy, not the
        // field.
        Bundle savedInstanceState = savedInstance;

        // Sets the listener before every show. With saved state it restores the dialog's state
        // under the two keys and adds an empty argument bundle when none exists; without it the
        // fragment gets a fresh empty bundle.
        btnCalendar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String dialogTag = "CALDROID_DIALOG_FRAGMENT";

                dialogCaldroidFragment.setCaldroidListener(listener);
                if (savedInstanceState != null) {
                    dialogCaldroidFragment.restoreDialogStatesFromKey(getSupportFragmentManager(), savedInstanceState,
                            "DIALOG_CALDROID_SAVED_STATE", dialogTag);
                    Bundle args = dialogCaldroidFragment.getArguments();
                    if (args == null) {
                        args = new Bundle();
                        dialogCaldroidFragment.setArguments(args);
                    }
                } else {
                    // Setup arguments
                    Bundle bundle = new Bundle();
                    dialogCaldroidFragment.setArguments(bundle);
                }
                // The tag lets the fragment manager find this dialog again; restoring uses the
                // same tag.
                dialogCaldroidFragment.show(getSupportFragmentManager(),
                        dialogTag);
            }
        });

    }

    /**
     * Only starts the search task; orderId arrives later.
     */
    private void getOrderIdFromProductListSearch() {
        new ProductSearchListWebServiceCall().execute();
    }

    /**
     * Posts the company id and the serial, as job_number, to productlist_search.php and parses the
     * reply in the background to set orderId. The progress dialog cannot be cancelled and blocks
     * the screen until the task ends.
     */
    public class ProductSearchListWebServiceCall extends AsyncTask<String, String, String> {
        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(mContext);
            dialog.setMessage("Loading");
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setCancelable(false);
            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("nCompanyId", "" + AppSettings.getCompanyId(mContext)));
                nameValuePairs.add(new BasicNameValuePair("job_number", "" + serialNo));
                // Writes the shared result field, which parseProductListSearch reads next on the
                // same thread.
                result = HTTPUtils.doHTTPPostRequest(Constant.baseUrl + "/productlist_search.php", nameValuePairs);
                parseProductListSearch();
            } catch (Exception e) {
                // A failed request is printed and leaves orderId as it was.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // isShowing avoids dismissing a dialog that is already gone.
            if (dialog.isShowing())
                dialog.dismiss();

        }
    }

    /**
     * IMT folder under the app's internal files directory. Both PDF writers put Product.pdf here,
     * and AddPdf uploads and then deletes every file it finds in it.
     */
    private File getPdfDir() {
        return new File(getFilesDir(), "IMT");
    }

    /**
     * Writes the repair certificate to Product.pdf, replacing any earlier file: a title, then one
     * labelled line per field, each followed by a rule. Any exception, including a null
     * productDetailModel when the order was not found, closes the stream and returns, leaving a
     * partial file, and the caller posts the repair anyway.
     */
    private void generatePdfRepair(String type) {
        Document document;
        try {

            File dir = getPdfDir();

            // mkdirs creates IMT when it is absent and does nothing when it already exists.
            dir.mkdirs();

            File file = new File(dir, "Product.pdf");

            if (dir.exists()) {
                fileOut = new FileOutputStream(file);

            } else {
                dir.createNewFile();
                fileOut = new FileOutputStream(file);
            }
            // A4 page with 50-point margins on every side.
            document = new Document(PageSize.A4, 50, 50, 50, 50);
            // Binding the writer to the document before open sends all content to fileOut.
            PdfWriter.getInstance(document, fileOut);

            document.open();

            Paragraph para = new Paragraph();

            // Title line: centred, 28-point and underlined.
            Paragraph date = new Paragraph();
            date.setAlignment(Paragraph.ALIGN_CENTER);
            Font paraFont = new Font();
            paraFont.setSize(28);
            paraFont.setStyle(Font.UNDERLINE);
            date.setFont(paraFont);
            date.add("TEST CERTIFICATE");
            document.add(date);


            // One separator object is added after each field; the negative offset draws the rule
            // below the line of text.
            LineSeparator ls = new LineSeparator();
            ls.setOffset(-7);
            Font f = new Font();
            f.setSize(14);
            f.setStyle(Font.NORMAL);
            Paragraph para4 = new Paragraph();
            para4.setAlignment(para4.ALIGN_LEFT);
            para4.setFont(f);
            para4.add("\n");
            para4.add("Serial No : " + serialNo);
            document.add(para4);
            document.add(ls);

            Paragraph p6 = new Paragraph();
            p6.setAlignment(p6.ALIGN_LEFT);
            p6.setFont(f);
            p6.add("\n");
            p6.add("Category : " + categoryName);
            document.add(p6);
            document.add(ls);


            // One line per order detail field, in the order parseAndSetOrderListToFinalList
            // collected them, as the field's display key, a colon and its name.
            for (int i = 0; i < productDetailModel.getSpinnerModelList().size(); i++) {

                Paragraph p7 = new Paragraph();
                p7.setAlignment(p7.ALIGN_LEFT);
                p7.setFont(f);
                p7.add("\n");
                p7.add(productDetailModel.getSpinnerModelList().get(i).getKey() + ": " + productDetailModel.getSpinnerModelList().get(i).getName());
                document.add(p7);
                document.add(ls);
            }

            Paragraph p15 = new Paragraph();
            p15.setAlignment(p15.ALIGN_LEFT);
            p15.setFont(f);
            p15.add("\n");
            p15.add("Type : Repair");
            document.add(p15);
            document.add(ls);

            Paragraph p5 = new Paragraph();
            p5.setAlignment(p5.ALIGN_LEFT);
            p5.setFont(f);
            p5.add("\n");
            p5.add("Repair Date : " + txtvwRectify.getText());
            document.add(p5);
            document.add(ls);

            Paragraph p8 = new Paragraph();
            p8.setAlignment(p8.ALIGN_LEFT);
            p8.setFont(f);
            // Right indentation keeps long values such as the comment and the address away from
            // the right margin.
            p8.setIndentationRight(50);
            p8.add("\n");
            p8.add("Comment : " + edtRecertifyReason.getText().toString().trim());
            document.add(p8);
            document.add(ls);


            Paragraph p1 = new Paragraph();
            p1.setAlignment(p1.ALIGN_LEFT);
            p1.setFont(f);
            p1.setIndentationRight(50);
            p1.add("\n");
            // addressMain, city, state and country print as null when the geocoding step did not
            // set them.
            p1.add("Address : " + addressMain);
            document.add(p1);
            document.add(ls);

            Paragraph p9 = new Paragraph();
            p9.setAlignment(p9.ALIGN_LEFT);
            p9.setFont(f);
            p9.add("\n");
            p9.add("Username : " + AppSettings.getEmpUsername(mContext));
            document.add(p9);
            document.add(ls);

            Paragraph p2 = new Paragraph();
            p2.setAlignment(p2.ALIGN_LEFT);
            p2.setFont(f);
            p2.setIndentationRight(50);
            p2.add("\n");
            p2.add("City : " + city);
            document.add(p2);
            document.add(ls);

            Paragraph p3 = new Paragraph();
            p3.setAlignment(p3.ALIGN_LEFT);
            p3.setFont(f);
            p3.setIndentationRight(50);
            p3.add("\n");
            p3.add("State : " + state);
            document.add(p3);
            document.add(ls);
            Paragraph p4 = new Paragraph();
            p4.setAlignment(p4.ALIGN_LEFT);
            p4.setFont(f);
            p4.setIndentationRight(50);
            p4.add("\n");
            p4.add("Country : " + country);
            document.add(p4);
            document.add(ls);

            Paragraph p10 = new Paragraph();
            p10.setAlignment(p10.ALIGN_LEFT);
            p10.setFont(f);
            p10.add("\n");
            // Static userName held by PermissionService.
            p10.add(PermissionService.userName);
            document.add(p10);

            Paragraph p11 = new Paragraph();
            p11.setAlignment(p11.ALIGN_LEFT);
            p11.setFont(f);
            p11.add("\n");
            // currTime is when the screen was set up, not when this PDF is written.
            p11.add(currTime);
            document.add(p11);

        } catch (Exception exc) {
            // On failure the stream is closed so the partial file is released; the document itself
            // is not closed.
            exc.printStackTrace();
            try {
                fileOut.close();
            } catch (Exception e) {
            }
            return;
        }

        // Closing the document writes the PDF's closing structures, so it must come before closing
        // the stream. Errors here are ignored.
        try {
            document.close();
            fileOut.close();
        } catch (Exception exc) {

        }
    }

    /**
     * Reads a whole file into memory. The finally block closes the stream even when reading
     * throws, and the exception still reaches the caller.
     */
    public byte[] loadFile(String sourcePath)
            throws IOException {
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(sourcePath);

            return readFully(inputStream);
        } finally {

            if (inputStream != null) {
                inputStream.close();
            }
        }
    }

    /**
     * Copies the stream in chunks of up to 8192 bytes until read returns -1; for example, a
     * 20000-byte file can arrive as 8192, 8192 and 3616 bytes, then the end.
     */
    private byte[] readFully(InputStream inputStream)
            throws IOException {

        byte[] buffer = new byte[8192];
        int bytesRead;

        // A local buffer that hides the static baos field of the same name.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        while ((bytesRead = inputStream.read(buffer)) != -1) {

            baos.write(buffer, 0, bytesRead);

        }
        return baos.toByteArray();
    }

    /**
     * Posts a recertification to recertifiedproduct.php on the calling thread, so it must run off
     * the UI thread, as RecertifyProductWebserivceCall does. Both branches add the same fields, so
     * the server learns of the location choice only through IsUpdateLocation, and the position
     * sent is whatever the location fields hold after ProducthistoryParams.
     */
    public String RecertifyProduct() {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("sSerial", "" + serialNo));
        nameValuePairs.add(new BasicNameValuePair("sReason", "" + edtRecertifyReason.getText().toString()));
        // The yyyy-MM-dd text from the calendar.
        nameValuePairs.add(new BasicNameValuePair("dRecertification", "" + txtvwRectify.getText().toString()));
        // Setup time of the screen, in the MM-dd-yyyy HH:mm:ss a format.
        nameValuePairs.add(new BasicNameValuePair("dDate", "" + currTime));
        nameValuePairs.add(new BasicNameValuePair("nCompanyId", "" + AppSettings.getCompanyId(this)));
        if (useCurrentLocation == true) {

            nameValuePairs.add(new BasicNameValuePair("sLat", "" + latitude));
            nameValuePairs.add(new BasicNameValuePair("sLong", "" + longitude));
            nameValuePairs.add(new BasicNameValuePair("sCity", "" + city));
            nameValuePairs.add(new BasicNameValuePair("sState", "" + state));
            nameValuePairs.add(new BasicNameValuePair("sCountry", "" + country));
            nameValuePairs.add(new BasicNameValuePair("IsUpdateLocation", "" + isUpdate));
        } else {
            nameValuePairs.add(new BasicNameValuePair("sLat", "" + latitude));
            nameValuePairs.add(new BasicNameValuePair("sLong", "" + longitude));
            nameValuePairs.add(new BasicNameValuePair("sCity", "" + city));
            nameValuePairs.add(new BasicNameValuePair("sState", "" + state));
            nameValuePairs.add(new BasicNameValuePair("sCountry", "" + country));
            nameValuePairs.add(new BasicNameValuePair("IsUpdateLocation", "" + isUpdate));

        }

        // If the request throws, result is not reassigned, and the reply of the previous request
        // in this activity is returned.
        try {
            result = HTTPUtils.doHTTPPostRequest(Constant.baseUrl + "/recertifiedproduct.php", nameValuePairs);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Same fields and rules as RecertifyProduct, posted to repairproduct.php. Repair runs no
     * history request, so the location sent is the GPS reading and the geocoded names.
     */
    public String RepairProduct() {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("sSerial", "" + serialNo));
        nameValuePairs.add(new BasicNameValuePair("sReason", "" + edtRecertifyReason.getText().toString()));
        nameValuePairs.add(new BasicNameValuePair("dRecertification", "" + txtvwRectify.getText().toString()));
        nameValuePairs.add(new BasicNameValuePair("nCompanyId", "" + AppSettings.getCompanyId(this)));
        nameValuePairs.add(new BasicNameValuePair("dDate", "" + currTime));
        if (useCurrentLocation == true) {
            nameValuePairs.add(new BasicNameValuePair("sLat", "" + latitude));
            nameValuePairs.add(new BasicNameValuePair("sLong", "" + longitude));
            nameValuePairs.add(new BasicNameValuePair("sCity", "" + city));
            nameValuePairs.add(new BasicNameValuePair("sState", "" + state));
            nameValuePairs.add(new BasicNameValuePair("sCountry", "" + country));
            nameValuePairs.add(new BasicNameValuePair("IsUpdateLocation", "" + isUpdate));
        } else {
            nameValuePairs.add(new BasicNameValuePair("sLat", "" + latitude));
            nameValuePairs.add(new BasicNameValuePair("sLong", "" + longitude));
            nameValuePairs.add(new BasicNameValuePair("sCity", "" + city));
            nameValuePairs.add(new BasicNameValuePair("sState", "" + state));
            nameValuePairs.add(new BasicNameValuePair("sCountry", "" + country));
            nameValuePairs.add(new BasicNameValuePair("IsUpdateLocation", "" + isUpdate));
        }
        Log.e("nameValuePairs", "-----------" + nameValuePairs);
        try {
            result = HTTPUtils.doHTTPPostRequest(Constant.baseUrl + "/repairproduct.php", nameValuePairs);
            Log.e("RESULT", result);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Removal post to removeproduct.php: the note goes as sDeleteReason and today's date as
     * dDeleteDate, and no dDate field is sent.
     */
    public String RemoveProduct() {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("sSerial", "" + serialNo));
        nameValuePairs.add(new BasicNameValuePair("sDeleteReason", "" + edtRecertifyReason.getText().toString()));
        nameValuePairs.add(new BasicNameValuePair("dDeleteDate", "" + txtvwRectify.getText().toString()));
        nameValuePairs.add(new BasicNameValuePair("nCompanyId", "" + AppSettings.getCompanyId(this)));
        if (useCurrentLocation == true) {
            nameValuePairs.add(new BasicNameValuePair("sLat", "" + latitude));
            nameValuePairs.add(new BasicNameValuePair("sLong", "" + longitude));
            nameValuePairs.add(new BasicNameValuePair("sCity", "" + city));
            nameValuePairs.add(new BasicNameValuePair("sState", "" + state));
            nameValuePairs.add(new BasicNameValuePair("sCountry", "" + country));
            nameValuePairs.add(new BasicNameValuePair("IsUpdateLocation", "" + isUpdate));
        } else {
            nameValuePairs.add(new BasicNameValuePair("sLat", "" + latitude));
            nameValuePairs.add(new BasicNameValuePair("sLong", "" + longitude));
            nameValuePairs.add(new BasicNameValuePair("sCity", "" + city));
            nameValuePairs.add(new BasicNameValuePair("sState", "" + state));
            nameValuePairs.add(new BasicNameValuePair("sCountry", "" + country));
            nameValuePairs.add(new BasicNameValuePair("IsUpdateLocation", "" + isUpdate));

        }
        try {
            result = HTTPUtils.doHTTPPostRequest(Constant.baseUrl + "/removeproduct.php", nameValuePairs);
            Log.e("RESULT", result);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Reads msg from a JSON reply and shows it twice: as a dialog that closes the screen on OK,
     * and as a toast. showMessage does not display its title argument, so Error is not shown.
     */
    public void parse(String string) {
        try {
            JSONObject mainObj = new JSONObject(string);
            String msg = mainObj.getString("msg");
            showMessage(RecertifyRemoveActivity.this, "Error", msg);
            Toast.makeText(this, "" + msg, Toast.LENGTH_SHORT).show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reverse-geocodes the position read in init with a GET to Constant.geocodeUrl and fills
     * addressMain, city, state and country from the reply. A progress dialog blocks the screen
     * while it runs.
     */
    public class GetLocation extends AsyncTask<Void, Void, Void> {
        ProgressDialog pd;
        String result;
        String location_string;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(mContext);
            pd.setCancelable(false);
            pd.setMessage("Loading.....");
            pd.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The query carries latlng as latitude,longitude, followed by sensor=false.
            HttpGet httpget = new HttpGet(
                    Constant.geocodeUrl + "?latlng="
                            + latitude
                            + ","
                            + longitude
                            + "&sensor=false");
            Log.e(TAG, "doInBackground: loc api: " + Constant.geocodeUrl + "?latlng="
                    + latitude
                    + ","
                    + longitude
                    + "&sensor=false");
            StringBuilder stringBuilder = new StringBuilder();
            HttpClient htpclient = new DefaultHttpClient();
            InputStreamReader stream = null;
            Log.i("httpget", httpget.toString());
            try {
                HttpResponse response = htpclient.execute(httpget);
                HttpEntity entity = response.getEntity();
                // Decodes the body as UTF-8 whatever the response headers say.
                stream = new InputStreamReader(entity.getContent(), "UTF-8");
                int b;
                // Reads one character at a time into the builder until the stream ends.
                while ((b = stream.read()) != -1) {
                    stringBuilder.append((char) b);
                }
            } catch (ClientProtocolException e) {

            } catch (IOException e) {
            }

            // Network errors above are swallowed; the builder then stays empty, and the JSON parse
            // below throws and is caught.
            JSONObject jsonObject = new JSONObject();
            try {
                Log.i("string builder ******", stringBuilder.toString());
                jsonObject = new JSONObject(stringBuilder.toString());

                // Components come from the fourth result, or the last one when there are fewer,
                // and the address from the first. With no results, or an empty body after a failed
                // request, parsing throws before anything is assigned, so addressMain, city, state
                // and country keep their earlier values.
                JSONArray results = jsonObject.getJSONArray("results");
                JSONArray addressComp = results.getJSONObject(Math.min(3, results.length() - 1)).getJSONArray("address_components");
                JSONObject objectMain = jsonObject.getJSONArray("results").getJSONObject(0);

                if (objectMain.has("formatted_address")) {
                    addressMain = objectMain.getString("formatted_address");
                }
                Log.i("Jsonarray length", "==========" + addressComp.length());

                // Cleared before the scan, so a type missing from the chosen result leaves an
                // empty string rather than an older value.
                city = "";
                state = "";
                country = "";
                for (int i = 0; i < addressComp.length(); i++) {
                    JSONObject addressComponent = addressComp.getJSONObject(i);

                    // A component may list several types and each matching type overwrites its
                    // field, so if two components were both locality the later one would become
                    // city.
                    if (addressComponent.has("types")) {
                        JSONArray typesJsonArray = addressComponent.getJSONArray("types");
                        for (int j = 0; j < typesJsonArray.length(); j++) {
                            Log.e(TAG, "doInBackground: i: " + i + ": " + typesJsonArray.get(j));
                            String type = typesJsonArray.get(j).toString();

                            if (type.equals("locality")) {
                                if (addressComponent.has("long_name")) {
                                    city = addressComponent.getString("long_name");
                                } else {
                                    city = "";
                                }
                                Log.e(TAG, "doInBackground: city: " + city);
                            } else if (type.equals("administrative_area_level_1")) {
                                if (addressComponent.has("long_name")) {
                                    state = addressComponent.getString("long_name");
                                } else {
                                    state = "";
                                }
                                Log.e(TAG, "doInBackground: state: " + state);
                            } else if (type.equals("country")) {
                                if (addressComponent.has("long_name")) {
                                    country = addressComponent.getString("long_name");
                                } else {
                                    country = "";
                                }
                                Log.e(TAG, "doInBackground: country: " + country);
                            }
                        }

                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Only closes the dialog; the fields were set in the background and are read later by the
         * PDF writers and the request builders.
         */
        @Override
        protected void onPostExecute(Void result) {
            if (pd.isShowing()) {
                pd.dismiss();
            }
        }
    }

    /**
     * Takes a MediaStore id, checks that the image opens by decoding and scaling it, then in
     * onPostExecute decodes camera_pathname again, turned upright, for the preview and stores its
     * JPEG bytes.
     */
    @SuppressLint("NewApi")
    public class LoadImagesFromSDCard extends AsyncTask<String, Void, Void> {

        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(RecertifyRemoveActivity.this);
            dialog.setMessage("Loading");
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setCancelable(false);
            dialog.show();

        }

        @Override
        protected Void doInBackground(String... urls) {
            try {
                // Rebuilds a content URI from the numeric ID. The ID "0" from an empty lookup
                // gives a URI with no row, so opening it throws. Cancelling here means
                // onPostExecute, and so the preview update, does not run; onCancelled closes the
                // progress dialog.
                uri = Uri.withAppendedPath(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        "" + urls[0]);
                Bitmap bitmap = BitmapFactory
                        .decodeStream(getContentResolver()
                                .openInputStream(uri));
                if (bitmap != null) {
                    // Scales to exactly 100 by 100, ignoring the aspect ratio, with filtering on;
                    // the full-size bitmap is recycled only after the copy exists.
                    Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, 100, 100,
                            true);

                    // Frees the full-size pixels straight away; only the scaled copy is kept.
                    bitmap.recycle();
                    if (newBitmap != null) {
                        bmp = newBitmap;
                    }
                }
            } catch (IOException e) {
                cancel(true);

            }
            return null;
        }

        @Override
        protected void onCancelled() {
            if (dialog.isShowing())
                dialog.dismiss();
        }

        @Override
        protected void onPostExecute(Void unused) {
            if (dialog.isShowing())
                dialog.dismiss();
            // bmp only signals that the picked image opened; the preview itself is decoded again
            // from camera_pathname. Because bmp is a field, a success on an earlier pick keeps it
            // non-null. A file that cannot be decoded gives no preview.
            Bitmap picture = decodeFile(camera_pathname);
            if (bmp != null && picture != null) {
                Log.i("camera_pathname", "" + camera_pathname);
                Bitmap newbm = Bitmap.createScaledBitmap(picture, 100, 100, true);
                baos = new ByteArrayOutputStream();
                // Quality 0 gives the smallest, lowest-quality JPEG the encoder can make.
                newbm.compress(Bitmap.CompressFormat.JPEG, 0, baos);
                byteArray = baos.toByteArray();

                // The preview is shown only after its bytes have been stored.
                uploadPic.setVisibility(View.VISIBLE);
                uploadPic.setImageBitmap(newbm);
            }
        }

        /**
         * Decodes the file at an eighth of its width and height, then turns it upright from its
         * EXIF orientation. It returns null for a null path or any failure.
         */
        public Bitmap decodeFile(String path) {// you can provide file path here

            Bitmap bm = null;
            if (path == null) {
                return null;
            }
            try {
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inJustDecodeBounds = true;
                int width_tmp = o.outWidth, height_tmp = o.outHeight;
                int scale = 0;
                while (true) {
                    if (width_tmp / 2 < 40 || height_tmp / 2 < 40)
                        break;
                    width_tmp /= 2;
                    height_tmp /= 2;
                    scale++;
                }
                BitmapFactory.Options o2 = new BitmapFactory.Options();
                // Sample size 8 keeps one pixel in eight each way, so a 4000 by 3000 photo decodes
                // to 500 by 375.
                o2.inSampleSize = 8;
                bm = BitmapFactory.decodeFile(path, o2);
                ExifInterface exif = new ExifInterface(path);
                // Defaults to 1, normal orientation, when the tag is missing, and no rotation is
                // applied then.
                int orientation = exif.getAttributeInt(
                        ExifInterface.TAG_ORIENTATION, 1);
                Log.e("orientation", "" + orientation);
                Matrix m = new Matrix();

                if ((orientation == ExifInterface.ORIENTATION_ROTATE_180)) {
                    m.postRotate(180);
                    Log.e("in orientation", "" + orientation);
                    bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(),
                            bm.getHeight(), m, true);
                } else if ((orientation == ExifInterface.ORIENTATION_ROTATE_90)) {
                    // A quarter turn swaps the sides: 500 by 375 becomes 375 by 500.
                    m.postRotate(90);
                    Log.e("in orientation", "" + orientation);
                    bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(),
                            bm.getHeight(), m, true);
                } else if ((orientation == ExifInterface.ORIENTATION_ROTATE_270)) {
                    m.postRotate(270);
                    Log.e("in orientation", "" + orientation);
                    bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(),
                            bm.getHeight(), m, true);
                }

            } catch (Exception e) {
                // Any error, including a file that does not decode, gives null, and onPostExecute
                // then skips the preview.
                bm = null;
            }
            return bm;
        }
    }

    /**
     * List adapter for the picture menu. getItem and getItemId carry no data; each row's position
     * alone decides what a tap does.
     */
    class StatusListDetails extends BaseAdapter {

        @Override
        public int getCount() {
            return listOfOptions_menubar.size();
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup arg2) {

            // Inflates a new row on every call; convertView is not reused.
            convertView = getLayoutInflater().inflate(
                    R.layout.list_row_flipview_dialog, null);
            Button btnOption = (Button) convertView
                    .findViewById(R.id.list_row_txtv);

            btnOption.setText(listOfOptions_menubar.get(position));
            btnOption.setBackgroundResource(R.drawable.dialog_button_selector);

            btnOption.setTag(position);

            btnOption.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Camera: needs the MediaStore row made in init. EXTRA_OUTPUT tells the camera
                    // to save the full image into that row, and the result comes back under
                    // request code 1.
                    if (position == 0) {
                        myDialog.dismiss();
                        if (imageUri != null) {
                            Intent intent = new Intent(
                                    MediaStore.ACTION_IMAGE_CAPTURE);

                            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
                            startActivityForResult(intent, 1);
                            myDialog.dismiss();
                        }
                    }

                    // Library: picks from external images, and the chosen URI comes back in the
                    // result data under request code 2.
                    if (position == 1) {
                        Intent i = new Intent(
                                Intent.ACTION_PICK,
                                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                        startActivityForResult(i, 2);
                        myDialog.dismiss();
                    }

                    // Cancel only closes the menu.
                    if (position == 2) {
                        myDialog.dismiss();

                    }
                }
            });
            return convertView;
        }

    }

    /**
     * Uploads the note, the image at camera_pathname, the location fields and the setup time
     * through HTTPUtils.doHTTPPostIMAGE to addnote.php, then reads status and msg from the JSON
     * reply.
     */
    public class AddNoteWebserivceCall extends AsyncTask<String, String, String> {
        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {

            dialog = new ProgressDialog(RecertifyRemoveActivity.this);
            dialog.setMessage("Loading");
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setCancelable(false);
            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            try {
                String result;
                // Here useCurrentLocation changes the request itself. After No, the position, city, state
                // and country go out as empty strings.
                if (useCurrentLocation == true) {

                    result = HTTPUtils.doHTTPPostIMAGE(Constant.baseUrl + "/addnote.php", (txtvwProductSerialNo.getText().toString()), edtRecertifyReason.getText().toString(), "" + latitude, "" + longitude, city, state, country, camera_pathname, "" + isUpdate, AppSettings.getCompanyId(RecertifyRemoveActivity.this), currTime);

                } else {

                    result = HTTPUtils.doHTTPPostIMAGE(Constant.baseUrl + "/addnote.php", (txtvwProductSerialNo.getText().toString()), edtRecertifyReason.getText().toString(), "" + "", "" + "", "", "", "", camera_pathname, "" + isUpdate, AppSettings.getCompanyId(RecertifyRemoveActivity.this), currTime);

                }

                // A reply that is not JSON throws here and takes the catch path.
                JSONObject mainObj = new JSONObject(result);

                // Missing keys leave status and msg at whatever an earlier parser stored in them.
                if (mainObj.has("status")) {
                    status = mainObj.getString("status");

                }
                if (mainObj.has("msg")) {

                    msg = mainObj.getString("msg");
                }

            } catch (Exception e) {
                e.printStackTrace();
                status = "0";
                msg = "The note could not be added.";
            }

            return null;

        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            dialog.dismiss();
            // status and msg are activity fields that the search and history parsers also set. A
            // failed request or a reply that cannot be parsed sets status "0" and an error
            // message. With status null, the progress dialog closes and nothing else happens.
            if (status != null) {
                // Status 1 shows msg with an OK that opens EmpHomeActivity and finishes this
                // screen; any other status shows msg through showMessage, which closes the screen
                // on OK.
                if (status.equalsIgnoreCase("1")) {
                    try {
                        AlertDialog.Builder b = new AlertDialog.Builder(
                                RecertifyRemoveActivity.this);
                        final AlertDialog a = b.create();
                        a.setMessage(msg);

                        a.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface arg0,
                                                        int arg1) {

                                        a.dismiss();
                                        Intent i = new Intent(
                                                RecertifyRemoveActivity.this,
                                                EmpHomeActivity.class);
                                        startActivity(i);
                                        overridePendingTransition(
                                                R.anim.anim_hold_top,
                                                R.anim.anim_exit_in_left);

                                        finish();

                                    }
                                });
                        a.show();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    showMessage(RecertifyRemoveActivity.this, "Error", msg);
                }
            }



        }

    }

    /**
     * Fetches the full product list, parses it into productslistProductName and, for each product
     * whose serial matches the saved one, reapplies the repair or recertify labels and fills the
     * date field from its dRecertification value.
     */
    public class ProductListWebserivceCall extends AsyncTask<String, String, String> {
        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {

            dialog = new ProgressDialog(RecertifyRemoveActivity.this);
            dialog.setMessage("Loading");
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setCancelable(false);
            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {

            try {
                result = HTTPUtils.doHTTPPostRequestURL(Constant.baseUrl + "/productlist.php");
                Log.e("RESULT", result);
                // Runs in the background; parse may post a dialog through showMessage, which moves
                // to the UI thread itself.
                parse();

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;

        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (dialog.isShowing())
                dialog.dismiss();

            // Compares serials ignoring case; each match overwrites the date, so the last matching
            // product wins.
            for (int i = 0; i < productslistProductName.size(); i++) {
                if (mPrefs.getString("SerialNo", "").equalsIgnoreCase(productslistProductName.get(i).getsSerial())) {


                    if (Constant.btnRepair) {
                        txtvwTitle.setText("Repair");
                        txtvwReason.setText("Repair Comment:");
                        txtvwDateTitle.setText("Repair Date:");
                        btnRecertifyRemove.setText("Repair");
                        serialNo = mPrefs.getString("SerialNo", "");
                        btnCalendar.setVisibility(View.VISIBLE);
                        txtvwRectify.setText(productslistProductName.get(i).getdRecertification());
                    }
                    if (Constant.btnRecertify) {
                        txtvwTitle.setText("Recertify");
                        txtvwReason.setText("Re-Certification Comment:");
                        txtvwDateTitle.setText("Re-Certify Date:");
                        btnRecertifyRemove.setText("Recertify");
                        serialNo = mPrefs.getString("SerialNo", "");
                        btnCalendar.setVisibility(View.VISIBLE);
                        txtvwRectify.setText(productslistProductName.get(i).getdRecertification());
                    }
                }
            }
        }
    }

    /**
     * Posts the recertification in the background, then shows the server's msg. Its OK clears the
     * note and, when online, starts the upload of the PDF written earlier; when offline the dialog
     * just closes.
     */
    public class RecertifyProductWebserivceCall extends AsyncTask<String, String, String> {
        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {

            dialog = new ProgressDialog(RecertifyRemoveActivity.this);
            dialog.setMessage("Loading");
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setCancelable(false);
            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            return RecertifyProduct();
        }

        /**
         * The progress dialog closes before the result dialog opens.
         */
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (dialog.isShowing())
                dialog.dismiss();

            // This local msg hides the shared field. When the reply is not JSON or has no msg it
            // stays null, and the dialog shows no text.
            String msg = null;
            try {
                JSONObject jsonObject = new JSONObject(s);
                msg = jsonObject.getString("msg");
            } catch (Exception e) {
                e.printStackTrace();
            }
            AlertDialog.Builder b = new AlertDialog.Builder(
                    RecertifyRemoveActivity.this);
            final AlertDialog a = b.create();
            a.setMessage(msg);
            a.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            a.dismiss();
                            // The PDF already holds the comment, so clearing the field here does
                            // not change the uploaded file.
                            edtRecertifyReason.setText("");
                            if (isOnline()) {
                                new RecertifyRemoveActivity.AddPdf("Recertification").execute();
                            }
                        }
                    });
            a.show();

        }
    }

    /**
     * Same flow as the recertify task with the repair request, and the PDF is uploaded with type
     * Repair. Here the progress dialog closes after the result dialog is shown.
     */
    public class RepairProductWebserivceCall extends AsyncTask<String, String, String> {
        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {

            dialog = new ProgressDialog(RecertifyRemoveActivity.this);
            dialog.setMessage("Loading");
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setCancelable(false);
            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            return RepairProduct();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            String msg = null;
            try {
                JSONObject jsonObject = new JSONObject(s);
                msg = jsonObject.getString("msg");
            } catch (Exception e) {
                e.printStackTrace();
            }
            AlertDialog.Builder b = new AlertDialog.Builder(
                    RecertifyRemoveActivity.this);
            final AlertDialog a = b.create();
            a.setMessage(msg);
            a.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            a.dismiss();
                            edtRecertifyReason.setText("");
                            if (isOnline()) {
                                new RecertifyRemoveActivity.AddPdf("Repair").execute();
                            }
                        }
                    });
            a.show();
            if (dialog.isShowing())
                dialog.dismiss();

        }
    }

    /**
     * Posts the removal and shows msg. No PDF is made for a removal.
     */
    public class RemoveProductWebserivceCall extends AsyncTask<String, String, String> {
        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {

            dialog = new ProgressDialog(RecertifyRemoveActivity.this);
            dialog.setMessage("Loading");
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setCancelable(false);
            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            return RemoveProduct();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            String msg = null;
            try {
                JSONObject jsonObject = new JSONObject(s);
                msg = jsonObject.getString("msg");
            } catch (Exception e) {
                e.printStackTrace();
            }
            AlertDialog.Builder b = new AlertDialog.Builder(
                    RecertifyRemoveActivity.this);
            final AlertDialog a = b.create();
            a.setMessage(msg);
            a.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            a.dismiss();
                            edtRecertifyReason.setText("");
                            Intent i = new Intent(
                                    RecertifyRemoveActivity.this,
                                    EmpHomeActivity.class);
                            // FLAG_ACTIVITY_CLEAR_TOP clears this screen when EmpHomeActivity is
                            // already below it in the task.
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(i);
                            overridePendingTransition(R.anim.anim_enter_from_left,
                                    R.anim.anim_hold_bottom);
                        }
                    });
            a.show();
            if (dialog.isShowing())
                dialog.dismiss();

        }
    }

    /**
     * Runs each time the screen comes to the front, so the receiver is registered again after
     * every onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // permissionServiceIntent is created here because onPause stops the service with it. onPause always
        // follows an onResume, so it is set by then.
        permissionServiceIntent = new Intent(this, PermissionService.class);
        intentFilter = new IntentFilter("ServiceCalling");
        // Listens for the com.talnovia.activity action only while the screen is in front; onPause
        // unregisters it.
        registerReceiver(broadcastReceiver, new IntentFilter("com.talnovia.activity"));
    }

    /**
     * Handles the broadcast: joins PermissionType.permissionList into messagesNew, then shows the
     * logout dialog once when Constant.statusLoggedIn is "0".
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            StringBuilder messages = new StringBuilder();

            for (int i = 0; i < PermissionType.permissionList.size(); i++) {
                messages.append(PermissionType.permissionList.get(i));
                messages.append(",");
                // Each entry is followed by a comma, so a list of A and B gives "A,B,".
                messagesNew = messages;
            }
            // loggedOutFlag keeps repeated broadcasts from stacking more dialogs.
            if (Constant.statusLoggedIn.equalsIgnoreCase("0") && !loggedOutFlag) {
                loggedOutFlag = true;
                new AlertDialog.Builder(RecertifyRemoveActivity.this)
                        .setCancelable(false)
                        .setMessage(
                                "You will not be able to access the application since you are deleted by our administrator.")
                        // Specifying a listener allows you to take an action
                        // before dismissing the
                        // dialog.The dialog is automatically
                        // dismissed when a dialog button is clicked.
                        .setPositiveButton(android.R.string.yes,
                                new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.dismiss();
                                        // CLEAR_TOP together with finish returns to the login
                                        // screen with this screen gone.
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
                                }).setIcon(android.R.drawable.ic_dialog_alert)
                        .show();

            }

        }

    };

    /**
     * Mirrors onResume: unregisters the receiver registered there and stops the service through
     * the intent built there.
     */
    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(broadcastReceiver);
        stopService(permissionServiceIntent);
    }


    /**
     * Back only finishes this screen; calling overridePendingTransition right after finish sets
     * its exit animation.
     */
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.anim_hold_top,
                R.anim.anim_exit_in_left);
    }


    /**
     * True when the active network is connected or still connecting; it does not test whether a
     * server can be reached.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    /**
     * Shows message in an OK dialog on the UI thread, so it can be called from doInBackground, as
     * parse and ProducthistoryParams do. Pressing OK also closes this screen. The title argument
     * is not shown, and errors while showing, such as a window that is already gone, are printed
     * and dropped.
     */
    public void showMessage(Context ctx, String title, String message) {
        final Context c = ctx;
        final String m = message;

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    AlertDialog.Builder b = new AlertDialog.Builder(c);
                    final AlertDialog a = b.create();
                    a.setMessage(m);

                    a.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            a.dismiss();
                            onBackPressed();
                        }
                    });
                    a.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

    }

    /**
     * Same as showMessage, except that OK only closes the dialog and the screen stays open.
     */
    public void showMessageWithoutBack(Context ctx, String title, String message) {
        final Context c = ctx;
        final String m = message;

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    AlertDialog.Builder b = new AlertDialog.Builder(c);
                    final AlertDialog a = b.create();
                    a.setMessage(m);

                    a.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            a.dismiss();

                        }
                    });
                    a.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

    }

    /**
     * Parses the full product list held in result. Status "0" shows a not-found message that
     * closes the screen; otherwise each product becomes a Product_Detail_Model with missing text
     * keys set to empty, and its scan entries become ScanDataModels. nQty and Scandata are
     * required: a product without them throws, and the products parsed before it are kept.
     */
    public void parse() {
        try {
            JSONObject mainObj = new JSONObject(result);
            status = mainObj.getString("status");
            if (result != null && !"0".equals(status)) {
                msg = mainObj.getString("msg");
                JSONArray Products = mainObj.getJSONArray("Products");
                for (int i = 0; i < Products.length(); i++) {
                    // A new list for each product, so products never share scan entries.
                    ScanDataListProductName = new ArrayList<ScanDataModel>();
                    JSONObject innerobj = Products.getJSONObject(i);
                    Product_Detail_Model model = new Product_Detail_Model();
                    if (innerobj.has("sProductName")) {
                        model.setsProductName(innerobj.getString("sProductName"));
                    } else {
                        model.setsProductName("");
                    }
                    if (innerobj.has("nOrderId")) {
                        model.setnOrderId(innerobj.getString("nOrderId"));
                    } else {
                        model.setnOrderId("");
                    }
                    if (innerobj.has("sSerial")) {
                        model.setsSerial(innerobj.getString("sSerial"));
                    } else {
                        model.setsSerial("");
                    }
                    if (innerobj.has("dRecertification")) {
                        model.setdRecertification(innerobj.getString("dRecertification"));
                    } else {
                        model.setdRecertification("");
                    }
                    if (innerobj.has("sSignedBy")) {
                        model.setsSignedBy(innerobj.getString("sSignedBy"));
                    } else {
                        model.setsSignedBy("");
                    }
                    if (innerobj.has("sSignature")) {
                        model.setsSignature(innerobj.getString("sSignature"));
                    } else {
                        model.setsSignature("");
                    }
                    if (innerobj.has("hose")) {
                        model.setHose(innerobj.getString("hose"));
                    } else {
                        model.setHose("");
                    }
                    if (innerobj.has("od55")) {
                        model.setOd55(innerobj.getString("od55"));
                    } else {
                        model.setOd55("");
                    }
                    if (innerobj.has("Clamp")) {
                        model.setClamp(innerobj.getString("Clamp"));
                    } else {
                        model.setClamp("");
                    }
                    if (innerobj.has("End conn")) {
                        model.setEndconn(innerobj.getString("End conn"));
                    } else {
                        model.setEndconn("");
                    }
                    if (innerobj.has("sRecertificationReason")) {
                        model.setsRecertificationReason(innerobj.getString("sRecertificationReason"));
                    } else {
                        model.setsRecertificationReason("");
                    }
                    if (innerobj.has("sRepairReason")) {
                        model.setsRepairReason(innerobj.getString("sRepairReason"));
                    } else {
                        model.setsRepairReason("");
                    }
                    model.setnQty(innerobj.getString("nQty"));
                    JSONArray Scandata = innerobj.getJSONArray("Scandata");
                    for (int j = 0; j < Scandata.length(); j++) {
                        ScanDataModel ScandataModel = new ScanDataModel();
                        JSONObject ProductLatLong = Scandata.getJSONObject(j);
                        if (ProductLatLong.has("sLat")) {
                            ScandataModel.setsLat(ProductLatLong.getString("sLat"));
                        } else {
                            ScandataModel.setsLat("");
                        }
                        if (ProductLatLong.has("SLong")) {
                            ScandataModel.setSLong(ProductLatLong.getString("SLong"));
                        } else {
                            ScandataModel.setSLong("");
                        }
                        if (ProductLatLong.has("sAddress")) {
                            ScandataModel.setsAddress(ProductLatLong.getString("sAddress"));
                        } else {
                            ScandataModel.setsAddress("");
                        }
                        if (ProductLatLong.has("sCity")) {
                            ScandataModel.setsCity(ProductLatLong.getString("sCity"));
                            // Only the last scan entry sets the product's city; a value containing
                            // "null", such as the literal text null, is stored as empty.
                            if (j == Scandata.length() - 1) {
                                if (ProductLatLong.getString("sCity").contains("null")) {
                                    model.setsCity("");
                                } else {
                                    model.setsCity(ProductLatLong.getString("sCity"));
                                }

                            }
                        } else {
                            ScandataModel.setsCity("");
                        }
                        if (ProductLatLong.has("sScanDate")) {
                            ScandataModel.setsScanDate(ProductLatLong.getString("sScanDate"));
                        } else {
                            ScandataModel.setsScanDate("");
                        }
                        ScanDataListProductName.add(ScandataModel);
                    }

                    model.setScanDataDetailList(ScanDataListProductName);
                    productslistProductName.add(model);
                }

            } else {
                showMessage(RecertifyRemoveActivity.this, "TalnoVia", "No record Found");

            }
            Log.e("status", status);
            Log.e("msg", msg);
        } catch (NullPointerException ne) {
            ne.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on a background thread. It posts the serial and company to newproducthistory.php and,
     * unless status is "0", turns each product into KeyValue rows in mProductList: serial, order
     * date, type, the displayable fields, the first scan's location and date, and a removal date.
     * It also sets categoryName and, after a No answer, copies the scan's position into the
     * location fields. Errors are printed and stop the parse, keeping the rows added so far.
     */
    public void ProducthistoryParams(String type) {

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        try {
            nameValuePairs.add(new BasicNameValuePair("sSerial","" + serialNo ));
            nameValuePairs.add(new BasicNameValuePair("nCompanyId", "" + AppSettings.getCompanyId(RecertifyRemoveActivity.this)));

            Searchresult = HTTPUtils.doHTTPPostRequest(Constant.baseUrl + "/newproducthistory.php", nameValuePairs);
            Product_Detail_Model model = new Product_Detail_Model();
            try {
                JSONObject mainObj = new JSONObject(Searchresult);
                status = mainObj.getString("status");
                // Status "0" shows a not-found message, which closes the screen on OK; the next
                // task still starts after this method returns.
                if ("0".equals(status)) {
                    showMessage(RecertifyRemoveActivity.this, "TalnoVia", "Serial Number Not Found");
                } else {
                    msg = mainObj.getString("msg");


                    JSONArray Products = mainObj.getJSONArray("Products");
                    for (int i = 0; i < Products.length(); i++) {

                        JSONObject innerobj = Products.getJSONObject(i);
                        // Every key of this product is gathered for the display filter.
                        Iterator<String> iterator = innerobj.keys();
                        String key = null;
                        while (iterator.hasNext()) {
                            key = iterator.next();
                            arrayListJsonKeys.add(key);
                        }

                        // Fields listed here never become dynamic rows; some of them get their own
                        // rows below.
                        arrayListHiddenKeys.add("sRecertificationReason");
                        arrayListHiddenKeys.add("sRepairReason");
                        arrayListHiddenKeys.add("dRepairdate");
                        arrayListHiddenKeys.add("nOrderId");
                        arrayListHiddenKeys.add("sSerial");
                        arrayListHiddenKeys.add("sProductName");
                        arrayListHiddenKeys.add("sBatchId");
                        arrayListHiddenKeys.add("IsRemove");
                        arrayListHiddenKeys.add("RemoveDate");
                        arrayListHiddenKeys.add("RemoveReason");
                        arrayListHiddenKeys.add("nQty");
                        arrayListHiddenKeys.add("dRecertification");
                        arrayListHiddenKeys.add("sSignature");
                        arrayListHiddenKeys.add("ParentField");
                        arrayListHiddenKeys.add("childField");
                        arrayListHiddenKeys.add("Scandata");
                        arrayListHiddenKeys.add("thumb_sSignature");

                        // Strings sort by character code, so uppercase keys come first: "Zone"
                        // sorts ahead of "colour". The dynamic rows follow this order.
                        Collections.sort(arrayListJsonKeys);
                        Collections.sort(arrayListHiddenKeys);

                        arrayListTop.add("sSerial");
                        arrayListTop.add("Order Date :");
                        arrayListTop.add("Type :");

                        // A key is shown only if it matches no hidden key: "sSerial" meets its
                        // match and is left out, while "Length" matches none, check ends true, and
                        // it is added. An empty key is skipped.
                        for (int j = 0; j < arrayListJsonKeys.size(); j++) {

                            boolean check = false;
                            for (int k = 0; k < arrayListHiddenKeys.size(); k++) {
                                if (arrayListHiddenKeys.get(k).equals(arrayListJsonKeys.get(j))) {
                                    check = false;
                                    break;
                                } else {
                                    check = true;
                                }

                            }

                            if (check) {

                                if (!arrayListJsonKeys.get(j).equals("")) {
                                    arrayListDynamic.add(arrayListJsonKeys.get(j));
                                }
                            }


                        }

                        // Three fixed rows come first: Order Date takes currTime, the setup time,
                        // and Type takes the label passed to the task.
                        for (int j = 0; j < arrayListTop.size(); j++) {
                            KeyValue kv = new KeyValue();
                            if (arrayListTop.get(j).equals("sSerial")) {
                                kv.setmKey("Serial Number :");
                                kv.setmValue(innerobj.getString("sSerial"));
                            }


                            if (arrayListTop.get(j).equals("Order Date :")) {
                                kv.setmKey("Order Date :");
                                kv.setmValue(currTime);

                            }

                            if (arrayListTop.get(j).equals("Type :")) {
                                kv.setmKey("Type :");
                                kv.setmValue(type);

                            }


                            mProductList.add(kv);

                        }
                        if (innerobj.has("sCategoryName")) {
                           categoryName=innerobj.getString("sCategoryName");
                        }else
                        {
                            categoryName="";
                        }

                        // Each dynamic key becomes a row labelled "key :" with its value read as a
                        // string.
                        for (int j = 0; j < arrayListDynamic.size(); j++) {
                            KeyValue kv = new KeyValue();
                            kv.setmKey(arrayListDynamic.get(j) + " :");
                            kv.setmValue(innerobj.getString(arrayListDynamic.get(j)));
                            mProductList.add(kv);
                        }




                        // Only the first scan entry is used.
                        if (innerobj.has("Scandata")) {
                            JSONArray Scandata = innerobj.getJSONArray("Scandata");
                            for (int j = 0; j < Scandata.length(); j++) {
                                if (j == 0) {
                                    JSONObject ProductLatLong = Scandata.getJSONObject(j);
                                    ScanDataModel ScandataModel = new ScanDataModel();
                                    if (ProductLatLong.has("sLat")) {
                                        ScandataModel.setsLat(ProductLatLong.getString("sLat"));
                                        // After No (useCurrentLocation false), latitude and longitude hold the
                                        // first scan entry's position from here on; after Yes they
                                        // keep the GPS reading taken in init, the new location.
                                        // RecertifyProduct sends whatever these fields hold when
                                        // it runs, so this history call must stay ahead of it.
                                        // After No, a non-numeric sLat throws and ends the whole
                                        // history parse.
                                        if (!useCurrentLocation) latitude = Double.parseDouble(ProductLatLong.getString("sLat"));
                                    } else {
                                        ScandataModel.setsLat("");

                                    }
                                    if (ProductLatLong.has("SLong")) {
                                        ScandataModel.setSLong(ProductLatLong.getString("SLong"));
                                        if (!useCurrentLocation) longitude = Double.parseDouble(ProductLatLong.getString("SLong"));
                                    } else {
                                        ScandataModel.setSLong("");

                                    }
                                    // The address becomes a Last Scan Location row.
                                    if (ProductLatLong.has("sAddress")) {
                                        ScandataModel.setsAddress(ProductLatLong.getString("sAddress"));
                                        KeyValue kv = new KeyValue();
                                        kv.setmKey("Last Scan Location :");
                                        kv.setmValue(ProductLatLong.getString("sAddress"));

                                        mProductList.add(kv);
                                    } else {
                                        ScandataModel.setsAddress("");
                                    }
                                    // After No, city, state and country also come from this scan
                                    // entry, replacing the geocoded names.
                                    if (ProductLatLong.has("sCity")) {

                                        if (!useCurrentLocation) city= ProductLatLong.getString("sCity");

                                    } else {
                                        ScandataModel.setsScanDate("");
                                    }
                                    if (ProductLatLong.has("sState")) {
                                        if (!useCurrentLocation) state= ProductLatLong.getString("sState");

                                    } else {
                                        ScandataModel.setsScanDate("");
                                    }
                                    if (ProductLatLong.has("sCountry")) {
                                       if (!useCurrentLocation) country= ProductLatLong.getString("sCountry");
                                    } else {
                                        ScandataModel.setsScanDate("");
                                    }
                                    // The scan date becomes a Date & Time row.
                                    if (ProductLatLong.has("sScanDate")) {
                                        ScandataModel.setsScanDate(ProductLatLong.getString("sScanDate"));
                                        KeyValue kv = new KeyValue();
                                        kv.setmKey("Date & Time :");
                                        kv.setmValue(ProductLatLong.getString("sScanDate"));

                                        mProductList.add(kv);
                                    } else {
                                        ScandataModel.setsScanDate("");
                                    }
                                }
                            }

                        }

                        // A RemoveDate containing "0000" adds no row; any other value adds a
                        // Removed Date row.
                        if (innerobj.has("RemoveDate")) {
                          if(innerobj.getString("RemoveDate").contains("0000")){

                          }else {
                              KeyValue kv = new KeyValue();
                              kv.setmKey("Removed Date :");
                              kv.setmValue(innerobj.getString("RemoveDate"));

                              mProductList.add(kv);
                          }

                        }


                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps ProducthistoryParams in a background task and then hands on to WSGetOrderDetailList
     * with the same type.
     */
    public class ProductHistoryWebserivceCall extends AsyncTask<String, String, String> {
        ProgressDialog dialog;
        /**
         * Label put in the Type row and passed on to pick the PDF path.
         */
        private String type;

        public ProductHistoryWebserivceCall(String string) {
            type = string;

        }

        @Override
        protected void onPreExecute() {

            dialog = new ProgressDialog(RecertifyRemoveActivity.this);
            dialog.setMessage("Loading");
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setCancelable(false);
            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            ProducthistoryParams(type);
            return null;

        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (dialog.isShowing())
                dialog.dismiss();

            // Starts whatever the history step found, including a not-found reply or a failed
            // request.
            new WSGetOrderDetailList(orderId, type).execute();

        }
    }

    /**
     * Fetches the order details for the given id text in the background into productDetailModel,
     * then on the UI thread writes the PDF for the type and starts the matching post.
     */
    class WSGetOrderDetailList extends AsyncTask<String, String, String> {
        ProgressDialog dialog;
        ArrayList<Hose_order_Model> hoseList;

        String orderIdCommaSeparatedList;
        String type;

        /**
         * The id text may hold several ids joined by comma and space; only the first id found in
         * the reply is used.
         */
        public WSGetOrderDetailList(String orderIdCommaSeparatedList, String type) {
            this.orderIdCommaSeparatedList = orderIdCommaSeparatedList;
            this.type = type;
        }

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(RecertifyRemoveActivity.this.mContext);
            dialog.setMessage("Loading");
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setCancelable(false);
            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {
            Log.e(TAG, "doInBackground: WSGetOrderDetailList: " + orderIdCommaSeparatedList);
            try {
                // If the call throws, productDetailModel keeps its previous value; a reply with no
                // matching id sets it to null.
                productDetailModel = parseAndSetOrderListToFinalList(orderIdCommaSeparatedList);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Runs on the UI thread, so the PDF is written on the main thread before the post starts.
         */
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (dialog.isShowing())
                dialog.dismiss();

            // "Recertification" builds the PDF here and then posts. "Repair" builds it in
            // generatePdfRepair and then posts. Any other type does nothing.
            if (type.equalsIgnoreCase("Recertification")) {

                // With no history rows, neither the PDF nor the post happens and the screen stays
                // as it is.
                if (mProductList.size() > 0) {
                    // A failed build still sends the request; a failed close does not
                    buildPdf:
                    {

                        Document document;
                        try {

                            File dir = getPdfDir();

                            dir.mkdirs();

                            File file = new File(dir, "Product.pdf");

                            if (dir.exists()) {
                                fileOut = new FileOutputStream(file);

                            } else {
                                dir.createNewFile();
                                fileOut = new FileOutputStream(file);
                            }
                            document = new Document(PageSize.A4, 50, 50, 50, 50);
                            PdfWriter.getInstance(document, fileOut);
                            document.open();

                            Paragraph para = new Paragraph();

                            Paragraph date = new Paragraph();
                            date.setAlignment(Paragraph.ALIGN_CENTER);
                            Font paraFont = new Font();
                            paraFont.setSize(28);
                            paraFont.setStyle(Font.UNDERLINE);
                            date.setFont(paraFont);
                            date.add("TEST CERTIFICATE");
                            document.add(date);


                            LineSeparator ls = new LineSeparator();
                            ls.setOffset(-7);
                            Font f = new Font();
                            f.setSize(14);
                            f.setStyle(Font.NORMAL);
                            Paragraph para4 = new Paragraph();
                            para4.setAlignment(para4.ALIGN_LEFT);
                            para4.setFont(f);
                            para4.add("\n");
                            para4.add("Serial No : " + serialNo);
                            document.add(para4);
                            document.add(ls);
                            // The category line appears only when the name is not empty.
                            if (!categoryName.equalsIgnoreCase("")) {
                                Paragraph p6 = new Paragraph();
                                p6.setAlignment(p6.ALIGN_LEFT);
                                p6.setFont(f);
                                p6.add("\n");
                                p6.add("Category : " + categoryName);
                                document.add(p6);
                                document.add(ls);
                            }

                            for (int i = 0; i < productDetailModel.getSpinnerModelList().size(); i++) {

                                Paragraph p7 = new Paragraph();
                                p7.setAlignment(p7.ALIGN_LEFT);
                                p7.setFont(f);
                                p7.add("\n");
                                p7.add(productDetailModel.getSpinnerModelList().get(i).getKey() + ": " + productDetailModel.getSpinnerModelList().get(i).getName());
                                document.add(p7);
                                document.add(ls);
                            }
                            Paragraph p15 = new Paragraph();
                            p15.setAlignment(p15.ALIGN_LEFT);
                            p15.setFont(f);
                            p15.add("\n");
                            p15.add("Type : Re-Certification");
                            document.add(p15);
                            document.add(ls);

                            Paragraph p5 = new Paragraph();
                            p5.setAlignment(p5.ALIGN_LEFT);
                            p5.setFont(f);
                            p5.add("\n");
                            p5.add("Re-Certification Date : " + txtvwRectify.getText());
                            document.add(p5);
                            document.add(ls);

                            Paragraph p8 = new Paragraph();
                            p8.setAlignment(p8.ALIGN_LEFT);
                            p8.setFont(f);
                            p8.setIndentationRight(50);
                            p8.add("\n");
                            p8.add("Comment : " + edtRecertifyReason.getText().toString().trim());
                            document.add(p8);
                            document.add(ls);

                            Paragraph p1 = new Paragraph();
                            p1.setAlignment(p1.ALIGN_LEFT);
                            p1.setFont(f);
                            p1.setIndentationRight(50);
                            p1.add("\n");
                            p1.add("Address : " + addressMain);
                            document.add(p1);
                            document.add(ls);

                            Paragraph p9 = new Paragraph();
                            p9.setAlignment(p9.ALIGN_LEFT);
                            p9.setFont(f);
                            p9.add("\n");
                            p9.add("Username : " + AppSettings.getEmpUsername(mContext));
                            document.add(p9);
                            document.add(ls);

                            Paragraph p2 = new Paragraph();
                            p2.setAlignment(p2.ALIGN_LEFT);
                            p2.setFont(f);
                            p2.setIndentationRight(50);
                            p2.add("\n");
                            p2.add("City : " + city);
                            document.add(p2);
                            document.add(ls);

                            Paragraph p3 = new Paragraph();
                            p3.setAlignment(p3.ALIGN_LEFT);
                            p3.setFont(f);
                            p3.setIndentationRight(50);
                            p3.add("\n");
                            p3.add("State : " + state);
                            document.add(p3);
                            document.add(ls);

                            Paragraph p4 = new Paragraph();
                            p4.setAlignment(p4.ALIGN_LEFT);
                            p4.setFont(f);
                            p4.setIndentationRight(50);
                            p4.add("\n");
                            p4.add("Country : " + country);
                            document.add(p4);
                            document.add(ls);

                            Paragraph p10 = new Paragraph();
                            p10.setAlignment(p10.ALIGN_LEFT);
                            p10.setFont(f);
                            p10.add("\n");
                            p10.add(PermissionService.userName);
                            document.add(p10);

                            Paragraph p11 = new Paragraph();
                            p11.setAlignment(p11.ALIGN_LEFT);
                            p11.setFont(f);
                            p11.add("\n");
                            p11.add(currTime);
                            document.add(p11);

                        } catch (Exception exc) {
                            exc.printStackTrace();
                            try {
                                fileOut.close();
                            } catch (Exception e) {
                            }
                            // Leaves the block without closing the document, so the
                            // recertification is still posted below.
                            break buildPdf;
                        }
                        try {
                            document.close();
                            fileOut.close();
                        } catch (Exception exc) {
                            return;
                        }
                    }
                    // Reached after a complete build and after a failed one.
                    new RecertifyRemoveActivity.RecertifyProductWebserivceCall().execute();
            }

            } else if (type.equalsIgnoreCase("Repair")) {
                // Repair writes its PDF synchronously here before it starts its post.
                generatePdfRepair("Repair");
                new RecertifyRemoveActivity.RepairProductWebserivceCall().execute();
            }
        }
    }

    /**
     * Posts the id text as iId to order_details.php and uses the reply only when status is "1" and
     * a data object is present. The text is split on ", ", and the first id present under data
     * gives a model with one SpinnerModel per known field in a fixed order; otherwise it returns
     * null. Request and JSON errors reach the caller.
     */
    private Product_Detail_Model parseAndSetOrderListToFinalList(String orderIdCommaSeparatedList) throws Exception {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("iId", orderIdCommaSeparatedList));
        String result = HTTPUtils.doHTTPPostRequest(Constant.baseUrl + "/order_details.php", nameValuePairs);
        Log.e(TAG, "setOrderListToFinalList: result: " + result);
        JSONObject rootOrderDetailJsonObj = new JSONObject(result);
        if (rootOrderDetailJsonObj.has("status") && rootOrderDetailJsonObj.getString("status").equals("1")) {
            if (rootOrderDetailJsonObj.has("data")) {
                JSONObject orderDetailDataJsonObj = rootOrderDetailJsonObj.getJSONObject("data");
                // The separator is a comma followed by a space: "12, 15" gives ids 12 and 15,
                // while "12,15" stays one id.
                String[] orderDetailDataKeyList = orderIdCommaSeparatedList.split(", ");
                for (int i = 0; i < orderDetailDataKeyList.length; i++) {
                    Product_Detail_Model model = new Product_Detail_Model();
                    String orderDetailDataKey = orderDetailDataKeyList[i];
                    // An id missing from data is logged and the next id is tried.
                    if (orderDetailDataJsonObj.has(orderDetailDataKey)) {
                        ArrayList<SpinnerModel> spinnerModelList = new ArrayList<>();
                        JSONObject productFieldObj = orderDetailDataJsonObj.getJSONObject(orderDetailDataKey);
                        // Each known field is optional, and so is each of its three sub-keys. The
                        // display key is fixed here, so JobNumber shows as "Job Number", and the
                        // order of these blocks is the order of the field lines in both PDFs.
                        if (productFieldObj.has("JobNumber")) {
                            JSONObject productFieldData = productFieldObj.getJSONObject("JobNumber");
                            SpinnerModel spinnerModel = new SpinnerModel();
                            spinnerModel.setKey("Job Number");
                            if (productFieldData.has("nFieldId")) {
                                spinnerModel.setId(productFieldData.getString("nFieldId"));
                            }
                            if (productFieldData.has("sFieldName")) {
                                spinnerModel.setName(productFieldData.getString("sFieldName"));
                            }
                            if (productFieldData.has("nProductFieldId")) {
                                spinnerModel.setValueId(productFieldData.getString("nProductFieldId"));
                            }
                            spinnerModelList.add(spinnerModel);
                        }
                        if (productFieldObj.has("Hose Type")) {
                            JSONObject productFieldData = productFieldObj.getJSONObject("Hose Type");
                            SpinnerModel spinnerModel = new SpinnerModel();
                            spinnerModel.setKey("Hose Type");
                            if (productFieldData.has("nFieldId")) {
                                spinnerModel.setId(productFieldData.getString("nFieldId"));
                            }
                            if (productFieldData.has("sFieldName")) {
                                spinnerModel.setName(productFieldData.getString("sFieldName"));
                            }
                            if (productFieldData.has("nProductFieldId")) {
                                spinnerModel.setValueId(productFieldData.getString("nProductFieldId"));
                            }
                            spinnerModelList.add(spinnerModel);
                        }
                        if (productFieldObj.has("Fittings")) {
                            JSONObject productFieldData = productFieldObj.getJSONObject("Fittings");
                            SpinnerModel spinnerModel = new SpinnerModel();
                            spinnerModel.setKey("Fittings");
                            if (productFieldData.has("nFieldId")) {
                                spinnerModel.setId(productFieldData.getString("nFieldId"));
                            }
                            if (productFieldData.has("sFieldName")) {
                                spinnerModel.setName(productFieldData.getString("sFieldName"));
                            }
                            if (productFieldData.has("nProductFieldId")) {
                                spinnerModel.setValueId(productFieldData.getString("nProductFieldId"));
                            }
                            spinnerModelList.add(spinnerModel);
                        }
                        if (productFieldObj.has("Coupling Material")) {
                            JSONObject productFieldData = productFieldObj.getJSONObject("Coupling Material");
                            SpinnerModel spinnerModel = new SpinnerModel();
                            spinnerModel.setKey("Coupling Material");
                            if (productFieldData.has("nFieldId")) {
                                spinnerModel.setId(productFieldData.getString("nFieldId"));
                            }
                            if (productFieldData.has("sFieldName")) {
                                spinnerModel.setName(productFieldData.getString("sFieldName"));
                            }
                            if (productFieldData.has("nProductFieldId")) {
                                spinnerModel.setValueId(productFieldData.getString("nProductFieldId"));
                            }
                            spinnerModelList.add(spinnerModel);
                        }
                        if (productFieldObj.has("Clamp")) {
                            JSONObject productFieldData = productFieldObj.getJSONObject("Clamp");
                            SpinnerModel spinnerModel = new SpinnerModel();
                            spinnerModel.setKey("Clamp");
                            if (productFieldData.has("nFieldId")) {
                                spinnerModel.setId(productFieldData.getString("nFieldId"));
                            }
                            if (productFieldData.has("sFieldName")) {
                                spinnerModel.setName(productFieldData.getString("sFieldName"));
                            }
                            if (productFieldData.has("nProductFieldId")) {
                                spinnerModel.setValueId(productFieldData.getString("nProductFieldId"));
                            }
                            spinnerModelList.add(spinnerModel);
                        }
                        if (productFieldObj.has("Diameter")) {
                            JSONObject productFieldData = productFieldObj.getJSONObject("Diameter");
                            SpinnerModel spinnerModel = new SpinnerModel();
                            spinnerModel.setKey("Diameter");
                            if (productFieldData.has("nFieldId")) {
                                spinnerModel.setId(productFieldData.getString("nFieldId"));
                            }
                            if (productFieldData.has("sFieldName")) {
                                spinnerModel.setName(productFieldData.getString("sFieldName"));
                            }
                            if (productFieldData.has("nProductFieldId")) {
                                spinnerModel.setValueId(productFieldData.getString("nProductFieldId"));
                            }
                            spinnerModelList.add(spinnerModel);
                        }
                        if (productFieldObj.has("Length")) {
                            JSONObject productFieldData = productFieldObj.getJSONObject("Length");
                            SpinnerModel spinnerModel = new SpinnerModel();
                            spinnerModel.setKey("Length");
                            if (productFieldData.has("nFieldId")) {
                                spinnerModel.setId(productFieldData.getString("nFieldId"));
                            }
                            if (productFieldData.has("sFieldName")) {
                                spinnerModel.setName(productFieldData.getString("sFieldName"));
                            }
                            if (productFieldData.has("nProductFieldId")) {
                                spinnerModel.setValueId(productFieldData.getString("nProductFieldId"));
                            }
                            spinnerModelList.add(spinnerModel);
                        }
                        if (productFieldObj.has("Working Pressure")) {
                            JSONObject productFieldData = productFieldObj.getJSONObject("Working Pressure");
                            SpinnerModel spinnerModel = new SpinnerModel();
                            spinnerModel.setKey("Working Pressure");
                            if (productFieldData.has("nFieldId")) {
                                spinnerModel.setId(productFieldData.getString("nFieldId"));
                            }
                            if (productFieldData.has("sFieldName")) {
                                spinnerModel.setName(productFieldData.getString("sFieldName"));
                            }
                            if (productFieldData.has("nProductFieldId")) {
                                spinnerModel.setValueId(productFieldData.getString("nProductFieldId"));
                            }
                            spinnerModelList.add(spinnerModel);
                        }
                        if (productFieldObj.has("Test Pressure")) {
                            JSONObject productFieldData = productFieldObj.getJSONObject("Test Pressure");
                            SpinnerModel spinnerModel = new SpinnerModel();
                            spinnerModel.setKey("Test Pressure");
                            if (productFieldData.has("nFieldId")) {
                                spinnerModel.setId(productFieldData.getString("nFieldId"));
                            }
                            if (productFieldData.has("sFieldName")) {
                                spinnerModel.setName(productFieldData.getString("sFieldName"));
                            }
                            if (productFieldData.has("nProductFieldId")) {
                                spinnerModel.setValueId(productFieldData.getString("nProductFieldId"));
                            }
                            spinnerModelList.add(spinnerModel);
                        }
                        model.setSpinnerModelList(spinnerModelList);
                        // Returns on the first id found; later ids are not read.
                        return model;
                    } else {
                        Log.e(TAG, "parseAndSetOrderListToFinalList: not found");
                    }
                }
            }
        }
        return null;
    }

    /**
     * Takes nOrderId from the first product of the search reply. Status "0", an empty Products
     * array or a missing key leaves orderId unchanged, and parse errors are printed.
     */
    public void parseProductListSearch() {
        try {
            JSONObject mainObj = new JSONObject(result);
            status = mainObj.getString("status");
            if (result != null && !"0".equals(status)) {
                msg = mainObj.getString("msg");
                JSONArray Products = mainObj.getJSONArray("Products");
                JSONObject singleProductObj = Products.getJSONObject(0);
                Product_Detail_Model model = new Product_Detail_Model();
                if (singleProductObj.has("nOrderId")) {
                    orderId = singleProductObj.getString("nOrderId");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Uploads every file in the PDF folder to addpdf.php as multipart parts named sCertificatePdf,
     * together with the serial and the certificate type. When a reply arrives it deletes the
     * folder's files and returns to EmpHomeActivity.
     */
    public class AddPdf extends AsyncTask<Void, Void, Void> {
        private String uploadResult;
        ProgressDialog dialog;
        String resultMsg;
        private String certificateType;
        private StringBuilder mStringBuilder;

        public AddPdf(String string) {
            certificateType=string;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(RecertifyRemoveActivity.this);
            dialog.setMessage("Loading");
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            byte[] mImageByteDate;
            ByteArrayBody mImageByteArray;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost postRequest = new HttpPost(Constant.baseUrl + "/addpdf.php");
            MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

            // A file left by a failed upload stays in this folder, but the next writer replaces
            // it, since both use the name Product.pdf.
            File f = getPdfDir();
            File[] files = f.listFiles();


            for (File file : files) {
                if (file.isFile()) {
                    try {
                        mImageByteDate = loadFile(file.getAbsolutePath());

                        // The part's file name is the file's absolute path.
                        mImageByteArray = new ByteArrayBody(mImageByteDate, file.getAbsolutePath());

                        // Each file adds another part under the same name.
                        reqEntity.addPart("sCertificatePdf", mImageByteArray);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            try {
                // StringBody encodes the serial and the type with its default charset.
                reqEntity.addPart("sSerial", new StringBody(serialNo));
                reqEntity.addPart("sCertificateType", new StringBody(certificateType));


                postRequest.setEntity(reqEntity);
                HttpResponse response = httpClient.execute(postRequest);


                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        response.getEntity().getContent(), "UTF-8"));
                mStringBuilder = new StringBuilder();
                String sResponse;

                // readLine drops line breaks, so a reply of several lines is joined into one.
                while ((sResponse = reader.readLine()) != null) {
                    mStringBuilder = mStringBuilder.append(sResponse);
                }
                // Any response body counts as a reply, whatever its HTTP status; only an exception
                // leaves uploadResult null.
                uploadResult = mStringBuilder.toString();

            } catch (Exception e) {
                e.printStackTrace();
            }


            return null;

        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // A failed upload keeps the file and tells the user; otherwise the directory is
            // emptied.
            if (uploadResult == null) {
                if (dialog.isShowing()) dialog.dismiss();
                showMessage(RecertifyRemoveActivity.this, "Error", "The certificate could not be uploaded.");
                return;
            }
            File dir = getPdfDir();
            if (dir.isDirectory()) {
                // Deletes each entry in the folder, so the next certificate starts from an empty
                // folder.
                String[] children = dir.list();
                for (int i = 0; i < children.length; i++) {
                    new File(dir, children[i]).delete();
                }
            }

            if (dialog.isShowing()) dialog.dismiss();
            // CLEAR_TOP clears this screen when EmpHomeActivity is already below it in the task.
            Intent i = new Intent(RecertifyRemoveActivity.this, EmpHomeActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);

            overridePendingTransition(R.anim.anim_enter_from_left,
                    R.anim.anim_hold_bottom);
        }
    }

}
