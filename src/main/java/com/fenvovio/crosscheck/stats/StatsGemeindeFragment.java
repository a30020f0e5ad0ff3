/*
 * Shows a searchable list of statistics rows fetched from a web service, where each row can be
 * tapped to open a map on that row's bounding box. onCreateView builds the ListView and a
 * StatsListViewAdapter with clickable rows. The hosting code passes search text to setFilter,
 * which either clears the list or starts a MeldungenGemeindeTask. That task shows a progress
 * dialog, downloads and parses a JSON array off the UI thread, then hands the array to the shared
 * adapter. setFilter relies on onCreateView having run first, because it uses the adapter field.
 */
package com.fenvovio.crosscheck.stats;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.fenvovio.crosscheck.CrossCheckApplication;
import com.fenvovio.crosscheck.KarteActivity;
import com.fenvovio.crosscheck.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatsGemeindeFragment extends SherlockFragment {
    
    //****************************************************************************************//
    // Felder
    //****************************************************************************************//
    
    StatsListViewAdapter adapter;
    ListView list;
    
    //****************************************************************************************//
    // Methoden
    //****************************************************************************************//
        
    @Override
    public SherlockFragmentActivity getSherlockActivity() {
        return super.getSherlockActivity();
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.statsgemeinde, container, false);

        list = (ListView) view.findViewById(R.id.lvGemeinde);        
        // The second argument true makes isEnabled return true for every row, so taps reach the
        // click listener below; the other statistics tab passes false.
        adapter = new StatsListViewAdapter(getActivity(), true);

        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {  
            @Override  
            public void onItemClick(AdapterView<?> parent, final View itemView, int position, long id) 
            {  
                // The row's item is one element of the server's JSON array; getItem returns null
                // for a position outside the array.
                JSONObject obj = (JSONObject) adapter.getItem(position);
                
                Intent  myIntent = new Intent(getActivity(), KarteActivity.class);
                Bundle bun = new Bundle();
                
                try {
                    // The y values are passed as latitudes and the x values as longitudes: the
                    // minimum corner goes to lat/long and the maximum corner to lat2/long2.
                    bun.putDouble("lat", obj.getDouble("ymin"));
                    bun.putDouble("long", obj.getDouble("xmin"));
                    bun.putDouble("lat2", obj.getDouble("ymax"));
                    bun.putDouble("long2", obj.getDouble("xmax"));
                    myIntent.putExtras(bun);
                    startActivityForResult(myIntent, 0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }                
            }  
        });
        
        return view;
    }
    
    public void setFilter(String filter) {
        // Zu kurze Suchbegriffe leeren die Liste, ausser "Gy"
        if (filter.length() <= 2 && !filter.equals("Gy")) {
            adapter.setJSONArray(new JSONArray());
        }
        else {
            // Each call creates a new task with its own progress dialog, and earlier tasks are not
            // cancelled.
            new MeldungenGemeindeTask().execute(filter);
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) 
    {
        super.onSaveInstanceState(outState);
        setUserVisibleHint(true);
    }  
    
    //****************************************************************************************//
    // Hilfsklassen
    //****************************************************************************************//
    
    //****************************************************************************************//
    // MeldungenGemeindeTask
    //****************************************************************************************//    
    
    private class MeldungenGemeindeTask extends AsyncTask<String, Void, Integer> 
    {
        /**
         * Created on the UI thread in onPreExecute and dismissed in onPostExecute, so it stays up
         * for the whole request.
         */
        private ProgressDialog dialog;
        
        /**
         * Starts empty and is replaced only after a full successful parse, so a failed request
         * leaves an empty array for onPostExecute.
         */
        private JSONArray array = new JSONArray();
        private final Integer SUCCESS = 0;
        private final Integer FAILED = 1;
        
        @Override
        protected void onPreExecute() {
            dialog = ProgressDialog.show(getActivity(), "", getString(R.string.textLoading),  false);
        }

        @Override
        protected Integer doInBackground(String... params) {
            return internalExecute(params[0]) ? SUCCESS : FAILED;
        }

        @Override
        protected void onPostExecute(Integer result)
        {
            // Runs on the UI thread and replaces the list whether or not the request succeeded, so
            // any failure shows an empty list.
            adapter.setJSONArray(array);
            dialog.dismiss();
        }
        
        public Boolean internalExecute(String term) {
            HttpClient httpclient = new DefaultHttpClient();
            String query = "";
            
            try {
                // The term goes into the query string form-encoded, e.g. "St. Gallen" becomes
                // "St.+Gallen". If encoding throws, query stays empty and the request is sent with
                // an empty text parameter.
                query = URLEncoder.encode(term, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            
            HttpGet httpget = new HttpGet("https://apps.provider.example/crosscheckdata/StatsGemeindenCrossCheckJson?text=" + query);
            httpget.addHeader("Accept", "application/json");

            HttpResponse response;
            try {
                // Blocking network call; it is safe here only because internalExecute runs inside
                // doInBackground.
                response = httpclient.execute(httpget);

                InputStream instream = response.getEntity().getContent();

                // The whole response body is read as one string and must be a top-level JSON
                // array; a JSON object or malformed body throws JSONException and returns false.
                array = new JSONArray(CrossCheckApplication.convertStreamToString(instream));
            }
            catch (ClientProtocolException e) { return false; }
            catch (IOException | JSONException e) { return false; }
            
            return true;
        }
    }
}
