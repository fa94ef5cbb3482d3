/*
 * Shows a product's scan and service history for the serial passed in the launching intent, both
 * as a list of scan rows and as map markers. onCreate reads the user id and serial, then runs
 * ProductHistoryWebserivceCall, whose background step posts to producthistory.php and fills the
 * static ProductHistorylist and ScanDataList. Its onPostExecute builds the scan rows and chains
 * RecertifyHistoryWebserivceCall, which posts to product_allhistory.php, parses remove,
 * recertification, note and repair entries, and reveals the More button that renders them. The
 * list and map tabs switch between the two views, and the map tab places markers from
 * ScanDataList. While the screen is resumed, a broadcast receiver watches for a forced logout.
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
import android.view.View.OnClickListener;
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
import com.google.android.gms.maps.GoogleMap.InfoWindowAdapter;
import com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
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

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings( "deprecation" )
public class Cust_Cal_ProductHistory extends FragmentActivity
{
	private RelativeLayout map_acivity_mapview, relativeMain;
	private LinearLayout historyContainer, recertifyHistoryContainer, relativeRemoveComment, removeDateLayout, removeCommentLayout;
	/**
	 * Loaded from the default preferences under the key "position" in onCreate, with 0 when the
	 * key is absent.
	 */
	private int pos;
	/**
	 * Static, so it is shared by every instance of this screen; read from the preference "userId"
	 * and sent as nCustomerId.
	 */
	private static String user_Id = "";
	SharedPreferences pref;
	SharedPreferences.Editor editor;
	private Button btnback;
	private Button btnMore;
	/**
	 * Searchresult holds the raw body of the product history response, and status and msg hold
	 * fields of the most recently parsed response; being static, they outlive the activity.
	 */
	private static String Searchresult = "";
	private static String status = "";
	private static String msg = "";
	/**
	 * Coordinates of the scan point Markers parsed most recently.
	 */
	private double lat;
	private double lng;
	private GoogleMap map;
	/**
	 * Taken from the intent extra "Serial" and sent as sSerial in both requests; if the extra is
	 * missing, "" + null sends the text "null".
	 */
	private static String Serial = "";
	/**
	 * Filled in step with ScanDataList: one reference to the product model is added per scan
	 * point, so index i of both lists refers to the same scan.
	 */
	public static ArrayList<Product_Detail_Model> ProductHistorylist;
	public static ArrayList<ScanDataModel> ScanDataList;
	/**
	 * Rebuilt by parseRecertifyList from the "Repair" and "Remove" arrays; the More button reads
	 * removeList.
	 */
	public static ArrayList<RecertificationListModel> repairList;
	public static ArrayList<RecertificationListModel> removeList;
	/**
	 * Notes from the optional "AddNote" array; reset to an empty list on every successful
	 * recertify parse.
	 */
	public ArrayList<AddNotesModel> addnoteArray;
	private TextView textViewlist, textViewmap, txtserial;
	private TextView txtRemoveComment, txtvwRemoveDate, txtvwRemoveComment, txtvwRemoveCommentTitle, txtvwRemoveDateTitle;
	/**
	 * Rows for the More view, rebuilt from the "Recertification" array; its size also offsets the
	 * note image tags.
	 */
	public static ArrayList<RecertificationListModel> recertificationList;
	private Intent permissionServiceIntent;
	IntentFilter intentFilter;
	private View removeCommentView;
	/**
	 * Raw body of the product_allhistory.php request, written on the background thread and read by
	 * parseRecertifyList.
	 */
	private String result = "";
	/**
	 * k is the note loop index in the More click handler, and count mirrors it on each pass.
	 */
	private int k, count;
	/**
	 * True once a recertify response reported status "1"; onResume uses it to decide whether More
	 * is visible.
	 */
	boolean statusFlag = false;
	private String recertifyStatus = "";
	/**
	 * Comma-joined permission names collected by the broadcast receiver.
	 */
	StringBuilder messagesNew = new StringBuilder();

	/**
	 * Order matters here: init must create the lists and find the views before the task starts,
	 * because onPreExecute clears ProductHistorylist and onPostExecute fills the containers.
	 */
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_history);
		txtRemoveComment = (TextView) findViewById(R.id.textViewRemove);
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		editor = pref.edit();
		user_Id = pref.getString("userId", "");
		pos = pref.getInt("position", 0);
		Serial = getIntent().getStringExtra("Serial");
		init();
		if(isOnline())
		{
			new ProductHistoryWebserivceCall().execute();
		}
		else
		{
			// When offline, no request is made; the OK button of this message closes the screen
			// through onBackPressed.
			showMessage(Cust_Cal_ProductHistory.this, "TalnoVia", "Please check the network connectivity!!");
		}
		// Listeners are attached even when offline; the More button stays hidden until a recertify
		// call succeeds.
		clickEvents();
	}

	/**
	 * Binds the views and the map and creates fresh, empty scan and history lists for this
	 * instance.
	 */
	public void init()
	{
		textViewlist = (TextView) findViewById(R.id.textViewListSelector);
		textViewmap = (TextView) findViewById(R.id.textViewMapSelector);
		btnMore = (Button) findViewById(R.id.btnMore);
		relativeMain = (RelativeLayout) findViewById(R.id.relativeMain);
		map_acivity_mapview = (RelativeLayout) findViewById(R.id.relativeMapView);
		relativeRemoveComment = (LinearLayout) findViewById(R.id.relativeRemoveComment);
		removeCommentView = findViewById(R.id.removeCommentView);
		removeDateLayout = (LinearLayout) findViewById(R.id.removeDateLayout);
		removeCommentLayout = (LinearLayout) findViewById(R.id.removeCommentLayout);
		txtvwRemoveDate = (TextView) findViewById(R.id.txtvwRemoveDateTime);
		txtvwRemoveComment = (TextView) findViewById(R.id.txtvwRemoveComment);
		txtvwRemoveCommentTitle = (TextView) findViewById(R.id.txtvwRemoveCommentTitle);
		txtvwRemoveDateTitle = (TextView) findViewById(R.id.txtvwRemoveDateTitle);
		SupportMapFragment supportmapfragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		// getMap can return null when the map isn't ready; Markers checks for null before adding
		// markers.
		map = supportmapfragment.getMap();
		ScanDataList = new ArrayList<ScanDataModel>();
		historyContainer = (LinearLayout) findViewById(R.id.historyContainer);
		recertifyHistoryContainer = (LinearLayout) findViewById(R.id.recertifyHistoryContainer);
		ProductHistorylist = new ArrayList<Product_Detail_Model>();
		btnback = (Button) findViewById(R.id.buttonBack);
	}

	/**
	 * Wires the map and list tabs, the back button and the More button; the tabs only toggle
	 * visibility and colours, while More rebuilds its content on each tap.
	 */
	public void clickEvents()
	{
		textViewmap.setOnClickListener(new OnClickListener()
		{
			@SuppressWarnings( "deprecation" )
			public void onClick(View v)
			{
				// Map tab: hides the list, the remove details and More, then draws the markers.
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
				try
				{
					// Markers adds a marker for every parsable scan point on each tap of this tab.
					Markers();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
		textViewlist.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				// List tab: restores the list and history containers; it does not bring back the
				// More button, which stays hidden once tapped.
				removeCommentLayout.setVisibility(View.VISIBLE);
				removeDateLayout.setVisibility(View.VISIBLE);
				textViewmap.setBackgroundResource(R.drawable.location_btn);
				textViewlist.setBackgroundResource(R.drawable.product_btn);
				historyContainer.setVisibility(View.VISIBLE);
				recertifyHistoryContainer.setVisibility(View.VISIBLE);
				map_acivity_mapview.setVisibility(View.GONE);
				textViewmap.setTextColor(getApplication().getResources().getColor(R.color.red));
				textViewlist.setTextColor(getApplication().getResources().getColor(R.color.white));
			}
		});
		btnback.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				onBackPressed();
			}
		});
		btnMore.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				// More is made visible only when recertifyStatus is "1", the branch in which
				// parseRecertifyList builds recertificationList and removeList.
				recertifyHistoryContainer.setVisibility(View.VISIBLE);
				btnMore.setVisibility(View.GONE);
				// Clearing first makes repeated taps rebuild the rows rather than append;
				// recertification rows go in before notes, which the tag offset below relies on.
				recertifyHistoryContainer.removeAllViews();
				for (int i = 0; i < recertificationList.size(); i++)
				{
					View view = getLayoutInflater().inflate(R.layout.recertify_list_row, null);
					TextView recertifyNo = (TextView) view.findViewById(R.id.recertifyReasonNo);
					TextView recertifyDate = (TextView) view.findViewById(R.id.txtvwRecertifyDateTime);
					TextView recertifyReason = (TextView) view.findViewById(R.id.txtvwRecertifyReason);
					// Numbering is 1-based, so the first row reads "Recertification Comment1:".
					recertifyNo.setText("Recertification Comment" + (i + 1) + ":");
					recertifyDate.setText("" + recertificationList.get(i).getDate());
					recertifyReason.setText("" + recertificationList.get(i).getReason());
					recertifyHistoryContainer.addView(view);
				}
				if (addnoteArray != null && addnoteArray.size() > 0)
				{
					for (k = 0; k < addnoteArray.size(); k++)
					{
						count = k;
						View view = getLayoutInflater().inflate(R.layout.add_note_single, null);
						TextView txtaddnoteDate = (TextView) view.findViewById(R.id.txtaddnoteDate);
						TextView txtaddnotereason = (TextView) view.findViewById(R.id.txtaddnotereason);
						TextView addNoteReasonNo = (TextView) view.findViewById(R.id.addNoteReasonNo);
						addNoteReasonNo.setText("Note Reason " + (k + 1) + ":");
						ImageView imgAddNote = (ImageView) view.findViewById(R.id.imgAddNote);
						txtaddnoteDate.setText("" + addnoteArray.get(k).getDate());
						txtaddnotereason.setText("" + addnoteArray.get(k).getReason());
						// A thumbnail is shown only when its URL is non-empty and not the literal
						// text "null"; Picasso shows the logo while loading and on failure.
						if (!TextUtils.isEmpty(addnoteArray.get(k).getThumb_Image()) && !addnoteArray.get(k).getThumb_Image().equals("null"))
						{
							imgAddNote.setVisibility(View.VISIBLE);
							Picasso.with(Cust_Cal_ProductHistory.this).load(addnoteArray.get(k).getThumb_Image()).placeholder(R.drawable.logo).error(R.drawable.logo).into(imgAddNote);
						}
						else
						{
							imgAddNote.setVisibility(View.GONE);
						}
						imgAddNote.setOnClickListener(new OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								// The full image, not the thumbnail, is loaded with Volley's
								// ImageLoader into a borderless dialog; the logo is used as
								// default and error image.
								ImageLoader imageLoader = AppController.getInstance().getImageLoader();
								// The tag is set right after the row is added below, so it is
								// present by the time a click can happen.
								int position = (Integer) v.getTag();
								final Dialog dialog = new Dialog(Cust_Cal_ProductHistory.this);
								dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
								dialog.setContentView(R.layout.custom_image_dialog);
								// The colour is fully transparent, so only the dialog
								// layout's own background shows.
								dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
								ImageView iv_cross = (ImageView) dialog.findViewById(R.id.iv_cross);
								ImageView iv_image = (ImageView) dialog.findViewById(R.id.iv_image);
								imageLoader.get(addnoteArray.get(position).getImage(), ImageLoader.getImageListener(iv_image, R.drawable.logo, R.drawable.logo));
								iv_cross.setOnClickListener(new OnClickListener()
								{
									@Override
									public void onClick(View v)
									{
										dialog.dismiss();
									}
								});
								dialog.show();
							}
						});
						recertifyHistoryContainer.addView(view);
						// The container also holds the recertification rows, so shift the index back to the note list
						int position = recertifyHistoryContainer.indexOfChild(view) - recertificationList.size();
						// Example: with 3 recertification rows, the first note is child 3, so its
						// tag is 3 - 3 = 0, the note's index in addnoteArray.
						imgAddNote.setTag(position);
					}
				}
				// With no remove entries, the remove date and comment lines are hidden.
				if(removeList.size()>0)
				{
				// Each pass overwrites the same two text views, so only the last entry stays
				// visible; with two entries, the second one's date and reason are shown.
				for (int j = 0; j < removeList.size(); j++)
				{
					removeDateLayout.setVisibility(View.VISIBLE);
					removeCommentLayout.setVisibility(View.VISIBLE);
					txtvwRemoveCommentTitle.setText("Remove Reason:");
					txtvwRemoveDateTitle.setText("Remove Date:");
					txtvwRemoveDate.setText(removeList.get(j).getDate());
					txtvwRemoveComment.setText(removeList.get(j).getReason());
				}
				}
				else
				{
					removeCommentLayout.setVisibility(View.GONE);
					removeDateLayout.setVisibility(View.GONE);
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The home button closes the screen with the same exit animation that onBackPressed uses.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result;
		switch (item.getItemId())
		{
			case android.R.id.home:
				finish();
				overridePendingTransition(R.anim.anim_hold_top, R.anim.anim_exit_in_left);
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	/**
	 * Runs on the AsyncTask's background thread, which is why the message it may show goes through
	 * runOnUiThread in showMessage.
	 */
	public void ProducthistoryParams()
	{
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		try
		{
			nameValuePairs.add(new BasicNameValuePair("sSerial", "" + Serial));
			nameValuePairs.add(new BasicNameValuePair("nCustomerId", "" + user_Id));
			nameValuePairs.add(new BasicNameValuePair("nCompanyId", "" + AppSettings.getCompanyId(this)));
			// Blocking POST carrying serial, customer id and company id; any failure is caught by
			// the outer handler and leaves the lists as they were.
			Searchresult = HTTPUtils.doHTTPPostRequest(Constant.baseUrl + "/producthistory.php", nameValuePairs);
			Product_Detail_Model model;
			try
			{
				JSONObject mainObj = new JSONObject(Searchresult);
				status = mainObj.getString("status");
				if (status == "0")
				{
					showMessage(this, "TalnoVia", "No record found");
				}
				else
				{
					msg = mainObj.getString("msg");
					// "Products" is required: if it is missing, getJSONArray throws, the exception
					// is caught, and no rows are added.
					JSONArray Products = mainObj.getJSONArray("Products");
					for (int i = 0; i < Products.length(); i++)
					{
						model = new Product_Detail_Model();
						JSONObject innerobj = Products.getJSONObject(i);
						// Missing keys become empty strings, so later getters never return null
						// for these fields.
						if (innerobj.has("sProductName"))
						{
							model.setsProductName(innerobj.getString("sProductName"));
						}
						else
						{
							model.setsProductName("");
						}
						if (innerobj.has("nOrderId"))
						{
							model.setnOrderId(innerobj.getString("nOrderId"));
						}
						else
						{
							model.setnOrderId("");
						}
						if (innerobj.has("sSerial"))
						{
							model.setsSerial(innerobj.getString("sSerial"));
						}
						else
						{
							model.setsSerial("");
						}
						if (innerobj.has("dRecertification"))
						{
							model.setdRecertification(innerobj.getString("dRecertification"));
						}
						else
						{
							model.setdRecertification("");
						}
						if (innerobj.has("sSignedBy"))
						{
							model.setsSignedBy(innerobj.getString("sSignedBy"));
						}
						else
						{
							model.setsSignedBy("");
						}
						if (innerobj.has("sSignature"))
						{
							model.setsSignature(innerobj.getString("sSignature"));
						}
						else
						{
							model.setsSignature("");
						}
						if (innerobj.has("hose"))
						{
							// For hose, od55, Clamp, nQty and "End conn", the literal text "null"
							// is treated like an empty value and stored as "".
							if (innerobj.getString("hose").equalsIgnoreCase("") || innerobj.getString("hose").equalsIgnoreCase("null"))
							{
								model.setHose("");
							}
							else
							{
								model.setHose(innerobj.getString("hose"));
							}
						}
						else
						{
							model.setHose("");
						}
						/******************* hose Attributes end ************************************/
						if (innerobj.has("od55"))
						{
							if (innerobj.getString("od55").equalsIgnoreCase("") || innerobj.getString("od55").equalsIgnoreCase("null"))
							{
								model.setOd55("");
							}
							else
							{
								model.setOd55(innerobj.getString("od55"));
							}
						}
						else
						{
							model.setOd55("");
						}
						if (innerobj.has("Clamp"))
						{
							if (!innerobj.getString("Clamp").equalsIgnoreCase("") && !innerobj.getString("Clamp").equalsIgnoreCase("null"))
							{
								model.setClamp(innerobj.getString("Clamp"));
							}
							else
							{
								model.setClamp("");
							}
						}
						else
						{
							model.setClamp("");
						}
						if (innerobj.has("nQty"))
						{
							if (!innerobj.getString("nQty").equalsIgnoreCase("") && !innerobj.getString("nQty").equalsIgnoreCase("null"))
							{
								model.setnQty(innerobj.getString("nQty"));
							}
							else
							{
								model.setnQty("");
							}
						}
						else
						{
							model.setnQty("");
						}
						// The key contains a space and must match the server's field name exactly.
						if (innerobj.has("End conn"))
						{
							if (!innerobj.getString("End conn").equalsIgnoreCase("") && !innerobj.getString("End conn").equalsIgnoreCase("null"))
							{
								model.setEndconn(innerobj.getString("End conn"));
							}
							else
							{
								model.setEndconn("");
							}
						}
						else
						{
							model.setEndconn("");
						}
						if (innerobj.has("sRecertificationReason"))
						{
							model.setsRecertificationReason(innerobj.getString("sRecertificationReason"));
						}
						else
						{
							model.setsRecertificationReason("");
						}
						if (innerobj.has("sRepairReason"))
						{
							model.setsRepairReason(innerobj.getString("sRepairReason"));
						}
						else
						{
							model.setsRepairReason("");
						}
						// Each product must carry "Scandata"; if one lacks it, the exception ends
						// parsing there, and products already read stay in the lists.
						JSONArray Scandata = innerobj.getJSONArray("Scandata");
						for (int j = 0; j < Scandata.length(); j++)
						{
							JSONObject ProductLatLong = Scandata.getJSONObject(j);
							ScanDataModel ScandataModel = new ScanDataModel();
							if (ProductLatLong.has("sLat"))
							{
								ScandataModel.setsLat(ProductLatLong.getString("sLat"));
							}
							else
							{
								ScandataModel.setsLat("");
							}
							if (ProductLatLong.has("SLong"))
							{
								ScandataModel.setSLong(ProductLatLong.getString("SLong"));
							}
							else
							{
								ScandataModel.setSLong("");
							}
							if (ProductLatLong.has("sAddress"))
							{
								ScandataModel.setsAddress(ProductLatLong.getString("sAddress"));
							}
							else
							{
								ScandataModel.setsAddress("");
							}
							if (ProductLatLong.has("sScanDate"))
							{
								ScandataModel.setsScanDate(ProductLatLong.getString("sScanDate"));
							}
							else
							{
								ScandataModel.setsScanDate("");
							}
							// The model is added once per scan entry: a product with 3 scans
							// appears 3 times, and a product with no scans is not added at all, so
							// it never counts as a record found.
							ScanDataList.add(ScandataModel);
							ProductHistorylist.add(model);
						}
					}
				}
				// Logs whatever msg holds, which is the previous value when the response took the
				// other branch.
				Log.e("msg", msg);
			}
			catch (NullPointerException ne)
			{
				ne.printStackTrace();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void ProductHistoryParse()
	{
	}

	// METHOD TO PARSE THE JSON OBJECT RESPONSE
	public void parseRecertifyList()
	{
		try
		{
			JSONObject mainObj = new JSONObject(result);
			recertifyStatus = mainObj.getString("status");
			if (recertifyStatus.equalsIgnoreCase("1"))
			{
				// The flag is set before any array is read, so it stays true even if a later
				// required array is missing and parsing stops.
				statusFlag = true;
				msg = mainObj.getString("msg");
				JSONObject jsonObjResult = mainObj.getJSONObject("Result");
				// "Remove", "Recertification" and "Repair" are required and parsed in that order;
				// if one is missing, the exception is caught and the lists after it keep their
				// earlier values.
				JSONArray jsonArrRemoveList = jsonObjResult.getJSONArray("Remove");
				removeList = new ArrayList<RecertificationListModel>();
				removeList.clear();
				for (int i = 0; i < jsonArrRemoveList.length(); i++)
				{
					JSONObject innerobj = jsonArrRemoveList.getJSONObject(i);
					RecertificationListModel model = new RecertificationListModel();
					if (innerobj.has("Reason"))
					{
						model.setReason(innerobj.getString("Reason"));
					}
					else
					{
						model.setReason("");
					}
					if (innerobj.has("Date"))
					{
						model.setDate(innerobj.getString("Date"));
					}
					else
					{
						model.setDate("");
					}
					removeList.add(model);
				}
				JSONArray jsonArrrecertificationList = jsonObjResult.getJSONArray("Recertification");
				recertificationList = new ArrayList<RecertificationListModel>();
				recertificationList.clear();
				for (int i = 0; i < jsonArrrecertificationList.length(); i++)
				{
					JSONObject innerobj = jsonArrrecertificationList.getJSONObject(i);
					RecertificationListModel model = new RecertificationListModel();
					if (innerobj.has("Reason"))
					{
						model.setReason(innerobj.getString("Reason"));
					}
					else
					{
						model.setReason("");
					}
					if (innerobj.has("Date"))
					{
						model.setDate(innerobj.getString("Date"));
					}
					else
					{
						model.setDate("");
					}
					recertificationList.add(model);
				}
				// Created before the optional check, so a response without "AddNote" leaves an
				// empty list rather than older notes.
				addnoteArray = new ArrayList<AddNotesModel>();
				if (jsonObjResult.has("AddNote"))
				{
					JSONArray jsonArrayNotes = jsonObjResult.getJSONArray("AddNote");
					if (jsonArrayNotes.length() > 0)
					{
						for (int i = 0; i < jsonArrayNotes.length(); i++)
						{
							JSONObject innerobj = jsonArrayNotes.getJSONObject(i);
							AddNotesModel model = new AddNotesModel();
							if (innerobj.has("Reason"))
							{
								model.setReason(innerobj.getString("Reason"));
								Log.e("Reason =====>", "" + innerobj.getString("Reason"));
							}
							else
							{
								model.setReason("");
								System.err.println("Reason =====>" + innerobj.optString("Reason"));
							}
							if (innerobj.has("Date"))
							{
								model.setDate(innerobj.getString("Date"));
							}
							else
							{
								model.setDate("");
							}
							if (innerobj.has("Image"))
							{
								model.setImage(innerobj.getString("Image"));
							}
							else
							{
								model.setImage("");
							}
							if (innerobj.has("Thumb_Image"))
							{
								model.setThumb_Image(innerobj.getString("Thumb_Image"));
							}
							else
							{
								model.setThumb_Image("");
							}
							addnoteArray.add(model);
						}
					}
				}
				// Parsed last, so any failure above leaves repairList as it was.
				JSONArray jsonArrrepairList = jsonObjResult.getJSONArray("Repair");
				repairList = new ArrayList<RecertificationListModel>();
				repairList.clear();
				for (int i = 0; i < jsonArrrepairList.length(); i++)
				{
					JSONObject innerobj = jsonArrrepairList.getJSONObject(i);
					RecertificationListModel model = new RecertificationListModel();
					if (innerobj.has("Reason"))
					{
						model.setReason(innerobj.getString("Reason"));
					}
					else
					{
						model.setReason("");
					}
					if (innerobj.has("Date"))
					{
						model.setDate(innerobj.getString("Date"));
					}
					else
					{
						model.setDate("");
					}
					repairList.add(model);
				}
			}
		}
		catch (NullPointerException ne)
		{
			ne.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Places one marker per scan point whose latitude and longitude both parse as numbers, and
	 * installs the info window and click handlers.
	 */
	public void Markers()
	{
		for (int i = 0; i < ScanDataList.size(); i++)
		{
			try
			{
				// An empty or non-numeric coordinate throws NumberFormatException, which is
				// caught, so that point is skipped and the loop goes on.
				lat = Double.parseDouble(ScanDataList.get(i).getsLat());
				lng = Double.parseDouble(ScanDataList.get(i).getSLong());
				if (map != null)
				{
					// The snippet carries the list index as text, and getInfoContents parses it
					// back to find the address and date; the marker hue is 210 degrees.
					map.addMarker(new MarkerOptions().position(new LatLng(lat, lng)).snippet("" + i).icon(BitmapDescriptorFactory.defaultMarker(210)));
				}
				LatLngBounds.Builder builder = new LatLngBounds.Builder();
				builder.include(new LatLng(lat, lng));
				// The camera moves to each point in turn at zoom 0, so it ends centred on the last
				// point that parsed.
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 0));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			// The adapter and the click listener are set on every pass, and each replaces the
			// previous one; with an empty ScanDataList, neither is set.
			map.setInfoWindowAdapter(new InfoWindowAdapter()
			{
				public View getInfoWindow(Marker marker)
				{
					// Returning null here keeps the default window frame, and only the contents
					// come from getInfoContents.
					return null;
				}

				public View getInfoContents(Marker marker)
				{
					View v = getLayoutInflater().inflate(R.layout.custom_info_window, null);
					TextView tvDate = (TextView) v.findViewById(R.id.textViewDate);
					TextView tvLocation = (TextView) v.findViewById(R.id.textViewLocation);
					TextView tvname = (TextView) v.findViewById(R.id.textViewName);
					// The product name and serial come from the first history entry, whichever
					// marker was tapped.
					tvname.setText("ProductName: " + ProductHistorylist.get(0).getsProductName());
					int i = Integer.parseInt(marker.getSnippet());
					tvLocation.setText("Scanning Location: " + ScanDataList.get(i).getsAddress());
					tvDate.setText("Scanning Date: " + ScanDataList.get(i).getsScanDate());
					// Kept in a field so that the info window click handler can read the serial of
					// the window built most recently.
					txtserial = (TextView) v.findViewById(R.id.textViewSerial);
					txtserial.setText("" + ProductHistorylist.get(0).getsSerial());
					return v;
				}
			});
			map.setOnInfoWindowClickListener(new OnInfoWindowClickListener()
			{
				public void onInfoWindowClick(Marker marker)
				{
					// Opens the detail screen for the serial shown in the info window; CLEAR_TOP
					// reuses an existing instance of that screen in the task, if there is one.
					Intent intent = new Intent(Cust_Cal_ProductHistory.this, Customer_ScanProductDetailsActivity.class);
					intent.putExtra("Serial", "" + txtserial.getText().toString().trim());
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					overridePendingTransition(R.anim.anim_hold_top, R.anim.anim_exit_in_left);
					startActivity(intent);
				}
			});
		}
	}

	/**
	 * True when there is an active network that is connected or connecting; false when there is no
	 * active network at all.
	 */
	public boolean isOnline()
	{
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting())
		{
			return true;
		}
		return false;
	}

	/**
	 * Can be called from any thread, since it posts to the UI thread; the title argument is not
	 * displayed, and pressing OK also leaves this screen through onBackPressed.
	 */
	public void showMessage(final Context ctx, final String title, final String message)
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				try
				{
					AlertDialog.Builder b = new AlertDialog.Builder(ctx);
					final AlertDialog a = b.create();
					a.setMessage(message);
					// BUTTON1 is the older constant for the dialog's positive button.
					a.setButton(AlertDialog.BUTTON1, "OK", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							a.dismiss();
							onBackPressed();
						}
					});
					a.show();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Used by the back button, the back view and the OK button of message dialogs; it applies the
	 * shared exit animation after finishing.
	 */
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.anim_hold_top, R.anim.anim_exit_in_left);
	}

	/**
	 * First request: it clears the history, fetches and parses it in the background, then fills
	 * the list and starts the recertify request.
	 */
	public class ProductHistoryWebserivceCall extends AsyncTask<String, String, String>
	{
		ProgressDialog dialog;

		@Override
		protected void onPreExecute()
		{
			// Cleared on the UI thread before the background step appends to it; ScanDataList is
			// not cleared here, it is only created fresh in init.
			ProductHistorylist.clear();
			dialog = new ProgressDialog(Cust_Cal_ProductHistory.this);
			dialog.setMessage("Loading");
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setCancelable(false);
			dialog.show();
			super.onPreExecute();
		}

		protected String doInBackground(String... params)
		{
			// The work happens only through side effects on the static lists, so the returned
			// value is unused.
			ProducthistoryParams();
			return null;
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			// The dialog cannot be cancelled, so this branch normally runs; its row test and the
			// chained call depend on it.
			if (dialog.isShowing())
			{
				if (ProductHistorylist.size() > 0)
				{
					// An empty repair reason on the first entry hides the remove comment panel;
					// otherwise the panel shows that reason.
					if (ProductHistorylist.get(0).getsRepairReason().equalsIgnoreCase(""))
					{
						relativeRemoveComment.setVisibility(View.GONE);
						removeCommentView.setVisibility(View.GONE);
					}
					else
					{
						relativeRemoveComment.setVisibility(View.VISIBLE);
						removeCommentView.setVisibility(View.VISIBLE);
						txtRemoveComment.setText("" + ProductHistorylist.get(0).getsRepairReason());
					}
					relativeMain.setVisibility(View.VISIBLE);
				}
				else
				{
					showMessage(Cust_Cal_ProductHistory.this, "TalnoVia", "No record found");
				}
				// The recertify request starts only after the history request has finished, so its
				// spinner follows this one.
				if (isOnline())
				{
					new RecertifyHistoryWebserivceCall().execute();
				}
			}
			dialog.dismiss();
			historyContainer.removeAllViews();
			// Scan rows are built from ScanDataList even when no record was found, in which case
			// the loop adds nothing.
			for (int i = 0; i < ScanDataList.size(); i++)
			{
				View view = getLayoutInflater().inflate(R.layout.product_history_raw, null);
				TextView scanLocation = (TextView) view.findViewById(R.id.textViewScanningLocation);
				TextView productDate = (TextView) view.findViewById(R.id.TextViewDateTimeText);
				TextView productLocation = (TextView) view.findViewById(R.id.textViewScanningLocationtext);
				// Rows are numbered from 1, as in "Scanning Location1:".
				scanLocation.setText("Scanning Location" + (i + 1) + ":");
				productDate.setText("" + ScanDataList.get(i).getsScanDate());
				productLocation.setText("" + ScanDataList.get(i).getsAddress());
				historyContainer.addView(view);
			}
		}
	}

	/**
	 * statusFlag restores the More button after the screen returns to the foreground.
	 * permissionServiceIntent must be created here because onPause passes it to stopService.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		if (statusFlag)
		{
			btnMore.setVisibility(View.VISIBLE);
		}
		else
		{
			btnMore.setVisibility(View.GONE);
		}
		permissionServiceIntent = new Intent(this, PermissionService.class);
		intentFilter = new IntentFilter("ServiceCalling");
		// Registered here and unregistered in onPause, so the receiver is registered only while
		// the screen is in the foreground; it listens for the action "com.talnovia.activity".
		registerReceiver(broadcastReceiver, new IntentFilter("com.talnovia.activity"));
	}

	@Override
	public void onPause()
	{
		super.onPause();
		unregisterReceiver(broadcastReceiver);
		// Stops the service for the intent made in onResume; stopService does nothing if it isn't
		// running.
		stopService(permissionServiceIntent);
	}

	/**
	 * Makes sure the forced logout dialog is shown at most once per activity instance, however
	 * many broadcasts arrive.
	 */
	private boolean loggedOutFlag = false;
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Joins the permission names with a trailing comma: for a list of a and b, messagesNew
			// becomes "a,b,".
			StringBuilder messages = new StringBuilder();
			for (int i = 0; i < PermissionType.permissionList.size(); i++)
			{
				messages.append(PermissionType.permissionList.get(i));
				messages.append(",");
				messagesNew = messages;
			}
			/******************** For Forcely Customer Logout ***************************/
			if (Constant.statusLoggedIn.equalsIgnoreCase("0") && !loggedOutFlag)
			{
				loggedOutFlag = true;
				new AlertDialog.Builder(Cust_Cal_ProductHistory.this).setCancelable(false).setMessage("You will not be able to access the application since you are deleted by our administrator.").setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						overridePendingTransition(R.anim.anim_enter_from_left, R.anim.anim_hold_bottom);
						finish();
					}
				}).setIcon(android.R.drawable.ic_dialog_alert).show();
			}
			/******************** For Forcely Customer Logout ***************************/
		}
	};

	/**
	 * Second request: it fetches the remove, recertification, note and repair history for the
	 * serial, then shows or hides More based on the status it parsed.
	 */
	public class RecertifyHistoryWebserivceCall extends AsyncTask<String, String, String>
	{
		ProgressDialog dialog;

		@Override
		protected void onPreExecute()
		{
			dialog = new ProgressDialog(Cust_Cal_ProductHistory.this);
			dialog.setMessage("Loading");
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setCancelable(false);
			dialog.show();
			super.onPreExecute();
		}

		protected String doInBackground(String... params)
		{
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			try
			{
				nameValuePairs.add(new BasicNameValuePair("sSerial", "" + Serial));
				nameValuePairs.add(new BasicNameValuePair("nCompanyId", "" + AppSettings.getCompanyId(Cust_Cal_ProductHistory.this)));
				// Stored in the field result, which parseRecertifyList reads on the next line,
				// still on the background thread.
				result = HTTPUtils.doHTTPPostRequest(Constant.baseUrl + "/product_allhistory.php", nameValuePairs);
				Log.e("RESULT", result);
				// Parsing happens before onPostExecute, so the lists are in place by the time More
				// becomes visible.
				parseRecertifyList();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			if (dialog.isShowing())
			{
				dialog.dismiss();
			}
			// recertifyStatus keeps its previous value if the request or parse failed before it was
			// assigned. Its starting value is "", which hides the button.
			if (recertifyStatus.equalsIgnoreCase("1"))
			{
				// statusFlag is set again here so that onResume restores the same visibility for
				// More.
				statusFlag = true;
				btnMore.setVisibility(View.VISIBLE);
			}
			else
			{
				statusFlag = false;
				btnMore.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * List adapter over scan points that shows one row per location using the same row layout as
	 * the history container.
	 */
	public class MyAdapter extends BaseAdapter
	{
		ArrayList<ScanDataModel> tempList;

		public MyAdapter(ArrayList<ScanDataModel> tempList)
		{
			this.tempList = tempList;
		}

		public int getCount()
		{
			// The row count comes from the list passed to the constructor.
			return tempList.size();
		}

		public Object getItem(int position)
		{
			return tempList.get(position);
		}

		public long getItemId(int position)
		{
			// Every row reports id 0, so ids can't tell rows apart.
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			LayoutInflater inflater = getLayoutInflater();
			View view = convertView;
			// A recycled row is reused when there is one, and a new row is inflated only when
			// there isn't.
			if (view == null)
			{
				view = inflater.inflate(R.layout.product_history_raw, null);
			}
			TextView scanLocation = (TextView) view.findViewById(R.id.textViewScanningLocation);
			TextView productDate = (TextView) view.findViewById(R.id.TextViewDateTimeText);
			TextView productLocation = (TextView) view.findViewById(R.id.textViewScanningLocationtext);
			scanLocation.setText("Scanning Location" + (position + 1) + ":");
			// Row text is read from the static ScanDataList at the same position, not from
			// tempList.
			productDate.setText("" + ScanDataList.get(position).getsScanDate());
			productLocation.setText("" + ScanDataList.get(position).getsAddress());
			return view;
		}
	}
}
