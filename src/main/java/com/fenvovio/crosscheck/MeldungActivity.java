/*
 * Shows a report form for one map point, whose integer microdegree latitude and longitude and
 * address arrive as intent extras, and sends it to a web service. Whenever either spinner changes,
 * the item listener shows only the checkboxes that fit the current pair of selections and hides
 * and unchecks the others. The email field is read from shared preferences on a fresh start and
 * written back on every pause. The send button starts a background task that posts a multipart
 * form of the checked box tags, spinner positions, point, address and texts. On success it opens
 * CrossCheckActivity with a success flag; on failure it shows a toast.
 */
package com.fenvovio.crosscheck;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;

public class MeldungActivity extends SherlockActivity {
	/**
	 * Preferences file read in onCreate and written in onPause; its only key is "email".
	 */
	private static final String PREFS_NAME = "MeldungPrefs";
	/**
	 * Rebuilt from microdegrees in onCreate and turned back into microdegrees in internalExecute.
	 */
	private LatLng selectedPoint;
	private String selectedAddress;

	private Spinner spFortbewegungsart;
	private Spinner spLichtverhaeltnisse;
	private CheckBox chkSichtbarkeit1;
	private CheckBox chkSichtbarkeit2;
	private CheckBox chkSichtbarkeit3;
	private CheckBox chkSichtbarkeit4;
	private CheckBox chkPlatzierung1;
	private CheckBox chkPlatzierung2;
	private CheckBox chkPlatzierung3;
	private CheckBox chkPlatzierung4;
	private CheckBox chkPlatzierung5;
	private CheckBox chkPlatzierung6;
	private CheckBox chkPlatzierung7;
	private CheckBox chkPlatzierung8;
	private CheckBox chkPlatzierung9;
	private CheckBox chkZugang1;
	private CheckBox chkZugang2;
	private TextView tvZugang;
	private CheckBox chkLaenge1;
	private CheckBox chkLaenge2;
	private TextView tvLaenge;
	private CheckBox chkVerhalten1;
	private CheckBox chkVerhalten2;
	private EditText edtEmail;
	private EditText edtBemerkung;
	private Button btnSend;
	/**
	 * The order of this list sets the order of tags in the sent list, and a checkbox missing from
	 * it is never sent.
	 */
	private ArrayList<CheckBox> chkList;
	/**
	 * Null until the first click; each click replaces it, so onDestroy reaches only the latest
	 * task.
	 */
	private SendTask sendTask;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.meldung);

		getSupportActionBar().setTitle(R.string.titleMeldung);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Bundle bun = getIntent().getExtras();
		// The launching intent must carry extras, because getExtras returns null otherwise and
		// this line throws; for example 47376887 / 1e6 gives 47.376887 degrees.
		selectedPoint = new LatLng(bun.getInt("lat") / 1e6, bun.getInt("long") / 1e6);
		selectedAddress = bun.getString("address");

		spFortbewegungsart = (Spinner) findViewById(R.id.spinnerFortbewegungsart);
		// Both spinners share one listener class, because every visibility choice depends on the
		// pair of selections.
		spFortbewegungsart.setOnItemSelectedListener(new MeldungOnItemSelectedListener());
		spLichtverhaeltnisse = (Spinner) findViewById(R.id.spinnerLichtverhaeltnisse);
		spLichtverhaeltnisse.setOnItemSelectedListener(new MeldungOnItemSelectedListener());

		chkSichtbarkeit1 = (CheckBox) findViewById(R.id.checkBoxSichtbarkeit1);
		chkSichtbarkeit2 = (CheckBox) findViewById(R.id.checkBoxSichtbarkeit2);
		chkSichtbarkeit3 = (CheckBox) findViewById(R.id.checkBoxSichtbarkeit3);
		chkSichtbarkeit4 = (CheckBox) findViewById(R.id.checkBoxSichtbarkeit4);
		chkPlatzierung1 = (CheckBox) findViewById(R.id.checkBoxPlatzierung1);
		chkPlatzierung2 = (CheckBox) findViewById(R.id.checkBoxPlatzierung2);
		chkPlatzierung3 = (CheckBox) findViewById(R.id.checkBoxPlatzierung3);
		chkPlatzierung4 = (CheckBox) findViewById(R.id.checkBoxPlatzierung4);
		chkPlatzierung5 = (CheckBox) findViewById(R.id.checkBoxPlatzierung5);
		chkPlatzierung6 = (CheckBox) findViewById(R.id.checkBoxPlatzierung6);
		chkPlatzierung7 = (CheckBox) findViewById(R.id.checkBoxPlatzierung7);
		chkPlatzierung8 = (CheckBox) findViewById(R.id.checkBoxPlatzierung8);
		chkPlatzierung9 = (CheckBox) findViewById(R.id.checkBoxPlatzierung9);
		chkZugang1 = (CheckBox) findViewById(R.id.checkBoxZugang1);
		chkZugang2 = (CheckBox) findViewById(R.id.checkBoxZugang2);
		tvZugang = (TextView) findViewById(R.id.textViewZugang);
		chkLaenge1 = (CheckBox) findViewById(R.id.checkBoxLaenge1);
		chkLaenge2 = (CheckBox) findViewById(R.id.checkBoxLaenge2);
		tvLaenge = (TextView) findViewById(R.id.textViewLaenge);
		chkVerhalten1 = (CheckBox) findViewById(R.id.checkBoxVerhalten1);
		chkVerhalten2 = (CheckBox) findViewById(R.id.checkBoxVerhalten2);

		chkList = new ArrayList<CheckBox>();
		chkList.add(chkSichtbarkeit1);
		chkList.add(chkSichtbarkeit2);
		chkList.add(chkSichtbarkeit3);
		chkList.add(chkSichtbarkeit4);
		chkList.add(chkPlatzierung1);
		chkList.add(chkPlatzierung2);
		chkList.add(chkPlatzierung3);
		chkList.add(chkPlatzierung4);
		chkList.add(chkPlatzierung5);
		chkList.add(chkPlatzierung6);
		chkList.add(chkPlatzierung7);
		chkList.add(chkPlatzierung8);
		chkList.add(chkPlatzierung9);
		chkList.add(chkZugang1);
		chkList.add(chkZugang2);
		chkList.add(chkLaenge1);
		chkList.add(chkLaenge2);
		chkList.add(chkVerhalten1);
		chkList.add(chkVerhalten2);

		edtEmail = (EditText) findViewById(R.id.editTextEmail);
		edtBemerkung = (EditText) findViewById(R.id.editTextBemerkung);

		btnSend = (Button) findViewById(R.id.buttonSend);
		btnSend.setOnClickListener(new SendButtonOnClickListener());

		// Runs only on a fresh start, so the saved preference does not overwrite field text the
		// system restored after a rotation.
		if (savedInstanceState == null) {
			// Restore preferences
			SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			edtEmail.setText(settings.getString("email", ""));
		}
	}

	@Override
	protected void onPause() {
		// save preferences
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Saved on every pause, so the next report starts with the last entered address.
		editor.putString("email", edtEmail.getText().toString());
		// commit writes synchronously before the activity finishes pausing.
		editor.commit();

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// A send goes on after a rotation or the return to the start screen, but the dialog of this
		// activity must close with it.
		if (sendTask != null) {
			sendTask.dialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		switch (item.getItemId()) {
			// The action bar home button closes only this activity, returning to whatever is
			// beneath it.
			case android.R.id.home:
				// app icon in action bar clicked; close this activity.
				this.finish();
				break;
			default:
				ret = super.onOptionsItemSelected(item);
				break;
		}
		return ret;
	}

	private class MeldungOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			// Position 0 of each spinner sets its flag, and every other position clears it. For
			// example, with the first spinner at 2 and the second at 0, boxes Sichtbarkeit1 and 2
			// and Platzierung5 to 9 show and Verhalten2 shows. Zugang, Laenge and the other boxes
			// are hidden.
			boolean zuFuss = spFortbewegungsart.getSelectedItemPosition() == 0;
			boolean hell = spLichtverhaeltnisse.getSelectedItemPosition() == 0;
			checkVisible(chkSichtbarkeit1, true);
			checkVisible(chkSichtbarkeit2, !zuFuss && hell);
			checkVisible(chkSichtbarkeit3, !zuFuss && !hell);
			checkVisible(chkSichtbarkeit4, !hell);
			checkVisible(chkPlatzierung1, zuFuss);
			checkVisible(chkPlatzierung2, zuFuss);
			checkVisible(chkPlatzierung3, zuFuss);
			checkVisible(chkPlatzierung4, zuFuss);
			checkVisible(chkPlatzierung5, !zuFuss);
			checkVisible(chkPlatzierung6, !zuFuss);
			checkVisible(chkPlatzierung7, !zuFuss);
			checkVisible(chkPlatzierung8, !zuFuss);
			// Sichtbarkeit1 and Platzierung9 stay visible in every combination.
			checkVisible(chkPlatzierung9, true);
			checkVisible(chkZugang1, zuFuss);
			checkVisible(chkZugang2, zuFuss);
			checkVisible(chkLaenge1, zuFuss);
			checkVisible(chkLaenge2, zuFuss);
			checkVisible(chkVerhalten1, zuFuss);
			checkVisible(chkVerhalten2, !zuFuss);

			// The two labels follow the same flag as their Zugang and Laenge checkboxes.
			if (zuFuss) {
				tvZugang.setVisibility(View.VISIBLE);
				tvLaenge.setVisibility(View.VISIBLE);
			} else {
				tvZugang.setVisibility(View.GONE);
				tvLaenge.setVisibility(View.GONE);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			// Keeps the current visibility unchanged.
			return;
		}

		/**
		 * Hiding also unchecks the box, so a hidden box never adds its tag in
		 * getFussgaengerProbleme.
		 */
		private void checkVisible(CheckBox checkBox, Boolean isVisible) {
			if (isVisible) {
				checkBox.setVisibility(View.VISIBLE);
			} else {
				checkBox.setVisibility(View.GONE);
				checkBox.setChecked(false);
			}
		}
	}

	/**
	 * Joins the tags of checked boxes in chkList order, and returns an empty string when none is
	 * checked. For example, checked boxes tagged A and B first give "A,B,", and stripping the last
	 * comma gives "A,B".
	 */
	public String getFussgaengerProbleme() {
		String str = "";
		for (CheckBox chk : chkList) {
			str = checkCheckBox(chk, str);
		}
		if (str.endsWith(",")) {
			str = str.substring(0, str.length() - 1);
		}
		return str;
	}

	private String checkCheckBox(CheckBox checkBox, String str) {
		if (checkBox.isChecked()) {
			// The tag object becomes text through string concatenation.
			str += checkBox.getTag() + ",";
		}
		return str;
	}

	private class SendButtonOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// An AsyncTask can execute only once, so each click builds a new task with its own
			// request entity and dialog.
			sendTask = new SendTask();
			sendTask.execute();
		}
	}

	private class SendTask extends AsyncTask<Void, Void, Integer> {
		private ProgressDialog dialog;
		/**
		 * Belongs to a single task, so parts never pile up across repeated sends.
		 */
		private MultipartEntity request = new MultipartEntity();
		private final Integer SUCCESS = 0;
		private final Integer FAILED = 1;

		@Override
		protected void onPreExecute() {
			// Passing false makes the dialog non-indeterminate. onDestroy reads this dialog to
			// close it.
			dialog = ProgressDialog.show(MeldungActivity.this, getString(R.string.titleCrossCheck), getString(R.string.textSending),
					false);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// On success the start activity opens with success set to true, and CLEAR_TOP removes
			// the activities above an existing instance in the task, including this one.
			if (internalExecute()) {
				Intent intent = new Intent(MeldungActivity.this, CrossCheckActivity.class);

				Bundle bun = new Bundle();
				bun.putBoolean("success", true);
				intent.putExtras(bun);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				MeldungActivity.this.startActivity(intent);
				return SUCCESS;
			} else {
				return FAILED;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			// The dialog closes on both outcomes.
			dialog.dismiss();
			// Only failure needs feedback here, because success has already navigated away.
			if (result == FAILED) {
				Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.textSendingError), Toast.LENGTH_LONG);
				toast.show();
			}
		}

		/**
		 * Returns false if building any part throws, if the POST fails with a protocol or I/O
		 * exception, or if the server answers with an error status.
		 */
		public Boolean internalExecute() {
			try {
				request.addPart("kategorie", new StringBody("fussgaengerstreifen"));
				request.addPart("fussgaenger", new StringBody(getFussgaengerProbleme()));
				// Sent 1-based, so the first item becomes "1", while the light position on the
				// next line stays 0-based.
				request.addPart("fortbewegungsart", new StringBody(Integer.toString(spFortbewegungsart.getSelectedItemPosition() + 1)));
				request.addPart("lichtverhaeltnis", new StringBody(Integer.toString(spLichtverhaeltnisse.getSelectedItemPosition())));
				// This converts back to the integer microdegrees that the caller passed in, rounded
				// so that the division and multiplication by 1e6 give the same whole number.
				request.addPart("lat", new StringBody(Integer.toString((int) Math.round(selectedPoint.latitude * 1e6))));
				request.addPart("long", new StringBody(Integer.toString((int) Math.round(selectedPoint.longitude * 1e6))));
				request.addPart("address", new StringBody(selectedAddress));
				request.addPart("method", new StringBody("manual"));
				request.addPart("name", new StringBody("CrossCheck (Android)"));
				request.addPart("email", new StringBody(edtEmail.getText().toString()));
				request.addPart("bemerkung", new StringBody(edtBemerkung.getText().toString()));
				// Two-letter language code of the device's default locale, such as "de".
				request.addPart("sprache", new StringBody(Locale.getDefault().getLanguage()));
			} catch (Exception exception) {
				return false;
			}

			// Each send gets a new client, and the finally block shuts down its connection manager
			// after every outcome, including the early returns.
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost("https://apps.meldedienst.example/crosscheckdata/Meldung");
			try {
				httppost.setEntity(request);
				// Any status of 300 or above counts as failure, so a redirect such as 302 returns
				// false; only 1xx and 2xx codes succeed.
				if (httpclient.execute(httppost).getStatusLine().getStatusCode() >= 300) {
					return false;
				}
			} catch (ClientProtocolException e) {
				return false;
			} catch (IOException e) {
				return false;
			} finally {
				httpclient.getConnectionManager().shutdown();
			}
			return true;
		}
	}
}
