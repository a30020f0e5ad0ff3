/*
 * A map screen with two modes, chosen by whether the launching intent carries extras. Without
 * extras, the user taps to place one draggable marker near the last known location, and the menu
 * action geocodes it and opens MeldungActivity. With extras, the camera fits a given bounding box.
 * In both modes, each camera change at zoom 12 or more fetches reports for the visible region as
 * JSON and adds one marker per unseen id to markerMap, while zooming out below 12 removes them
 * all. Tapping a marker's info window asks for confirmation, posts a like and raises the shown
 * count.
 */
package com.fenvovio.crosscheck;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewManager;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KarteActivity extends SherlockFragmentActivity 
		implements GoogleMap.OnMapClickListener, 
				   GoogleMap.OnMarkerDragListener, 
				   GoogleMap.OnCameraChangeListener,
				   GoogleMap.OnInfoWindowClickListener,
				   GoogleMap.InfoWindowAdapter 
{
	/**
	 * The menu item for finishing placement. It is visible only in placement mode and is enabled
	 * once a marker exists.
	 */
	private MenuItem btnFertig;
	
	private GoogleMap mapView;
	/**
	 * The single user-placed marker. Each map tap replaces it, and a drag updates it.
	 */
	private Marker selectedMarker;
	/**
	 * True when the intent had no extras; this turns on placement mode with the location layer and
	 * the tap and drag listeners.
	 */
	private boolean forMeldung;
	/**
	 * Keyed by report id, so addMeldungen skips ids already drawn and onInfoWindowClick can map a
	 * marker back to its report.
	 */
	private Map<Integer, MeldungModel> markerMap = new HashMap<Integer, MeldungModel>();

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.karte);
        getSupportActionBar().setTitle(R.string.titleKarte);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
		Bundle bun = getIntent().getExtras();
        forMeldung = (bun == null);
        
        // The camera, info window and marker listeners are all set on this one map instance.
        mapView = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapview)).getMap();
		mapView.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
		mapView.setMyLocationEnabled(forMeldung);
		mapView.setOnCameraChangeListener(this);
		mapView.setOnInfoWindowClickListener(this);
		mapView.setInfoWindowAdapter(this);
		
        if (forMeldung) {
        	LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);        	
    		Location lastGPSLoc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    		Location lastNetworkLoc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    		
    		// The newer of the two fixes is used. For example, a GPS fix at time 1000 and a
    		// network fix at time 5000 gives the network fix. A null GPS fix falls back to the
    		// network fix, which may itself be null.
    		if (lastGPSLoc == null || (lastGPSLoc != null && lastNetworkLoc != null && lastGPSLoc.getTime() < lastNetworkLoc.getTime())) {
    			lastGPSLoc = lastNetworkLoc;
    		}
    		
    		if (lastGPSLoc != null) {
    			LatLng latlng = new LatLng(lastGPSLoc.getLatitude(), lastGPSLoc.getLongitude());
    			mapView.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, 18));
    		}
    		else {
    			// With no fix at all, only the zoom changes and the camera keeps its current
    			// target.
    			mapView.moveCamera(CameraUpdateFactory.zoomTo(18));
    		}
			
			mapView.setOnMapClickListener(this);
			mapView.setOnMarkerDragListener(this);
		}
        else {
        	TextView txtCount = (TextView) findViewById(R.id.txtCount);
        	((ViewManager) txtCount.getParent()).removeView(txtCount);

        	// The extras carry the southwest corner as lat/long and the northeast corner as
        	// lat2/long2, read as plain degree doubles.
        	LatLng southwest = new LatLng(bun.getDouble("lat"), bun.getDouble("long"));
			LatLng northeast = new LatLng(bun.getDouble("lat2"), bun.getDouble("long2"));
			LatLngBounds bounds = new LatLngBounds(southwest, northeast);
			// The screen size is passed explicitly because the map view may not be laid out yet
			// during onCreate. A padding of 50 pixels keeps the box clear of the edges.
			mapView.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, this.getResources().getDisplayMetrics().widthPixels, this.getResources().getDisplayMetrics().heightPixels, 50));
		}
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getSupportMenuInflater().inflate(R.menu.karte, menu);
		// This assumes the finish action is the first item in R.menu.karte.
		btnFertig = menu.getItem(0);
		btnFertig.setVisible(forMeldung);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
			break;
		case R.id.menu_example_item:
            final Intent intent = new Intent(this, MeldungActivity.class);
    		final Bundle bun = new Bundle();
    		// The position is captured for the background task. The coordinates go into the bundle
    		// as truncated micro-degrees, so 48.1371234 becomes 48137123.
    		final LatLng position = selectedMarker.getPosition();
            bun.putInt("lat", (int)(selectedMarker.getPosition().latitude * 1E6));
            bun.putInt("long", (int)(selectedMarker.getPosition().longitude * 1E6));
            // The Geocoder may ask the network, so the address is looked up off the UI thread and
            // the form opens once it is known.
            new AsyncTask<Void, Void, String>() {
            	@Override
            	protected String doInBackground(Void... params) {
            		return getAddress(getBaseContext(), position);
            	}

            	@Override
            	protected void onPostExecute(String address) {
            		bun.putString("address", address);
            		intent.putExtras(bun);
            		startActivityForResult(intent, 22);
            	}
            }.execute();
            break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return false;
	}
	
	/**
	 * For each element, the id, likes, geometry.location lat/lng and erfasst fields are read. A
	 * JSONException on any element ends the loop, and markers added before it stay.
	 */
	public void addMeldungen(JSONArray arr) {
		try {
			for (int i = 0; i < arr.length(); i++) {
				JSONObject jsonObject = arr.getJSONObject(i);
				
				// don't show the same marker twice
				if (!markerMap.containsKey(jsonObject.getInt("id"))) {
					MeldungModel meldung = new MeldungModel();
					meldung.setId(jsonObject.getInt("id"));
					meldung.setCount(jsonObject.getInt("likes"));
					
					MarkerOptions options = new MarkerOptions();
					JSONObject position = jsonObject.getJSONObject("geometry").getJSONObject("location");
					options.position(new LatLng(position.getDouble("lat"), position.getDouble("lng")));
					options.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE));
					
					String erfasst = String.format("%1$s %2$s", this.getString(R.string.textErfasst), jsonObject.getString("erfasst"));
					options.title(erfasst);
					// LikeMeldungTask rebuilds this snippet with the same format after a
					// successful like.
					options.snippet(String.format("%1$d Zustimmungen", meldung.count));
					Marker marker = mapView.addMarker(options);
					meldung.setMarker(marker);
					markerMap.put(meldung.getId(), meldung);
				}
			}
		} catch (JSONException e) {
			Log.i(JSONObject.class.getName(), e.getMessage());
		}
	}
	
	/**
	 * Returns the first match's address lines, each followed by a newline, so lines "A" and "B"
	 * give "A\nB\n". A null point, no match or an IOException gives an empty string.
	 */
	public static String getAddress(Context context, LatLng point) {
		String add = "";
		
		if (point == null) {
			return add;
		}
		
	    Geocoder geoCoder = new Geocoder(context, Locale.getDefault());

	    try {
	        List<Address> addresses = geoCoder.getFromLocation(point.latitude, point.longitude, 1);

	        if (addresses.size() > 0) {
	            for (int i = 0; i <= addresses.get(0).getMaxAddressLineIndex(); i++)
	                add += addresses.get(0).getAddressLine(i) + "\n";
	        }
	    }
	    catch (IOException e) {        
	        e.printStackTrace();
	    }
	   
	    return add;
	}
	
	@Override
	public View getInfoContents(Marker marker) {
	    View v  = null;
	    // An empty title yields null contents, which makes the map fall back to its default info
	    // window.
	    if (!marker.getTitle().equals("")) { 
		    v = getLayoutInflater().inflate(R.layout.infowindow, null);
	        TextView txtTitle = (TextView) v.findViewById(R.id.textViewTitle);
	        txtTitle.setText(marker.getTitle());
	        TextView txtSnippet = (TextView) v.findViewById(R.id.textViewSnippet);
	        txtSnippet.setText(marker.getSnippet());
	    }
	    return v;
	}
	
	@Override
	public View getInfoWindow(Marker marker) {
	    // Returning null here keeps the default window frame and uses getInfoContents for the
	    // inside.
	    return null;
	}
	
	@Override
	protected void onPause() {
		// The location layer is off while paused. onResume turns it back on only in placement
		// mode.
		mapView.setMyLocationEnabled(false);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.setMyLocationEnabled(forMeldung);
	}
	
	@Override
	public void onMapClick(LatLng point) {
		// Removing the old marker first keeps at most one placed marker on the map.
		if (selectedMarker != null) {
			selectedMarker.remove();
		}

		selectedMarker = mapView.addMarker(new MarkerOptions().position(point).draggable(true));
		if (selectedMarker != null) {
			btnFertig.setEnabled(true);
			btnFertig.setIcon(R.drawable.fertig);
		}
	}
	
	@Override
	public void onMarkerDragEnd(Marker marker) {
		// selectedMarker is kept current after a drag, and the menu action reads its position.
		selectedMarker = marker;
	}

	@Override
	public void onMarkerDrag(Marker marker) {
		// not used
	}

	@Override
	public void onMarkerDragStart(Marker marker) {
		// not used
	}
	
	@Override
	public void onCameraChange(CameraPosition position) {
		// clear previous markers because the user zoomed out too far
		if (position.zoom < 12) {
			for (Map.Entry<Integer, KarteActivity.MeldungModel> meldung : markerMap.entrySet()) {
				meldung.getValue().marker.remove();
			}
			
			markerMap.clear();
			return;
		}
		
		// Each camera change starts its own request. Overlapping results do not double markers
		// because addMeldungen skips known ids.
		new AddMeldungenTask(mapView.getProjection().getVisibleRegion()).execute();
	}
	
	@Override
	public void onInfoWindowClick(Marker marker) {
		// The value stays 0 when no stored marker matches the tapped one.
		Integer meldungId = 0;
		for (Map.Entry<Integer, KarteActivity.MeldungModel> meldung : markerMap.entrySet()) {
			if (marker.getId().equals(meldung.getValue().marker.getId())) {
				// Marker ids from the map are compared as strings, since stored Marker objects are
				// matched by their id.
				meldungId = meldung.getValue().id;
				break;
			}
		}
		
		final MeldungModel meldung = markerMap.get(meldungId); 

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.titleZustimmen);
		builder.setMessage(R.string.textZustimmen);
		
		builder.setPositiveButton(R.string.textOK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	new LikeMeldungTask(meldung).execute();
            }
		});
		
		builder.setNegativeButton(R.string.textCancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
           }
		});
		
		AlertDialog alert = builder.create();
		alert.show();
	}

	
	/**
	 * Fetches reports inside the given visible region. On any failure array stays null and
	 * onPostExecute adds nothing.
	 */
	private class AddMeldungenTask extends AsyncTask<Void, Void, Integer> {
		private JSONArray array;
		private VisibleRegion region;
		
		private final Integer SUCCESS = 0;
		private final Integer FAILED = 1;

		public AddMeldungenTask(VisibleRegion region) {
			this.region = region;
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			return internalExecute() ? SUCCESS: FAILED;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			if (array != null) {
				addMeldungen(array);
			}
		}
		
		public Boolean internalExecute() {
			
			List<NameValuePair> params = new LinkedList<NameValuePair>();
			// The nearLeft and farRight corners are sent as integer micro-degrees.
			params.add(new BasicNameValuePair("long", getCoordString(region.nearLeft.longitude)));
			params.add(new BasicNameValuePair("lat", getCoordString(region.nearLeft.latitude)));
			params.add(new BasicNameValuePair("long2", getCoordString(region.farRight.longitude)));
			params.add(new BasicNameValuePair("lat2", getCoordString(region.farRight.latitude)));
			
			HttpClient httpclient = new DefaultHttpClient();
			HttpGet httpget = new HttpGet("https://apps.crosscheck.example/crosscheckdata/MeldungenCrossCheckJson?" + URLEncodedUtils.format(params, "utf-8"));

			httpget.addHeader("Accept", "application/json");
			
			try {
				// Execute HTTP Get Request
				HttpResponse response = httpclient.execute(httpget);
				InputStream instream = response.getEntity().getContent();

				// The whole response body is parsed as one JSON array, so a body that is not an
				// array counts as failure.
				array = new JSONArray (CrossCheckApplication.convertStreamToString(instream));

			} catch (ClientProtocolException e) {
				return false;
			} catch (IOException e) {
				return false;
			} catch (JSONException e) {
				return false;
			} finally {
				httpclient.getConnectionManager().shutdown();
			}
			
			return true;
		}
		
		private String getCoordString(Double coord) {
			// The cast truncates toward zero, so 11.5755556 gives "11575555" and -11.5755556 gives
			// "-11575555".
			return String.valueOf((int)(coord * 1E6));
		}
	}
	
	/**
	 * Sends a like for one report. On success it updates the cached count and the marker's snippet
	 * on the UI thread.
	 */
	private class LikeMeldungTask extends AsyncTask<Void, Void, Integer> {
		private MeldungModel meldung;
		
		private final Integer SUCCESS = 0;
		private final Integer FAILED = 1;

		public LikeMeldungTask(MeldungModel meldung) {
			this.meldung = meldung;
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			return internalExecute() ? SUCCESS: FAILED;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			if (result == SUCCESS) {
				// Only the local copy is incremented; the count is not fetched again from the
				// server.
				meldung.setCount(meldung.getCount() + 1);
				meldung.getMarker().setSnippet(String.format("%1$d Zustimmungen", meldung.getCount()));
				// Hiding and then showing the window redraws the open info window with the new
				// snippet.
				meldung.getMarker().hideInfoWindow();
				meldung.getMarker().showInfoWindow();
			}
		}
		
		public Boolean internalExecute() {
			HttpClient httpclient = new DefaultHttpClient();
		    HttpPost httppost = new HttpPost("https://apps.crosscheck.example/crosscheckdata/MeldungLike");

		    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		    // The report id is sent as the single form field meldungid.
		    nameValuePairs.add(new BasicNameValuePair("meldungid", String.valueOf(meldung.id)));

		    Boolean liked;
		    try {
		    	httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		    	// Only a success status counts; an error status or an exception gives false.
		    	liked = httpclient.execute(httppost).getStatusLine().getStatusCode() < 300;
		    } catch (Exception e) {
		    	e.printStackTrace();
		    	liked = false;
		    } finally {
		    	httpclient.getConnectionManager().shutdown();
		    }
		    
			return liked;
		}
	}
	
	/**
	 * Ties a report id and its like count to the map marker that displays them.
	 */
	private class MeldungModel
	{
		private Integer id;
		private Integer count;
		private Marker marker;
		
		public Integer getId() {
			return id;
		}
		public void setId(Integer id) {
			this.id = id;
		}
		public Integer getCount() {
			return count;
		}
		public void setCount(Integer count) {
			this.count = count;
		}
		public Marker getMarker() {
			return marker;
		}
		public void setMarker(Marker marker) {
			this.marker = marker;
		}
	}
}
