/*
 * Tests the map screen. It covers centering on the newest location fix, tap-to-place with a Fertig
 * menu item that opens the report form, and markers for the stored reports in the visible region,
 * which are hidden below zoom 12. It covers the area intent that the statistics rows use, and
 * agreeing to a report through its info window. Fixes are set on the shadow LocationManager, and
 * reports are sent through the real form against the replacement server.
 */
package com.fenvovio.crosscheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.location.LocationManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ActionMenuView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

public class KarteActivityTest extends AppTest {

	/**
	 * Depth-first search for the first ActionMenuView, giving null when none exists. The
	 * instanceof check in the loop condition skips leaf views.
	 */
	private static ActionMenuView actionMenu(View view) {
		if (view instanceof ActionMenuView) {
			return (ActionMenuView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ActionMenuView found = actionMenu(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * The network fix is stamped with the current time, so it counts as fresh. settle then lets
	 * the report loads triggered by the camera finish.
	 */
	private static KarteActivity karteAt(double lat, double lng) throws InterruptedException {
		setFix(LocationManager.NETWORK_PROVIDER, lat, lng, System.currentTimeMillis());
		KarteActivity karte = Robolectric.buildActivity(KarteActivity.class).setup().get();
		settle();
		return karte;
	}

	@Test
	public void tapPlacesOneMarkerAndFertigOpensTheFormWithItsPoint() throws Exception {
		// An old GPS fix (time 0) and a current network fix: the camera ends on the network fix's
		// 47.375, so the newer fix wins over the provider.
		setFix(LocationManager.GPS_PROVIDER, 46.95, 8.53125, 0);
		setFix(LocationManager.NETWORK_PROVIDER, 47.375, 8.53125, System.currentTimeMillis());
		ActivityController<KarteActivity> controller = Robolectric.buildActivity(KarteActivity.class).setup();
		KarteActivity karte = controller.get();
		GoogleMap map = map(karte);
		// A full stop and restart cycle, so the assertions hold after the screen comes back, not
		// only on first start.
		controller.pause().stop().restart().start().resume();
		assertTrue(map.isMyLocationEnabled());
		assertEquals(18, map.getCameraPosition().zoom, 0);
		assertEquals(47.375, map.getCameraPosition().target.latitude, 0);
		MenuItem fertig = actionMenu(karte.getWindow().getDecorView()).getMenu().getItem(0);
		// Fertig stays disabled until a point is chosen.
		assertFalse(fertig.isEnabled());

		karte.onMapClick(new LatLng(47.376, 8.532));
		karte.onMapClick(new LatLng(47.3755, 8.5315));
		// Two taps leave one marker, so each tap replaces the previous point.
		assertEquals(1, map.getMarkers().size());
		assertTrue(fertig.isEnabled());

		karte.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, fertig);
		settle();
		Intent meldung = shadowOf(karte).getNextStartedActivity();
		assertEquals(MeldungActivity.class.getName(), meldung.getComponent().getClassName());
		// The expected values use the same double multiply and truncating cast, so they match that
		// conversion of the last tap.
		assertEquals((int) (47.3755 * 1E6), meldung.getIntExtra("lat", 0));
		assertEquals((int) (8.5315 * 1E6), meldung.getIntExtra("long", 0));
		assertEquals("", meldung.getStringExtra("address"));

		// The home item closes the screen.
		karte.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home));
		assertTrue(karte.isFinishing());
	}

	@Test
	public void reportsInTheVisibleRegionShowOnceAndGoBelowZoom12() throws Exception {
		try (Server server = Server.start()) {
			// The first two reports lie about 22 m apart. The third, at 47.4, is roughly 2.8 km
			// north and falls outside the region around 47.375.
			sendMeldung(47375000, 8531250);
			sendMeldung(47375200, 8531000);
			sendMeldung(47400000, 8531250);
			KarteActivity karte = karteAt(47.375, 8.53125);
			GoogleMap map = map(karte);
			assertEquals(2, map.getMarkers().size());
			// Title is textErfasst, a space and today's date as dd.MM.yyyy, since the reports were
			// stored just now.
			String erfasst = karte.getString(R.string.textErfasst) + " " + LocalDate.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
			for (Marker marker : map.getMarkers()) {
				assertEquals(erfasst, marker.getTitle());
				assertEquals("0 Zustimmungen", marker.getSnippet());
				// Every marker lies south of 47.38, so the two shown are the near ones and never
				// the 47.4 report.
				assertTrue(marker.getPosition().latitude < 47.38);
			}

			map.moveCamera(CameraUpdateFactory.zoomTo(17));
			settle();
			assertEquals(2, map.getMarkers().size());
			// At zoom 11, below 12, all markers are removed.
			map.moveCamera(CameraUpdateFactory.zoomTo(11));
			settle();
			assertEquals(0, map.getMarkers().size());

			// Area bounds 47.37 to 47.41 and 8.52 to 8.54 hold all three reports, and the camera
			// centers on longitude (8.52 + 8.54) / 2 = 8.53.
			Intent area = new Intent(RuntimeEnvironment.getApplication(), KarteActivity.class)
					.putExtra("lat", 47.37).putExtra("long", 8.52).putExtra("lat2", 47.41).putExtra("long2", 8.54);
			KarteActivity view = Robolectric.buildActivity(KarteActivity.class, area).setup().get();
			settle();
			// An area intent opens the map layout, which has no txtCount view.
			assertNull(view.findViewById(R.id.txtCount));
			CameraPosition camera = map(view).getCameraPosition();
			assertEquals(8.53, camera.target.longitude, 1e-6);
			// The camera zooms to fit the area, somewhere between 12 and 18.
			assertTrue(camera.zoom > 12 && camera.zoom < 18);
			assertEquals(3, map(view).getMarkers().size());
		}
	}

	@Test
	public void agreeingAddsALikeOnTheServerAndToTheSnippet() throws Exception {
		try (Server server = Server.start()) {
			sendMeldung(47375000, 8531250);
			KarteActivity karte = karteAt(47.375, 8.53125);
			Marker marker = map(karte).getMarkers().get(0);
			marker.showInfoWindow();
			karte.onInfoWindowClick(marker);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(karte.getString(R.string.titleZustimmen), shadowOf(dialog).getTitle());
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			settle();

			// After the agree, the count shows in three places: the marker, its open info window,
			// and a new map loaded again from the server.
			assertEquals("1 Zustimmungen", marker.getSnippet());
			assertEquals("1 Zustimmungen", ((TextView) marker.getInfoWindow().findViewById(R.id.textViewSnippet)).getText().toString());
			assertEquals("1 Zustimmungen", map(karteAt(47.375, 8.53125)).getMarkers().get(0).getSnippet());
			// The replacement server is closed here, so the failing server can take port 443 for
			// the next agree.
			server.close();

			try (AutoCloseable failing = serverError()) {
				karte.onInfoWindowClick(marker);
				ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
				settle();
				// A failed agree leaves the snippet at 1.
				assertEquals("1 Zustimmungen", marker.getSnippet());
			}
		}
	}
}
