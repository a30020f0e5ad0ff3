/*
 * Tests the report form. Two spinners decide which checkboxes and labels are shown, and hidden
 * boxes are unchecked. Send posts the fields to the backend and returns to the start screen, which
 * thanks the user. The test also checks that the e-mail is kept for the next form, that the send
 * survives rotation, and that a toast shows on failure. Assertions on what was sent read the
 * replacement server's logged "Meldung" line.
 */
package com.fenvovio.crosscheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class MeldungActivityTest extends AppTest {

	/**
	 * Microdegree ints and an address that ends in a newline, which shows up escaped in the stored
	 * report.
	 */
	private static ActivityController<MeldungActivity> form() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MeldungActivity.class)
				.putExtra("lat", 47375000).putExtra("long", 8531250).putExtra("address", "Bahnhofstrasse 1\n");
		return Robolectric.buildActivity(MeldungActivity.class, intent).setup();
	}

	/**
	 * Idles the main looper after setSelection, so the spinners' selection callbacks have updated
	 * the boxes before the caller asserts.
	 */
	private static void choose(MeldungActivity form, int fortbewegungsart, int lichtverhaeltnisse) {
		((Spinner) form.findViewById(R.id.spinnerFortbewegungsart)).setSelection(fortbewegungsart);
		((Spinner) form.findViewById(R.id.spinnerLichtverhaeltnisse)).setSelection(lichtverhaeltnisse);
		shadowOf(form.getMainLooper()).idle();
	}

	private static boolean shown(MeldungActivity form, int id) {
		// Only VISIBLE counts as shown, so INVISIBLE and GONE both count as hidden.
		return form.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void spinnersShowTheBoxesThatApplyAndUncheckHiddenOnes() {
		MeldungActivity form = form().get();
		choose(form, 0, 0);
		assertTrue(shown(form, R.id.checkBoxPlatzierung1) && shown(form, R.id.checkBoxZugang1) && shown(form, R.id.textViewZugang)
				&& shown(form, R.id.textViewLaenge) && shown(form, R.id.checkBoxVerhalten1));
		assertTrue(!shown(form, R.id.checkBoxSichtbarkeit2) && !shown(form, R.id.checkBoxSichtbarkeit4)
				&& !shown(form, R.id.checkBoxPlatzierung5) && !shown(form, R.id.checkBoxVerhalten2));
		((CheckBox) form.findViewById(R.id.checkBoxPlatzierung1)).setChecked(true);

		// Platzierung1 was checked under 0,0 and is hidden under 1,1, so the next assertion checks
		// that hiding a box also unchecks it.
		choose(form, 1, 1);
		assertTrue(shown(form, R.id.checkBoxSichtbarkeit3) && shown(form, R.id.checkBoxSichtbarkeit4)
				&& shown(form, R.id.checkBoxPlatzierung5) && shown(form, R.id.checkBoxVerhalten2));
		assertTrue(!shown(form, R.id.checkBoxSichtbarkeit2) && !shown(form, R.id.checkBoxPlatzierung1)
				&& !shown(form, R.id.textViewZugang) && !shown(form, R.id.textViewLaenge));
		assertTrue(!((CheckBox) form.findViewById(R.id.checkBoxPlatzierung1)).isChecked());
	}

	@Test
	public void sendPostsTheReportAndReturnsToStartWithThanks() throws Exception {
		try (Server server = Server.start()) {
			ActivityController<MeldungActivity> controller = form();
			MeldungActivity form = controller.get();
			// Spinner position 1 is stored as fortbewegungsart=2 and position 0 as
			// lichtverhaeltnis=0, so the two spinners map their positions differently.
			choose(form, 1, 0);
			((CheckBox) form.findViewById(R.id.checkBoxSichtbarkeit2)).setChecked(true);
			((CheckBox) form.findViewById(R.id.checkBoxPlatzierung9)).setChecked(true);
			((EditText) form.findViewById(R.id.editTextEmail)).setText("anna@example.ch");
			((EditText) form.findViewById(R.id.editTextBemerkung)).setText("Schlecht beleuchtet");
			form.findViewById(R.id.buttonSend).performClick();
			settle();

			// The server logs the first stored report on a line starting with "Meldung 1 ".
			String stored = server.line("Meldung 1 ");
			// Checked boxes are sent as a comma-joined fussgaenger list. The Java literal "\\n" is
			// a backslash and an n, the logged form of the address's newline.
			for (String field : new String[] { "fussgaenger=sichtbarkeit_verdeckt,platzierung_anderes", "fortbewegungsart=2",
					"lichtverhaeltnis=0", "lat=47375000", "long=8531250", "address=Bahnhofstrasse 1\\n",
					"email=anna@example.ch", "bemerkung=Schlecht beleuchtet", "kategorie=fussgaengerstreifen" }) {
				assertTrue(stored + " lacks " + field, stored.contains(field));
			}

			Intent back = shadowOf(form).getNextStartedActivity();
			assertEquals(CrossCheckActivity.class.getName(), back.getComponent().getClassName());
			// Builds the start screen from the intent the form started, so the thank-you dialog
			// comes from that intent.
			CrossCheckActivity start = Robolectric.buildActivity(CrossCheckActivity.class, back).setup().get();
			assertEquals(start.getString(R.string.textThankYou), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

			controller.pause().stop().destroy();
			// A new form, created after the old one is destroyed, already holds the e-mail, so it
			// is kept across instances.
			assertEquals("anna@example.ch", ((EditText) form().get().findViewById(R.id.editTextEmail)).getText().toString());
		}
	}

	@Test
	public void rotatingWhileSendingClosesTheOldDialogAndStillSends() throws Exception {
		try (Server server = Server.start()) {
			List<Runnable> sending = new ArrayList<Runnable>();
			// Queues the send task instead of running it, so the progress dialog is still up at
			// recreate.
			ShadowPausedAsyncTask.overrideExecutor(sending::add);
			ActivityController<MeldungActivity> controller = form();
			controller.get().findViewById(R.id.buttonSend).performClick();
			Dialog dialog = ShadowDialog.getLatestDialog();
			controller.recreate();
			assertFalse(dialog.isShowing());
			// Runs the queued send after the form that started it is gone. Idling then delivers
			// its result.
			sending.get(0).run();
			shadowOf(Looper.getMainLooper()).idle();
			// The report still reaches the server despite the rotation.
			assertTrue(server.line("Meldung 1 ").contains("lat=47375000"));
		}
	}

	@Test
	public void sendFailureShowsTheError() throws Exception {
		// No server runs, so the send fails and a textSendingError toast appears.
		MeldungActivity form = form().get();
		form.findViewById(R.id.buttonSend).performClick();
		settle();
		assertEquals(form.getString(R.string.textSendingError), ShadowToast.getTextOfLatestToast());

		try (AutoCloseable failing = serverError()) {
			form = form().get();
			form.findViewById(R.id.buttonSend).performClick();
			settle();
			// The 500 answer adds a second toast, and no screen is started.
			assertEquals(2, ShadowToast.shownToastCount());
			assertNull(shadowOf(form).getNextStartedActivity());
		}
	}
}
