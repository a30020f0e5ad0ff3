/*
 * The start screen wires the image and the start button to open the map screen, and the stats
 * button to open the statistics screen. On every creation it starts a background task that fetches
 * a report count over HTTP, shows a progress dialog meanwhile, and writes the count into a text
 * view. On a fresh start with no intent extras, it checks the GPS provider and may chain into a
 * one-time warning remembered in shared preferences. When it is launched with a true "success"
 * extra, it shows a thank-you dialog instead.
 */
package com.fenvovio.crosscheck;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.fenvovio.crosscheck.stats.StatsTabActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class CrossCheckActivity extends SherlockActivity {
	/**
	 * Filled by setMeldungenCount when the count task finishes.
	 */
	private TextView txtCount;
	/**
	 * Kept so that onDestroy can cancel the task and dismiss the progress dialog it owns.
	 */
	private MeldungenCountTask countTask;
	/**
	 * Request code used when starting both the map screen and the statistics screen.
	 */
	static final int SEND_MELDUNG = 1;
	/**
	 * Preferences file holding the "warningShown" flag that showWarning reads and writes.
	 */
	private static final String PREFS_NAME = "CrossCheckPrefs";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
		Button btnStart = (Button) findViewById(R.id.buttonStart);
		Button btnStats = (Button) findViewById(R.id.buttonStats);
		ImageView image = (ImageView) findViewById(R.id.imgStart);
		txtCount = (TextView) findViewById(R.id.txtCount);
		
		btnStart.setOnClickListener(new MeldungOnClickListener());
		image.setOnClickListener(new MeldungOnClickListener());
		btnStats.setOnClickListener(new StatsOnClickListener());
		
		// The count is fetched on every creation, including after a rotation, and a non-cancelable
		// progress dialog covers the screen until it returns.
		countTask = new MeldungenCountTask();
		countTask.execute();
		
		// Extras mean the activity was started with data, for example the "success" flag; no
		// extras is treated as a fresh launch.
		Bundle bun = getIntent().getExtras();

		// only check on first start, not for orientation changes
        if (savedInstanceState == null && bun == null)
        {
        	checkGpsProvider();
        }
        
        // Missing extras or a false "success" value skip the thank-you dialog.
        if (bun != null && bun.getBoolean("success")) {
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setTitle(R.string.titleThankYou);
    		builder.setMessage(R.string.textThankYou);
    		builder.setPositiveButton(R.string.textBackToStart, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                	dialog.cancel();
               }
    		});
    		
    		AlertDialog alert = builder.create();
    		alert.show();
        }
    }
    
    @Override
    protected void onDestroy() {
    	// A rotation fetches again in the new activity; this one's task must not touch its views.
    	countTask.cancel(true);
    	// execute() runs onPreExecute synchronously on the UI thread, so the dialog already exists
    	// by the time onDestroy can run.
    	countTask.dialog.dismiss();
    	super.onDestroy();
    }
    
    /**
     * The dialog appears only when the GPS provider is off, and both of its buttons lead to
     * showWarning. The return value is the provider state queried again after the dialog is shown;
     * the dialog does not block.
     */
    private Boolean checkGpsProvider() {
    	final LocationManager manager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
    	if ( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setTitle(R.string.titleCrossCheck);
    		builder.setMessage(R.string.textGPS);
    		builder.setCancelable(false);
    		builder.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                	startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                	showWarning();
               }
    		});
    		
    		builder.setNegativeButton("Nein", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int id) {
    				dialog.cancel();
    				showWarning();
    			}
    		});
    		
    		AlertDialog alert = builder.create();
    		alert.show();
    	}
    	
    	return manager.isProviderEnabled( LocationManager.GPS_PROVIDER );
    }
    
	/**
	 * The flag is saved as soon as the dialog is shown, not when it is closed, so the warning
	 * appears at most once while the preference is kept.
	 */
	private void showWarning() {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		Boolean warningShown = settings.getBoolean("warningShown", false);
		
		if (!warningShown) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.titleWarning);
			builder.setMessage(R.string.textWarning).setCancelable(true);
			
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                       dialog.cancel();
               }
			});
			
			AlertDialog alert = builder.create();
			alert.show();
			
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("warningShown", true);
			// commit writes synchronously, so the flag is stored before the method returns.
			editor.commit();
		}
	}
    
	/**
	 * textCount is a format string, and its first placeholder receives the count.
	 */
	public void setMeldungenCount(Integer count) {
		String strFormat = this.getResources().getString(R.string.textCount);
		String strMsg = String.format(strFormat, count);
		txtCount.setText(strMsg);
	}
	
	private class MeldungOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Intent myIntent = new Intent(CrossCheckActivity.this, KarteActivity.class);
			CrossCheckActivity.this.startActivityForResult(myIntent, SEND_MELDUNG);
		}
	}
	
	/**
	 * The network call runs on a worker thread and leaves its value in count. onPostExecute then
	 * reads that value on the UI thread.
	 */
	private class MeldungenCountTask extends AsyncTask<Void, Void, Integer> {
		private ProgressDialog dialog;
		/**
		 * This is the value shown when the request or the parse fails, because onPostExecute
		 * displays count whatever the result code is.
		 */
		private Integer count = 3000;

		private final Integer SUCCESS = 0;
		private final Integer FAILED = 1;

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(CrossCheckActivity.this, "", 
                    getString(R.string.textLoading), false);
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			// onPostExecute does not read the result code.
			return internalExecute() ? SUCCESS: FAILED;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			setMeldungenCount(count);
			dialog.dismiss();
		}
		
		public Boolean internalExecute() {
			
			HttpClient httpclient = new DefaultHttpClient();
			HttpGet httpget = new HttpGet("https://apps.crosscheck.example/crosscheckdata/MeldungenCrossCheckCount");

			httpget.addHeader("Accept", "text/plain");
			
			try {
				// Execute HTTP Get Request
				HttpResponse response = httpclient.execute(httpget);
				InputStream instream = response.getEntity().getContent();

	            BufferedReader r = new BufferedReader(new InputStreamReader(instream));
	            
	            String line = r.readLine();
	            // Only the first line is read; anything but a plain decimal integer is a failure.
	            count = Integer.parseInt(line);
			} catch (ClientProtocolException e) {
				return false;
			} catch (IOException e) {
				return false;
			} catch (NumberFormatException e) {
				return false;
			} finally {
				// Shutting down in finally releases the connection after a success and after each
				// failure alike.
				httpclient.getConnectionManager().shutdown();
			}
			
			return true;
		}
	}
	
	private class StatsOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Intent myIntent = new Intent(CrossCheckActivity.this, StatsTabActivity.class);
			CrossCheckActivity.this.startActivityForResult(myIntent, SEND_MELDUNG);
		}
	}
}
