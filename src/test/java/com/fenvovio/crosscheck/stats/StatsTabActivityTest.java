/*
 * Tests the statistics screen against the replacement server with a few sent reports. The
 * municipality search lists names with counts, and a row opens the map on that municipality's
 * area. The canton tab lists per-canton counts, and tab and pager selection follow each other.
 */
package com.fenvovio.crosscheck.stats;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvovio.crosscheck.AppTest;
import com.fenvovio.crosscheck.CrossCheckActivity;
import com.fenvovio.crosscheck.KarteActivity;
import com.fenvovio.crosscheck.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StatsTabActivityTest extends AppTest {

	/**
	 * Opens the statistics from the start screen's own button intent rather than a hand-built one,
	 * then settles the loads.
	 */
	private static StatsTabActivity openStats() throws InterruptedException {
		CrossCheckActivity start = launch();
		start.findViewById(R.id.buttonStats).performClick();
		StatsTabActivity stats = Robolectric.buildActivity(StatsTabActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
		settle();
		return stats;
	}

	/** Each row as "name count". */
	private static List<String> rows(ListView list) {
		// Each row is built with a null convertView, so every row is inflated fresh from the
		// adapter.
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) row.findViewById(R.id.txtName)).getText() + " " + ((TextView) row.findViewById(R.id.txtCount)).getText());
		}
		return rows;
	}

	private static List<String> search(StatsTabActivity stats, String text) throws InterruptedException {
		((EditText) stats.findViewById(R.id.editTextSuche)).setText(text);
		settle();
		return rows((ListView) stats.findViewById(R.id.lvGemeinde));
	}

	@Test
	public void municipalitySearchListsCountsAndARowOpensItsArea() throws Exception {
		try (Server server = Server.start()) {
			sendMeldung(47375000, 8531250);
			sendMeldung(46950000, 7450000);
			// Three reports: one in Zürich, one in Bern and one at 46.25, 6.26 in Gy.
			sendMeldung(46250000, 6260000);
			StatsTabActivity stats = openStats();
			// Searching "zür" finds Zürich, so the search ignores the case of the letters.
			assertEquals("[Zürich 1]", search(stats, "zür").toString());
			assertEquals("[]", search(stats, "Be").toString());
			assertEquals("[Bern 1]", search(stats, "Bern").toString());
			assertEquals("[Gy 1]", search(stats, "Gy").toString());

			ListView list = (ListView) stats.findViewById(R.id.lvGemeinde);
			// Clicks the only row, Gy.
			list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
			Intent area = shadowOf(stats).getNextStartedActivity();
			assertEquals(KarteActivity.class.getName(), area.getComponent().getClassName());
			// The area sent is 46.24 to 46.265 and 6.245 to 6.28, which holds the Gy report at
			// 46.25, 6.26.
			assertEquals(46.24, area.getDoubleExtra("lat", 0), 0);
			assertEquals(6.245, area.getDoubleExtra("long", 0), 0);
			assertEquals(46.265, area.getDoubleExtra("lat2", 0), 0);
			assertEquals(6.28, area.getDoubleExtra("long2", 0), 0);
			KarteActivity karte = Robolectric.buildActivity(KarteActivity.class, area).setup().get();
			settle();
			assertEquals(46.25, map(karte).getMarkers().get(0).getPosition().latitude, 0);
			// The area shows only the Gy report.
			assertEquals(1, map(karte).getMarkers().size());
		}
	}

	@Test
	public void cantonTabListsCountsPerCanton() throws Exception {
		try (Server server = Server.start()) {
			sendMeldung(47375000, 8531250);
			sendMeldung(47500000, 8730000);
			sendMeldung(46950000, 7450000);
			StatsTabActivity stats = openStats();
			// Selecting tab 1 on the action bar moves the pager through onTabSelected.
			stats.getSupportActionBar().setSelectedNavigationItem(1);
			settle();
			ViewPager pager = (ViewPager) stats.findViewById(R.id.pager);
			assertEquals(1, pager.getCurrentItem());
			// Cantons come in a fixed order, including those with 0 reports. Zürich has 2 from the
			// reports at 47.375, 8.53125 and 47.5, 8.73.
			assertEquals("[Zürich 2, Bern 1, Genève 0, Basel-Stadt 0, Luzern 0, St. Gallen 0]",
					rows((ListView) stats.findViewById(R.id.lvKanton)).toString());

			// Moving the pager back selects tab 0 through the page listener.
			pager.setCurrentItem(0);
			settle();
			assertEquals(0, stats.getSupportActionBar().getSelectedNavigationIndex());
		}
	}
}
