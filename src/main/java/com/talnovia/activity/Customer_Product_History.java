/*
 * Shows one product's history: its scan locations, removal, recertification, repair and note
 * entries, plus a map of where it was scanned. onCreate reads the customer id and a list position
 * from the default shared preferences and the serial from the launching intent, then binds the
 * views. If the device is online it runs ProductHistoryWebserivceCall, whose onPostExecute starts
 * RecertifyHistoryWebserivceCall, so the two requests always run one after the other. Both parse
 * their responses into static lists that the list tab, the More button and the map tab read later.
 * A broadcast receiver, registered in onResume and unregistered in onPause, can force a return to
 * the login screen.
 */
package com.talnovia.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.talnovia.R;
import com.talnovia.common.AppSettings;
import com.talnovia.common.Constant;
import com.talnovia.common.HTTPUtils;
import com.talnovia.model.AddNotesModel;
import com.talnovia.model.Product_Detail_Model;
import com.talnovia.model.RecertificationListModel;
import com.talnovia.model.ScanDataModel;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A FragmentActivity because the map is a SupportMapFragment looked up through the support
 * fragment manager. The static lists belong to the class, not the instance, so they stay alive
 * between openings of this screen until init or the parsers replace them.
 */
public class Customer_Product_History extends FragmentActivity {

	/**
	 * txtserial is assigned only when a map info window is built, and the info-window click
	 * listener reads it.
	 */
	private TextView textViewlist, textViewmap, textViewproductTitle, txtserial, txtRemoveComment, txtvwRemoveDate, txtvwRemoveComment;
	private GoogleMap map;
	/**
	 * Holds the scan records of every product in the first response, flattened into one list. Row
	 * i of the history list and the marker with snippet i both refer to entry i.
	 */
	public static ArrayList<ScanDataModel> ScanDataList;
	/**
	 * Assigned only by parseRecertifyList when the second response has status "1". Before that
	 * they hold whatever an earlier instance left, or null.
	 */
	public static ArrayList<RecertificationListModel> removeList, recertificationList, repairList;
	/**
	 * Stays null until parseRecertifyList runs with status "1". The More handler checks for null
	 * before building note rows.
	 */
	public ArrayList<AddNotesModel> addnoteArray;
	/**
	 * Only entry 0 is read when showing the remove comment, the product name and the serial, even
	 * when the response lists several products.
	 */
	public static ArrayList<Product_Detail_Model> ProductHistorylist;
	private Button btnback, btnMore;

	/**
	 * Overwritten for each scan in Markers, so after the loop they hold the last position that
	 * parsed.
	 */
	private double lat, lng;

	private RelativeLayout map_acivity_mapview, relativeMain;
	private LinearLayout historyContainer, recertifyHistoryContainer, removeDateLayout, removeCommentLayout, relativeRemoveComment;

	private static String user_Id = "";
	private static String Searchresult = "";
	private static String status = "";
	private static String msg = "";
	private static String Serial = "";
	/**
	 * Raw body of the second request. It is written in
	 * RecertifyHistoryWebserivceCall.doInBackground and read by parseRecertifyList on the same
	 * thread.
	 */
	private String result = "";

	/**
	 * Index into Customer_Product_List.product_detail_Array_list_temp, read from the "pos"
	 * preference with a default of 0.
	 */
	private int pos;
	private View removeCommentView;
	/**
	 * Set to each note index in turn by the More handler, so after the loop it holds the last
	 * index.
	 */
	private int count;
	/**
	 * keyName and valueName are created empty in init and only appended to by
	 * ProducthistoryParams, so they grow by one pair per comma part for every product parsed.
	 */
	ArrayList<String> keyName;
	/**
	 * The note loop leaves k equal to addnoteArray.size(). A later image tap therefore reads its
	 * note index from the view tag, not from k.
	 */
	private int k;
	String keyStr;
	ArrayList<String> valueName;
	String valueStr;
	private Intent permissionServiceIntent; IntentFilter intentFilter;
	/**
	 * Remembers whether the second response had status "1", so onResume can show or hide More
	 * again.
	 */
	boolean statusFlag=false;
	private String recertifyStatus="";
	SharedPreferences pref;
	SharedPreferences.Editor editor;
	/**
	 * Replaced by the receiver with the comma-joined permission list each time a broadcast
	 * arrives.
	 */
	StringBuilder messagesNew = new StringBuilder();
	/**
	 * Keeps the forced-logout dialog from appearing more than once per activity instance, even if
	 * several broadcasts arrive.
	 */
	private boolean loggedOutFlag = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// init looks views up by id, so the layout must be set first. The task reads Serial and
		// user_Id, so those must be read before it starts.
		setContentView(R.layout.product_history);

		pref = PreferenceManager.getDefaultSharedPreferences(this);
		editor = pref.edit();
		user_Id = pref.getString("userId", "");
		pos = pref.getInt("pos", 0);
		// If the extra is missing, Serial is null, and "" + Serial sends the text "null" as the
		// sSerial parameter.
		Serial = getIntent().getStringExtra("Serial");
		init();

		// When offline, no request is made. The alert's OK button calls onBackPressed, which
		// closes this screen.
		if (isOnline()) {
			new ProductHistoryWebserivceCall().execute();
		} else {
			showMessage(this, "TalnoVia", "Please check the network connectivity!!");
		}

		// The listeners use the views that init found, so clickEvents has to run after init.
		clickEvents();
	}

	public void init() {

		textViewlist = (TextView) findViewById(R.id.textViewListSelector);
		textViewproductTitle = (TextView) findViewById(R.id.textViewTitle);
		textViewmap = (TextView) findViewById(R.id.textViewMapSelector);
		txtRemoveComment = (TextView) findViewById(R.id.textViewRemove);
		txtvwRemoveDate = (TextView) findViewById(R.id.txtvwRemoveDateTime);
		txtvwRemoveComment = (TextView) findViewById(R.id.txtvwRemoveComment);
		// Prefilled from the list screen's entry at pos. onPostExecute replaces or hides it once
		// the first product's repair reason arrives.
		txtRemoveComment.setText("" + Customer_Product_List.product_detail_Array_list_temp.get(pos).getsRepairReason());

		relativeMain = (RelativeLayout) findViewById(R.id.relativeMain);
		map_acivity_mapview = (RelativeLayout) findViewById(R.id.relativeMapView);

		relativeMain = (RelativeLayout) findViewById(R.id.relativeMain);
		map_acivity_mapview = (RelativeLayout) findViewById(R.id.relativeMapView);
		relativeRemoveComment = (LinearLayout) findViewById(R.id.relativeRemoveComment);
		removeCommentView = findViewById(R.id.removeCommentView);
		removeDateLayout = (LinearLayout) findViewById(R.id.removeDateLayout);
		removeCommentLayout = (LinearLayout) findViewById(R.id.removeCommentLayout);
		recertifyHistoryContainer = (LinearLayout) findViewById(R.id.recertifyHistoryContainer);
		// getMap can return null if the map is not ready. Markers only adds markers when map is
		// non-null.
		SupportMapFragment supportmapfragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		map = supportmapfragment.getMap();
		historyContainer = (LinearLayout) findViewById(R.id.historyContainer);
		// Fresh lists are needed because static fields would otherwise still hold a previously
		// viewed product's scans and details.
		ScanDataList = new ArrayList<ScanDataModel>();
		ProductHistorylist = new ArrayList<Product_Detail_Model>();
		btnback = (Button) findViewById(R.id.buttonBack);
		btnMore = (Button) findViewById(R.id.btnMore);
		keyName = new ArrayList<String>();
		valueName = new ArrayList<String>();

	}

	public void clickEvents() {

		// The map tab hides the More button and every history section. It calls Markers again on
		// each tap, so markers are added again every time.
		textViewmap.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				btnMore.setVisibility(View.GONE);
				removeCommentLayout.setVisibility(View.GONE);
				removeDateLayout.setVisibility(View.GONE);
				recertifyHistoryContainer.setVisibility(View.GONE);

				textViewmap.setBackgroundResource(R.drawable.product_btn);
				textViewlist.setBackgroundResource(R.drawable.location_btn);
				map_acivity_mapview.setVisibility(View.VISIBLE);
				historyContainer.setVisibility(View.GONE);
				textViewmap.setTextColor(getApplication().getResources().getColor(R.color.white));
				textViewlist.setTextColor(getApplication().getResources().getColor(R.color.red));

				try {
					Markers();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
		// The list tab shows the history and recertify containers again, but does not restore More
		// or the remove date and comment rows.
		textViewlist.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				textViewmap.setBackgroundResource(R.drawable.location_btn);
				textViewlist.setBackgroundResource(R.drawable.product_btn);
				historyContainer.setVisibility(View.VISIBLE);
				recertifyHistoryContainer.setVisibility(View.VISIBLE);
				map_acivity_mapview.setVisibility(View.GONE);
				textViewmap.setTextColor(getApplication().getResources().getColor(R.color.red));
				textViewlist.setTextColor(getApplication().getResources().getColor(R.color.white));

			}
		});

		btnback.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				onBackPressed();

			}
		});

		// Builds recertification rows, then note rows, then the remove section. More only becomes
		// visible when the second response had status "1", which is when parseRecertifyList builds
		// these lists. Any exception is caught and logged, so the rows built so far remain.
		btnMore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {

					recertifyHistoryContainer.setVisibility(View.VISIBLE);
					btnMore.setVisibility(View.GONE);
					// Clearing first keeps a repeated tap, possible after onResume shows More
					// again, from doubling the rows.
					recertifyHistoryContainer.removeAllViews();
					for (int i = 0; i < recertificationList.size(); i++) {
						LayoutInflater inflater = getLayoutInflater();
						View view = inflater.inflate(R.layout.recertify_list_row, null);
						TextView txtvwRecertifytodayDate = (TextView) view.findViewById(R.id.txtvwRecertifytodayDate);
						TextView recertifyNo = (TextView) view.findViewById(R.id.recertifyReasonNo);
						TextView recertifyDate = (TextView) view.findViewById(R.id.txtvwRecertifyDateTime);
						TextView recertifyReason = (TextView) view.findViewById(R.id.txtvwRecertifyReason);

						// Each row's header shows the device's current date in yyyy-MM-dd form,
						// not the entry's own date. The entry date is set separately below.
						DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
						Date date = new Date();
					
						txtvwRecertifytodayDate.setText(""+ dateFormat.format(date));
						// Numbering starts at 1, so the first entry reads "Comment 1:".
						recertifyNo.setText("Comment " + (i + 1) + ":");
						recertifyDate.setText("" + recertificationList.get(i).getDate());
						recertifyReason.setText("" + recertificationList.get(i).getReason());
						recertifyHistoryContainer.addView(view);
					}

					Log.e("in more click.......", "in more click.......");
					if (addnoteArray != null) {
						if (addnoteArray.size() > 0) {
							Log.e("Size ========", "Size =====> " + addnoteArray.size());

							// This value is overwritten at once by the loop's own start of 0.
							k = addnoteArray.size();

							System.err.println("Sizre of ====== > " + addnoteArray.size());

							for (k = 0; k < addnoteArray.size(); k++) {
								count = k;
								LayoutInflater inflater = getLayoutInflater();
								View view = inflater.inflate(R.layout.add_note_single, null);
								TextView txtaddnoteDate = (TextView) view.findViewById(R.id.txtaddnoteDate);
								TextView txtaddnotereason = (TextView) view.findViewById(R.id.txtaddnotereason);
								TextView addNoteReasonNo = (TextView) view.findViewById(R.id.addNoteReasonNo);
								addNoteReasonNo.setText("Note Reason " + (k + 1) + ":");

								ImageView imgAddNote = (ImageView) view.findViewById(R.id.imgAddNote);

								txtaddnoteDate.setText("" + addnoteArray.get(k).getDate());
								txtaddnotereason.setText("" + addnoteArray.get(k).getReason());

								System.err.println("image ======> " + addnoteArray.get(k).getThumb_Image());
								// A JSON null read with getString comes back as the text "null",
								// so both that and an empty value hide the thumbnail.
								if (TextUtils.isEmpty(addnoteArray.get(k).getThumb_Image()) || addnoteArray.get(k).getThumb_Image().equals("null")) {
									System.err.println("in if............");
									imgAddNote.setVisibility(View.GONE);
								} else {
									System.err.println("in else............");
									imgAddNote.setVisibility(View.VISIBLE);
									// Picasso loads the thumbnail asynchronously and shows the
									// logo while loading and on error.
									Picasso.with(Customer_Product_History.this).load(addnoteArray.get(k).getThumb_Image()).placeholder(R.drawable.logo).error(R.drawable.logo).into(imgAddNote);
								}

								imgAddNote.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										// Volley's ImageLoader from AppController fetches the
										// full-size image. It shows the logo as both the default
										// and the error image.
										ImageLoader imageLoader = AppController.getInstance().getImageLoader();
										// the tag holds the index of the note this image belongs to
										int position = (Integer) v.getTag();
										System.err.println("Size of Model " + addnoteArray.size() + " K value = " + k + " position = " + position);
										final Dialog dialog = new Dialog(Customer_Product_History.this);
										dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
										dialog.setContentView(R.layout.custom_image_dialog);
										dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
										ImageView iv_cross = (ImageView) dialog.findViewById(R.id.iv_cross);
										ImageView iv_image = (ImageView) dialog.findViewById(R.id.iv_image);
										System.err.println("Image link =====> " + addnoteArray.get(position).getImage());
										imageLoader.get(addnoteArray.get(position).getImage(), ImageLoader.getImageListener(iv_image, R.drawable.logo, R.drawable.logo));
										iv_cross.setOnClickListener(new View.OnClickListener() {

											@Override
											public void onClick(View v) {
												dialog.dismiss();
											}
										});
										dialog.show();
									}
								});

								recertifyHistoryContainer.addView(view);
								// The tag is set after the listener is attached but before any tap
								// can reach the listener, so the listener always finds it.
								imgAddNote.setTag(k);
							}
						}
					}

					// Each pass overwrites the same two TextViews, so only the last removal entry
					// stays visible. With three entries, the third one's date and reason are
					// shown.
					if (removeList.size() > 0) {
						System.err.println("================  removeList.size()  ============="+ removeList.size());
						for (int j = 0; j < removeList.size(); j++) {

							removeDateLayout.setVisibility(View.VISIBLE);
							removeCommentLayout.setVisibility(View.VISIBLE);
							txtvwRemoveDate.setText(removeList.get(j).getDate());
							txtvwRemoveComment.setText(removeList.get(j).getReason());

						}
					} else {
						removeCommentLayout.setVisibility(View.GONE);
						removeDateLayout.setVisibility(View.GONE);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Adds the entries from R.menu.main to the options menu.
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		// The home/up item closes the screen with the same exit animation as onBackPressed.
		case android.R.id.home:
			finish();
			overridePendingTransition(R.anim.anim_hold_top, R.anim.anim_exit_in_left);
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Loads the product details and scans. onPreExecute clears the product list and shows a
	 * spinner that cannot be cancelled. doInBackground fills the lists. onPostExecute builds the
	 * scan rows and then starts the recertification request.
	 */
	public class ProductHistoryWebserivceCall extends AsyncTask<String, String, String> {
		ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			ProductHistorylist.clear();
			dialog = new ProgressDialog(Customer_Product_History.this);
			dialog.setMessage("Loading");
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setCancelable(false);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {

			// Runs the request and parsing off the UI thread. showMessage posts to the UI thread,
			// so ProducthistoryParams can call it from here.
			ProducthistoryParams();
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The spinner cannot be cancelled, so it is normally still showing here and the rows
			// are built.
			if (dialog.isShowing()) {
				// An empty product list shows "No record found", and its OK button then closes the
				// screen.
				if (ProductHistorylist.size() <= 0) {
					showMessage(Customer_Product_History.this, "TalnoVia", "No record found");

				} else {
					relativeMain.setVisibility(View.VISIBLE);

					// The remove-comment block appears only when the first product has a non-empty
					// repair reason.
					if (ProductHistorylist.get(0).getsRepairReason().equalsIgnoreCase("")) {

						relativeRemoveComment.setVisibility(View.GONE);
						removeCommentView.setVisibility(View.GONE);

					} else {
						relativeRemoveComment.setVisibility(View.VISIBLE);
						removeCommentView.setVisibility(View.VISIBLE);
						txtRemoveComment.setText("" + ProductHistorylist.get(0).getsRepairReason());

					}
					// Rebuilds one inflated row per scan in list order. The first row is labelled
					// "Scanning Location 1:".
					historyContainer.removeAllViews();
					for (int i = 0; i < ScanDataList.size(); i++) {
						View view = getLayoutInflater().inflate(R.layout.product_history_raw, null);
						TextView scanLocation = (TextView) view.findViewById(R.id.textViewScanningLocation);
						TextView productDate = (TextView) view.findViewById(R.id.TextViewDateTimeText);
						TextView productLocation = (TextView) view.findViewById(R.id.textViewScanningLocationtext);

						scanLocation.setText("Scanning Location " + (i + 1) + ":");
						productDate.setText("" + ScanDataList.get(i).getsScanDate());
						productLocation.setText("" + ScanDataList.get(i).getsAddress());
						historyContainer.addView(view);

					}
				}

			}
			// The second request starts whatever the first returned. It starts before this spinner
			// is dismissed, so its own spinner is already showing.
			new RecertifyHistoryWebserivceCall().execute();
			dialog.dismiss();
		}
	}

	/**
	 * Adapter over scan records. getCount uses tempList, while row text is read from the static
	 * ScanDataList at the same position. Each row also sets the activity title from the first
	 * product.
	 */
	public class MyAdapter extends BaseAdapter {

		ArrayList<ScanDataModel> tempList;

		public MyAdapter(ArrayList<ScanDataModel> tempList) {
			this.tempList = tempList;
		}

		@Override
		public int getCount() {

			return tempList.size();
		}

		@Override
		public Object getItem(int position) {

			return tempList.get(position);
		}

		@Override
		public long getItemId(int position) {

			// Every row reports id 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = getLayoutInflater();
			View view = convertView;
			// A recycled row is reused as is. Only a missing row is inflated.
			if (convertView == null) {
				view = inflater.inflate(R.layout.product_history_raw, null);
			}

			// Assumes ProductHistorylist holds at least one product when rows are drawn.
			textViewproductTitle.setText("" + ProductHistorylist.get(0).getsProductName());

			Log.e("data", "" + ProductHistorylist.get(0).getsProductName());
			TextView scanLocation = (TextView) view.findViewById(R.id.textViewScanningLocation);
			TextView productDate = (TextView) view.findViewById(R.id.TextViewDateTimeText);
			TextView productLocation = (TextView) view.findViewById(R.id.textViewScanningLocationtext);

			scanLocation.setText("Scanning Location" + (position + 1) + ":");
			productDate.setText("" + ScanDataList.get(position).getsScanDate());
			productLocation.setText("" + ScanDataList.get(position).getsAddress());

			return view;
		}

	}

	/**
	 * Loads the remove, recertification, note and repair history for Serial. onPostExecute shows
	 * More only when the status is "1".
	 */
	public class RecertifyHistoryWebserivceCall extends AsyncTask<String, String, String> {
		ProgressDialog dialog;

		@Override
		protected void onPreExecute() {

			dialog = new ProgressDialog(Customer_Product_History.this);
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

				nameValuePairs.add(new BasicNameValuePair("sSerial", "" + Serial));
				nameValuePairs.add(new BasicNameValuePair("nCompanyId", "" + AppSettings.getCompanyId(Customer_Product_History.this)));
				// Posts the serial and company id. The body goes into the result field, which
				// parseRecertifyList then reads.
				result = HTTPUtils.doHTTPPostRequest(Constant.baseUrl + "/product_allhistory.php", nameValuePairs);

				Log.e("RESULT", result);

				parseRecertifyList();

			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			
			// Status "1" shows More and sets statusFlag so onResume keeps it visible. Any other
			// value, including "" after a failed request, hides it.
			if(recertifyStatus.equalsIgnoreCase("1"))
			{
				statusFlag=true;
				Log.i("stbipinatus1=========", "======="+recertifyStatus);
				
				btnMore.setVisibility(View.VISIBLE);
				
			}else
			{
				statusFlag=false;
				btnMore.setVisibility(View.GONE);
			}

		}
	}

	/**
	 * Runs on the background thread. It posts serial, customer id and company id, then turns each
	 * entry of the Products array into a Product_Detail_Model. Missing string fields become "".
	 * Scan records are appended to ScanDataList, which init creates and nothing here clears. An
	 * exception stops parsing at that point and keeps what was added so far.
	 */
	public void ProducthistoryParams() {

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		try {

			nameValuePairs.add(new BasicNameValuePair("sSerial", "" + Serial));
			nameValuePairs.add(new BasicNameValuePair("nCustomerId", "" + user_Id));
			nameValuePairs.add(new BasicNameValuePair("nCompanyId", "" + AppSettings.getCompanyId(Customer_Product_History.this)));
			// The response text is kept in the static Searchresult as well as being parsed just
			// below.
			Searchresult = HTTPUtils.doHTTPPostRequest(Constant.baseUrl + "/newproducthistory.php", nameValuePairs);

			Log.e("RESULT", Searchresult);
			Log.e("Params", "" + nameValuePairs);
			Product_Detail_Model model;
			try {
				JSONObject mainObj = new JSONObject(Searchresult);
				status = mainObj.getString("status");
				Log.e("status", "" + status);
				if (status == "0") {
					showMessage(this, "TalnoVia", "No record found");
				} else {
					msg = mainObj.getString("msg");

					// =inner json array=

					JSONArray Products = mainObj.getJSONArray("Products");

					for (int i = 0; i < Products.length(); i++) {
						model = new Product_Detail_Model();

						JSONObject innerobj = Products.getJSONObject(i);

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

						// For these fields, both a missing key and the text "" or "null" (what
						// getString returns for a JSON null) end up as "".
						if (innerobj.has("hose")) {
							if (innerobj.getString("hose").equalsIgnoreCase("") || innerobj.getString("hose").equalsIgnoreCase("null")) {
								model.setHose("");
							} else {
								model.setHose(innerobj.getString("hose"));
							}
						} else {
							model.setHose("");
						}

						if (innerobj.has("od55")) {
							if (innerobj.getString("od55").equalsIgnoreCase("") || innerobj.getString("od55").equalsIgnoreCase("null")) {
								model.setOd55("");
							} else {
								model.setOd55(innerobj.getString("od55"));
							}
						} else {
							model.setOd55("");
						}

						if (innerobj.has("Clamp")) {
							if (innerobj.getString("Clamp").equalsIgnoreCase("") || innerobj.getString("Clamp").equalsIgnoreCase("null")) {
								model.setClamp("");
							} else {
								model.setClamp(innerobj.getString("Clamp"));
							}
						} else {
							model.setClamp("");
						}

						if (innerobj.has("nQty")) {
							if (innerobj.getString("nQty").equalsIgnoreCase("") || innerobj.getString("nQty").equalsIgnoreCase("null")) {
								model.setnQty("");
							} else {
								model.setnQty(innerobj.getString("nQty"));
							}
						} else {
							model.setnQty("");
						}
						if (innerobj.has("End conn")) {
							if (innerobj.getString("End conn").equalsIgnoreCase("") || innerobj.getString("End conn").equalsIgnoreCase("null")) {
								model.setEndconn("");
							} else {
								model.setEndconn(innerobj.getString("End conn"));
							}
						} else {
							model.setEndconn("");
						}
						
						// keyStr and valueStr are reset for every product, so one product's fields
						// never carry over to the next.
						if (innerobj.has("ParentField")) {
							if (innerobj.getString("ParentField").equalsIgnoreCase("")
									|| innerobj.getString("ParentField").equalsIgnoreCase("null")) {
								model.setParentField("");
								keyStr = "";
							} else {
								
								model.setParentField(innerobj.getString("ParentField"));
								keyStr = innerobj.getString("ParentField");
							}

						} else {
							model.setParentField("");
							keyStr = "";
						}

						
						if (innerobj.has("childField")) {
							if (innerobj.getString("childField").equalsIgnoreCase("")
									|| innerobj.getString("childField").equalsIgnoreCase("null")) {
								model.setChildField("");
								valueStr = "";
							} else {
								
								model.setChildField(innerobj.getString("childField"));
								valueStr = innerobj.getString("childField");
							}

						} else {
							model.setChildField("");
							valueStr = "";
						}

						
						// String.split on "" returns one empty string, so a product without these
						// fields still adds one empty key and value. For "a,b" and "1,2", keyName
						// gains a, b and valueName gains 1, 2.
						String[] separated = keyStr.split(",");
						String[] separatedValue = valueStr.split(",");
								
						// The loop is driven by the key count. If childField has fewer parts than
						// ParentField, indexing separatedValue throws, and the outer catch stops
						// parsing the remaining products.
						for(int j =0; j< separated.length; j++){
							keyName.add(separated[j]);
							valueName.add(separatedValue[j]);
						}
						// ===inner array json array=====================================//

						if (innerobj.has("Scandata")) {
							JSONArray Scandata = innerobj.getJSONArray("Scandata");

							for (int j = 0; j < Scandata.length(); j++) {

								JSONObject ProductLatLong = Scandata.getJSONObject(j);
								ScanDataModel ScandataModel = new ScanDataModel();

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
								if (ProductLatLong.has("sScanDate")) {
									ScandataModel.setsScanDate(ProductLatLong.getString("sScanDate"));
								} else {
									ScandataModel.setsScanDate("");
								}

								// Values are kept as strings. Markers parses latitude and
								// longitude only when the map tab is opened.
								ScanDataList.add(ScandataModel);

							}
						}
						// ============inner array json array=====================================//
						ProductHistorylist.add(model);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void ProductHistoryParse() {
	}

	/**
	 * Parses result into removeList, recertificationList, addnoteArray and repairList. It requires
	 * a JSON object with a status field. When status is "1", it also requires a Result object
	 * containing Remove, Recertification and Repair arrays, while AddNote is optional. A missing
	 * array throws, and the catch leaves later lists unbuilt.
	 */
	public void parseRecertifyList() {

		try {
			JSONObject mainObj = new JSONObject(result);
			RecertificationListModel model;
			JSONArray jsonArrRemoveList, jsonArrrecertificationList, jsonArrrepairList, jsonArrayNotes;
			// If the request or parse fails before this line, recertifyStatus keeps its earlier value,
			// which starts as "". onPostExecute shows More only when it is "1".
			recertifyStatus = mainObj.getString("status");

			if (result != null) {
				if (recertifyStatus.equalsIgnoreCase("1")) {
					msg = mainObj.getString("msg");

					JSONObject jsonObjResult = mainObj.getJSONObject("Result");

					jsonArrRemoveList = jsonObjResult.getJSONArray("Remove");
					// Each parse creates a new list, so entries from an earlier instance are
					// dropped.
					removeList = new ArrayList<RecertificationListModel>();
					removeList.clear();
					for (int i = 0; i < jsonArrRemoveList.length(); i++) {
						JSONObject innerobj = jsonArrRemoveList.getJSONObject(i);
						model = new RecertificationListModel();

						if (innerobj.has("Reason")) {
							model.setReason(innerobj.getString("Reason"));
						} else {
							model.setReason("");
						}
						if (innerobj.has("Date")) {
							model.setDate(innerobj.getString("Date"));
						} else {
							model.setDate("");
						}

						removeList.add(model);
					}

					jsonArrrecertificationList = jsonObjResult.getJSONArray("Recertification");
					recertificationList = new ArrayList<RecertificationListModel>();
					recertificationList.clear();
					for (int i = 0; i < jsonArrrecertificationList.length(); i++) {
						JSONObject innerobj = jsonArrrecertificationList.getJSONObject(i);
						model = new RecertificationListModel();

						if (innerobj.has("Reason")) {
							
							model.setReason(innerobj.getString("Reason"));
						} else {
							model.setReason("");
						}
						if (innerobj.has("Date")) {
							model.setDate(innerobj.getString("Date"));
						} else {
							model.setDate("");
						}

						recertificationList.add(model);
					}

					AddNotesModel modelAddNote;
					// Reset to an empty list even when AddNote is absent, so the More handler then
					// adds no note rows.
					addnoteArray = new ArrayList<AddNotesModel>();

					if (jsonObjResult.has("AddNote")) {
						jsonArrayNotes = jsonObjResult.getJSONArray("AddNote");
						if (jsonArrayNotes.length() > 0) {
							for (int i = 0; i < jsonArrayNotes.length(); i++) {
								JSONObject innerobj = jsonArrayNotes.getJSONObject(i);
								modelAddNote = new AddNotesModel();

								if (innerobj.has("Reason")) {
									modelAddNote.setReason(innerobj.getString("Reason"));
									Log.e("Reason =====>", "" + innerobj.getString("Reason"));
								} else {
									modelAddNote.setReason("");
									System.err.println("Reason =====>" + innerobj.optString("Reason"));
								}

								if (innerobj.has("Date")) {
									modelAddNote.setDate(innerobj.getString("Date"));
								} else {
									modelAddNote.setDate("");
								}
								if (innerobj.has("Image")) {
									modelAddNote.setImage(innerobj.getString("Image"));
								} else {
									modelAddNote.setImage("");
								}
								if (innerobj.has("Thumb_Image")) {
									modelAddNote.setThumb_Image(innerobj.getString("Thumb_Image"));
								} else {
									modelAddNote.setThumb_Image("");
								}
								addnoteArray.add(modelAddNote);
							}
						}
					}

					// Repair is read last. If it is missing, the remove, recertification and note
					// lists are already built but repairList keeps its earlier value.
					jsonArrrepairList = jsonObjResult.getJSONArray("Repair");
					repairList = new ArrayList<RecertificationListModel>();

					repairList.clear();
					for (int i = 0; i < jsonArrrepairList.length(); i++) {
						JSONObject innerobj = jsonArrrepairList.getJSONObject(i);
						model = new RecertificationListModel();

						if (innerobj.has("Reason")) {
							model.setReason(innerobj.getString("Reason"));
						} else {
							model.setReason("");
						}
						if (innerobj.has("Date")) {
							model.setDate(innerobj.getString("Date"));
						} else {
							model.setDate("");
						}

						repairList.add(model);
					}

				}
			}

			Log.e("status", recertifyStatus);
			Log.e("msg", msg);
		}catch(NullPointerException ne){
			ne.printStackTrace();
		}		
		catch (Exception e) {
			e.printStackTrace();
		}

	}

	// ========Markers on the Map

	public void Markers() {
		// For each scan, parses its latitude and longitude, adds a marker whose snippet is the
		// scan's index and moves the camera there at zoom 0. The camera ends on the last scan that
		// parsed. A scan with an empty or non-numeric coordinate throws NumberFormatException and
		// is skipped, but it keeps its index.
		Log.i("ScanDataLIst", "++" + ScanDataList.size());
		for (int i = 0; i < ScanDataList.size(); i++) {

			try {
				lat = Double.parseDouble(ScanDataList.get(i).getsLat());
				lng = Double.parseDouble(ScanDataList.get(i).getSLong());
				Log.i("lat", "++" + lat);
				Log.i("lng", "++" + lng);
				// The marker and camera calls only run once a map exists.
				if (map != null) {
					map.addMarker(new MarkerOptions().position(new LatLng(lat, lng)).snippet("" + i).icon(BitmapDescriptorFactory.defaultMarker(210)));
					map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 0));
				}
				Log.e("LONG>>>>>", "" + lng);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The adapter and the click listener do not depend on i, so setting them on every pass
			// leaves the same behaviour as setting them once.
			map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

				@Override
				public View getInfoWindow(Marker marker) {
					return null;
				}

				@Override
				public View getInfoContents(Marker marker) {
					// getInfoWindow returns null, so the map keeps its default window frame and
					// uses this view as its contents.
					View v = getLayoutInflater().inflate(R.layout.custom_info_window, null);

					TextView tvDate = (TextView) v.findViewById(R.id.textViewDate);
					TextView tvLocation = (TextView) v.findViewById(R.id.textViewLocation);
					TextView tvname = (TextView) v.findViewById(R.id.textViewName);
					tvname.setText("ProductName: " + ProductHistorylist.get(0).getsProductName());
					// the snippet holds the index of the scan in ScanDataList
					int i = Integer.parseInt(marker.getSnippet());
					tvLocation.setText("Scanning Location: " + ScanDataList.get(i).getsAddress());
					tvDate.setText("Scanning Date: " + ScanDataList.get(i).getsScanDate());
					// The serial shown here is stored in a field so the info-window click listener
					// can read it.
					txtserial = (TextView) v.findViewById(R.id.textViewSerial);
					txtserial.setText("" + ProductHistorylist.get(0).getsSerial());

					return v;
				}

			});

			// A click can only happen on a window that was shown, so txtserial has been set by
			// then.
			map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

				@Override
				public void onInfoWindowClick(Marker marker) {
					// Opens the scan details screen for the serial of the product at index 0,
					// which is what the info window displays.
					Intent intent = new Intent(Customer_Product_History.this, Customer_ScanProductDetailsActivity.class);
					intent.putExtra("Serial", txtserial.getText().toString().trim() + "");
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					overridePendingTransition(R.anim.anim_hold_top, R.anim.anim_exit_in_left);
					startActivity(intent);
				}
			});

		}

	}

	// ========System check method
	public boolean isOnline() {
		// Counts a network that is connecting as online, so a request can still start before the
		// connection completes.
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	// ====Alert =======//
	public void showMessage(final Context ctx, final String title, final String message) {
		// Builds the alert on the UI thread, so background code can call this method. OK dismisses
		// the alert and then goes back, so every message shown here also closes the screen. The
		// title argument is never set on the dialog.
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					AlertDialog.Builder b = new AlertDialog.Builder(ctx);
					final AlertDialog a = b.create();
					a.setMessage(message);
					a.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface, int i) {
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

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.anim_hold_top, R.anim.anim_exit_in_left);
	}

	/**
	 * Joins PermissionType.permissionList into messagesNew with a trailing comma after each item.
	 * When Constant.statusLoggedIn is "0", it shows a dialog that cannot be cancelled and opens
	 * LoginActivity with CLEAR_TOP. loggedOutFlag makes this happen only once.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			StringBuilder messages = new StringBuilder();
			for (int j = 0; j < PermissionType.permissionList.size(); j++) {
				messages.append(PermissionType.permissionList.get(j));
				messages.append(",");
				messagesNew = messages;
			}
			if (Constant.statusLoggedIn.equalsIgnoreCase("0") && !loggedOutFlag) {
				loggedOutFlag = true;
				new AlertDialog.Builder(Customer_Product_History.this).setCancelable(false)
						.setMessage("You will not be able to access the application since you are deleted by our administrator.")
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) 
							{
								dialog.dismiss();
								Intent intent = new Intent(getApplicationContext(),LoginActivity.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
								overridePendingTransition(R.anim.anim_enter_from_left,R.anim.anim_hold_bottom);
								finish();
							}
						}).setIcon(android.R.drawable.ic_dialog_alert).show();
			}
		}
	};
	
	@Override
	protected void onResume() {
		super.onResume();
		// Restores More from the last recertification result after the screen returns to the
		// foreground.
		if(statusFlag==true)
		{
			btnMore.setVisibility(View.VISIBLE);
			
		}else
		{
			btnMore.setVisibility(View.GONE);
		}
		// permissionServiceIntent is built here because onPause passes it to stopService, and onPause always
		// follows an onResume.
		permissionServiceIntent = new Intent(this, PermissionService.class);
		intentFilter = new IntentFilter("ServiceCalling");
		// Registration here and unregistration in onPause keep the receiver active only while the
		// screen is in the foreground.
		registerReceiver(broadcastReceiver, new IntentFilter("com.talnovia.activity"));
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops PermissionService with the intent built in onResume.
		unregisterReceiver(broadcastReceiver);
		stopService(permissionServiceIntent);
	}

}
