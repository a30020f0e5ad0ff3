/*
 * Tests the start screen. It checks the report count loaded from the backend and its 3000 fallback
 * when the backend fails. It checks the three buttons that open the map and the statistics, and
 * that a count arriving after rotation goes only to the new screen. It also checks the GPS prompt
 * and the one-time warning when GPS is off. The tests rely on AppTest's task counting and settle,
 * and on a fresh replacement server where the counts matter.
 */
package com.fenvovio.crosscheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.fenvovio.crosscheck.stats.StatsTabActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class CrossCheckActivityTest extends AppTest {

	/**
	 * Takes the next started intent off the shadow's queue, so successive calls check the clicks
	 * in order.
	 */
	private static String started(CrossCheckActivity activity) {
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void startScreenShowsTheServersCountAndOpensMapAndStats() throws Exception {
		try (Server server = Server.start()) {
			// Two reports go to a fresh server, so the count it returns below is exactly 2.
			sendMeldung(47375000, 8531250);
			sendMeldung(46950000, 7450000);
			CrossCheckActivity start = launch();
			settle();
			assertEquals(start.getString(R.string.textCount, 2), ((TextView) start.findViewById(R.id.txtCount)).getText().toString());

			start.findViewById(R.id.buttonStart).performClick();
			assertEquals(KarteActivity.class.getName(), started(start));
			start.findViewById(R.id.imgStart).performClick();
			assertEquals(KarteActivity.class.getName(), started(start));
			start.findViewById(R.id.buttonStats).performClick();
			assertEquals(StatsTabActivity.class.getName(), started(start));
		}
	}

	@Test
	public void countFallsBackWhenTheServerAnswersNoNumber() throws Exception {
		try (AutoCloseable failing = serverError()) {
			CrossCheckActivity start = launch();
			settle();
			// The failing server answers 500 with a non-numeric body, and the screen shows 3000
			// instead of a count.
			assertEquals(start.getString(R.string.textCount, 3000), ((TextView) start.findViewById(R.id.txtCount)).getText().toString());
		}
	}

	@Test
	public void rotatingWhileTheCountLoadsLeavesTheOldScreenAlone() throws Exception {
		try (Server server = Server.start()) {
			sendMeldung(47375000, 8531250);
			List<Runnable> loading = new ArrayList<Runnable>();
			// Queues tasks instead of running them, so the count is still loading when the
			// activity is recreated.
			ShadowPausedAsyncTask.overrideExecutor(loading::add);
			ActivityController<CrossCheckActivity> controller = Robolectric.buildActivity(CrossCheckActivity.class,
					new Intent(Intent.ACTION_MAIN)).setup();
			// The dialog the first instance shows while loading. It must be closed once that
			// instance goes away.
			Dialog oldDialog = ShadowDialog.getLatestDialog();
			TextView oldCount = (TextView) controller.get().findViewById(R.id.txtCount);
			String before = oldCount.getText().toString();
			// Destroys the first instance and builds a new one, which starts its own load into the
			// same list.
			controller.recreate();
			assertFalse(oldDialog.isShowing());
			// Runs every queued load, the old instance's and the new one's, on this thread. Their
			// results are then posted to the main looper.
			for (Runnable task : loading) {
				task.run();
			}
			shadowOf(Looper.getMainLooper()).idle();
			// The old instance's TextView keeps its text, so the old load's result never reached
			// the destroyed screen.
			assertEquals(before, oldCount.getText().toString());
			CrossCheckActivity start = controller.get();
			// One report was sent, so the new screen shows 1.
			assertEquals(start.getString(R.string.textCount, 1), ((TextView) start.findViewById(R.id.txtCount)).getText().toString());
		}
	}

	@Test
	public void gpsOffAsksOnEachStartAndWarnsOncePerInstall() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		CrossCheckActivity first = launch();
		settle();
		// no server: the count falls back to 3000
		assertEquals(first.getString(R.string.textCount, 3000), ((TextView) first.findViewById(R.id.txtCount)).getText().toString());
		AlertDialog gps = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(first.getString(R.string.textGPS), shadowOf(gps).getMessage());
		// Declining the GPS prompt brings up the warning dialog.
		gps.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		settle();
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(first.getString(R.string.textWarning), shadowOf(warning).getMessage());

		// A second launch asks about GPS again, so the prompt is not remembered.
		CrossCheckActivity second = launch();
		settle();
		gps = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(first.getString(R.string.textGPS), shadowOf(gps).getMessage());
		gps.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(second).getNextStartedActivity().getAction());
		// No dialog follows the positive button: choosing settings opens the location settings and
		// raises no warning.
		assertSame(gps, ShadowAlertDialog.getLatestAlertDialog());
	}
}
