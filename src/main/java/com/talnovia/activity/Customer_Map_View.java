/*
 * Shows the products held in Customer_Product_List.productslistProductName on a map and lists, in
 * a popup, every product scanned at a tapped marker's position. onCreate gets the map and wires
 * the back button, then Markers places one marker per product at its last scan entry. A marker tap
 * fills markerlist and drawCustomMarker shows it through MarkerInfoAdapter, sized by
 * getMarkerInfoHeight; tapping a row opens Customer_ScanProductDetailsActivity for that serial.
 * mapFlag and the visibility of CustomMarker are shared by the marker, map and camera listeners.
 * The account-status receiver is registered in onResume and removed in onPause.
 */
package com.talnovia.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.InfoWindowAdapter;
import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener;
import com.google.android.gms.maps.GoogleMap.OnMapClickListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.talnovia.R;
import com.talnovia.common.Constant;
import com.talnovia.model.Product_Detail_Model;

import java.util.ArrayList;

public class Customer_Map_View extends FragmentActivity {

	private GoogleMap map;
	/**
	 * Popup view inflated once and detached and reattached to relative_mapview on each marker tap;
	 * the listeners show or hide it by visibility.
	 */
	View CustomMarker;
	/**
	 * Set per product inside the Markers loop, so after it they hold the coordinates of the last
	 * product placed.
	 */
	private double markerLat;
	private double markerLng;
	/**
	 * True means the next camera change hides the popup; a marker tap clears it so the camera
	 * animation that tap starts leaves the popup shown.
	 */
	private boolean mapFlag = true;
	RelativeLayout relative_mapview;
	ListView listview;
	/**
	 * Products matching the last tapped marker, rebuilt on each tap and read by position in the
	 * row click listener.
	 */
	public ArrayList<Product_Detail_Model> markerlist;
	private Button btnback;

	private Intent permissionServiceIntent;
	IntentFilter intentFilter;
	/**
	 * Receives the builder holding the comma-joined permissions of the latest broadcast; it is
	 * assigned only inside the loop, so an empty permission list leaves the previous value.
	 */
	StringBuilder messagesNew = new StringBuilder();
	/**
	 * Set on the first deletion notice so later broadcasts do not stack more dialogs.
	 */
	private boolean loggedOutFlag = false;

	// Collects the current permissions and sends the user back to login once the account is reported as deleted.
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Built fresh per broadcast, e.g. permissions A and B give "A,B," with a trailing
			// comma.
			StringBuilder messages = new StringBuilder();
			for (int i = 0; i < PermissionType.permissionList.size(); i++) {
				messages.append(PermissionType.permissionList.get(i));
				messages.append(",");
				messagesNew = messages;
			}
			if (Constant.statusLoggedIn.equalsIgnoreCase("0")
					&& !loggedOutFlag) {
				loggedOutFlag = true;
				new AlertDialog.Builder(Customer_Map_View.this)
						.setCancelable(false)
						.setMessage(
								"You will not be able to access the application since you are deleted by our administrator.")
						.setPositiveButton(android.R.string.yes,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.dismiss();
										// CLEAR_TOP plus finish drops this screen so back does not
										// return to the map after logout.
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

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.customer_map_view);

		SupportMapFragment supportmapfragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map);
		map = supportmapfragment.getMap();

		// Inflated without a parent so drawCustomMarker can attach it with its own layout params.
		CustomMarker = getLayoutInflater().inflate(R.layout.infowindow, null);

		relative_mapview = (RelativeLayout) findViewById(R.id.relative_mapview);
		init();
		Clickevents();
		// A failure while placing markers is caught here so onCreate still registers the camera
		// listener below.
		try {
			Markers();
		} catch (Exception e) {

			e.printStackTrace();
		}

		map.setOnCameraChangeListener(new OnCameraChangeListener() {
			public void onCameraChange(CameraPosition position) {

				// Example: a marker tap sets mapFlag false, its animateCamera fires this callback
				// and the popup stays; the flag is then reset, so a later pan by the user hides
				// it.
				if (mapFlag) {
					CustomMarker.setVisibility(View.GONE);
				}
				mapFlag = true;
			}
		});

	}

	private void init() {
		btnback = (Button) findViewById(R.id.buttonBack);
	}

	private void Clickevents() {
		btnback.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				onBackPressed();
			}
		});
	}

	/**
	 * Adds one azure marker per product, then installs the info window, marker click and map click
	 * listeners that drive the popup.
	 */
	public void Markers() {

		for (int i = 0; i < Customer_Product_List.productslistProductName
				.size(); i++) {
				try {

					// Uses the last scan entry, index size()-1; three scans give index 2. An empty
					// scan list or an empty coordinate string throws, and the catch below skips
					// only that product.
					markerLat = Double
							.parseDouble(Customer_Product_List.productslistProductName
									.get(i)
									.getScanDataDetailList()
									.get((Customer_Product_List.productslistProductName
											.get(i).getScanDataDetailList()
											.size() - 1)).getsLat());
					markerLng = Double
							.parseDouble(Customer_Product_List.productslistProductName
									.get(i)
									.getScanDataDetailList()
									.get((Customer_Product_List.productslistProductName
											.get(i).getScanDataDetailList()
											.size() - 1)).getSLong());

					if (map != null) {
						map.addMarker(new MarkerOptions()
								.position(
										new LatLng(markerLat,
												markerLng))
								.snippet(i + "")
								.icon(BitmapDescriptorFactory
										.defaultMarker(210)));

					}
					LatLngBounds.Builder builder = new LatLngBounds.Builder();
					builder.include(new LatLng(markerLat,
							markerLng));
					// Runs per product at zoom 0, so the camera ends centred on the last placed
					// product at whole-world zoom.
					map.moveCamera(CameraUpdateFactory.newLatLngZoom(
							new LatLng(markerLat, markerLng), 0));
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
		// Returning null from both methods keeps the default info window frame and contents.
		map.setInfoWindowAdapter(new InfoWindowAdapter() {
			// Use default InfoWindow frame
			@Override
			public View getInfoWindow(Marker arg0) {
				return null;
			}

			@Override
			public View getInfoContents(Marker arg0) {
				return null;
			}
		});

		map.setOnMarkerClickListener(new OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker arg0) {

				mapFlag = false;
				// Matching uses exact double equality against values parsed from the same
				// coordinate strings the markers were built from.
				double curLat = arg0.getPosition().latitude;
				double curLong = arg0.getPosition().longitude;
				if (CustomMarker.getVisibility() == View.VISIBLE) {
					CustomMarker.setVisibility(View.GONE);

				}
				markerlist = new ArrayList<Product_Detail_Model>();
				markerlist.clear();

				for (int i = 0; i < Customer_Product_List.productslistProductName
						.size(); i++) {

					for (int j = 0; j < Customer_Product_List.productslistProductName
							.get(i).getScanDataDetailList().size(); j++) {

						// Entries with either coordinate empty are skipped.
						if ((!Customer_Product_List.productslistProductName
								.get(i).getScanDataDetailList().get(j).getsLat()
								.equalsIgnoreCase(""))
								&& (!Customer_Product_List.productslistProductName
										.get(i).getScanDataDetailList().get(j)
										.getSLong().equalsIgnoreCase(""))) {

							if (Double
									.parseDouble(Customer_Product_List.productslistProductName
											.get(i).getScanDataDetailList()
											.get(j).getsLat()) == curLat
									&& Double
											.parseDouble(Customer_Product_List.productslistProductName
													.get(i)
													.getScanDataDetailList()
													.get(j).getSLong()) == curLong) {

								markerlist.add(Customer_Product_List.productslistProductName
										.get(i));
								Log.i("markerlist", "====" + markerlist.toString());
								// Stops scanning this product's entries after the first match, so
								// each product is added at most once; the outer loop goes on to
								// the next product.
								break;
							}

						}
					}
				}
				drawCustomMarker(arg0.getPosition().latitude, arg0
						.getPosition().longitude);
				// Returning true consumes the tap, so the map does not apply its default marker
				// behaviour; drawCustomMarker moves the camera instead.
				return true;
			}

		});

		map.setOnMapClickListener(new OnMapClickListener() {

			@Override
			public void onMapClick(LatLng arg0) {
				CustomMarker.setVisibility(View.GONE);

			}
		});

	}

	private void drawCustomMarker(Double latitude, Double longitude) {
		try {
			int selectedMarkerIndex = -1;
			listview = (ListView) findViewById(R.id.listView1);
			final ListView list;
			// The popup must be detached before addView below, since Android rejects adding a view
			// that already has a parent.
			relative_mapview.removeView(CustomMarker);
			map.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(
					latitude, longitude)));
			CustomMarker.setVisibility(View.GONE);
			// The activity's own listView1 is passed as parentList, while rows are shown in the
			// list inside the popup.
			MarkerInfoAdapter adapter = new MarkerInfoAdapter(this, markerlist,
					listview);
			list = (ListView) CustomMarker.findViewById(R.id.listView1);
			list.setAdapter(adapter);
			CustomMarker.setVisibility(View.VISIBLE);
			// selectedMarkerIndex is -1 here, so this block is skipped and no row is marked
			// selected.
			if (selectedMarkerIndex >= 0) {
				adapter.setSelected(selectedMarkerIndex);
				list.setSelection(selectedMarkerIndex);
			}
			int listHeight = getMarkerInfoHeight(markerlist.size(), list);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					400, listHeight);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			// Places the popup's bottom 70 px above the vertical centre; e.g. parent height 1000
			// and listHeight 275 give a top margin of 500 - 345 = 155.
			layoutParams.setMargins(0, (((relative_mapview.getHeight() / 2)
					- (listHeight + 70))), 0, 0);
			relative_mapview.addView(CustomMarker, layoutParams);
		} catch (Exception e) {

		}

	}

	// Picks the popup height from the number of entries and applies matching margins to the list.
	public int getMarkerInfoHeight(int size, ListView list) {

		int listHeight = 0;
		int Orientation = getResources().getConfiguration().orientation;
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int deviceheight = displaymetrics.heightPixels;
		RelativeLayout.LayoutParams layoutParamsListView = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		layoutParamsListView.setMargins(5, 3, 5, 20);

		// Landscape with a display height up to 700 px gives 90 for one entry and 250 for more.
		// Otherwise one entry gives 150, two give 275, three or more give 300 with a bottom margin
		// of 35, and zero gives 90.
		if (Orientation == Configuration.ORIENTATION_LANDSCAPE
				&& deviceheight <= 700) {
			listHeight = 90;
			if (size > 1) {
				listHeight = 250;
				layoutParamsListView.setMargins(5, 3, 5, 25);
			}
		} else {
			if (size == 1) {
				listHeight = 150;
				layoutParamsListView.setMargins(5, 3, 5, 25);
			} else {
				listHeight = 90;
			}
			if (size == 2) {
				listHeight = 275;
				layoutParamsListView.setMargins(5, 3, 5, 25);

			} else if (size > 2) {
				listHeight = 300;
				layoutParamsListView.setMargins(5, 3, 5, 35);
			}
		}
		// Replaces the list's layout params on each call, so the margins always match the height
		// just chosen.
		list.setLayoutParams(layoutParamsListView);

		return listHeight;
	}

	/**
	 * Shows each product's serial as a row; the selected row only gets a smaller minimum height,
	 * 50 instead of 80, with black text either way.
	 */
	public class MarkerInfoAdapter extends BaseAdapter {

		int selectedPosition = -1;
		Context context;
		private ArrayList<Product_Detail_Model> products;
		private LayoutInflater mInflater;
		ListView parentList;

		public MarkerInfoAdapter(Context context,
				ArrayList<Product_Detail_Model> results, ListView parentList) {
			products = results;
			this.parentList = parentList;
			mInflater = LayoutInflater.from(context);
			this.context = context;
		}

		public int getCount() {
			return products.size();
		}

		public Object getItem(int position) {

			return products.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			try {
				ViewHolder holder;

				// Recycled rows keep their ViewHolder in the tag, so findViewById runs only when a
				// row is first inflated.
				if (convertView == null) {

					convertView = mInflater.inflate(R.layout.listrow, null);

					holder = new ViewHolder();

					holder.Name = (TextView) convertView
							.findViewById(R.id.ProeprtyName);

					holder.image = (ImageView) convertView
							.findViewById(R.id.RightArrow);

					convertView.setTag(holder);

				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				holder.Name.setText(products.get(position).getsSerial());

				if (selectedPosition == position) {
					((TextView) convertView.findViewById(R.id.ProeprtyName))
							.setTextColor(Color.BLACK);
					convertView.setMinimumHeight(50);
				} else {
					((TextView) convertView.findViewById(R.id.ProeprtyName))
							.setTextColor(Color.BLACK);
					convertView.setMinimumHeight(80);
				}
				// Reads markerlist, the same list the adapter was built from, until the next
				// marker tap replaces both.
				convertView.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						
						Intent intent = new Intent(Customer_Map_View.this,
								Customer_ScanProductDetailsActivity.class);
						Log.i("Serial number",
								"==========="+markerlist.get(position)
										.getsSerial()
										);
						// The details screen receives the product's serial as text under the key
						// "Serial".
						intent.putExtra("Serial", markerlist.get(position)
										.getsSerial()+"");
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						overridePendingTransition(R.anim.anim_hold_top,
								R.anim.anim_exit_in_left);
					}

				});

			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}

		/**
		 * Rebinds the visible rows so the height change for the chosen position takes effect.
		 */
		public void setSelected(int position) {
			this.selectedPosition = position;
			notifyDataSetChanged();
		}

		public class ViewHolder {
			TextView Name;
			ImageView image;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		this.finish();
		// Replaces the default exit transition with the same animation pair used when opening the
		// details screen.
		overridePendingTransition(R.anim.anim_hold_top, R.anim.anim_exit_in_left);
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Built here so onPause can stop the permission service.
		permissionServiceIntent = new Intent(this, PermissionService.class);
		intentFilter = new IntentFilter("ServiceCalling");
		// The receiver listens for the action com.talnovia.activity; the ServiceCalling filter
		// kept in intentFilter is not the one passed to registerReceiver.
		registerReceiver(broadcastReceiver, new IntentFilter(
				"com.talnovia.activity"));

	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the registration in onResume, so each registration is removed exactly once.
		unregisterReceiver(broadcastReceiver);

		// permissionServiceIntent is set in onResume, which always runs before onPause.
		stopService(permissionServiceIntent);
	}

}
