/*
 * Loads one fixed list of statistics rows from a web service as soon as the fragment's view
 * exists, and shows them read-only. onCreateView creates the ListView and an adapter whose rows
 * are disabled, and no click handler is set. onViewCreated then starts MeldungenKantonTask, which
 * shows a progress dialog, fetches a JSON array with no parameters off the UI thread, and gives it
 * to the adapter. The adapter is always created before the task starts, because onCreateView runs
 * before onViewCreated.
 */
package com.fenvovio.crosscheck.stats;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.fenvovio.crosscheck.CrossCheckApplication;
import com.fenvovio.crosscheck.R;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;

public class StatsKantonFragment extends SherlockFragment {
    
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
        // The task is started here, after onCreateView has set adapter. It runs again each time
        // the view is recreated, for example when the pager destroys and rebuilds this page's
        // view.
        new MeldungenKantonTask().execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.statskanton, container, false);

        list = (ListView) view.findViewById(R.id.lvKanton);        
        // false makes every row disabled, so rows can't be clicked or selected.
        adapter = new StatsListViewAdapter(getActivity(), false);

        list.setAdapter(adapter);
        
        return view;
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
    // MeldungenKantonTask
    //****************************************************************************************//
    
    private class MeldungenKantonTask extends AsyncTask<Void, Void, Integer> 
    {
        /**
         * Shown in onPreExecute and dismissed in onPostExecute on the UI thread.
         */
        private ProgressDialog dialog;
        
        /**
         * Stays empty unless the parse succeeds, so a failed request shows an empty list.
         */
        private JSONArray array = new JSONArray();
        private final Integer SUCCESS = 0;
        private final Integer FAILED = 1;
        
        @Override
        protected void onPreExecute() {
            dialog = ProgressDialog.show(getActivity(), "", getString(R.string.textLoading),  false);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            return internalExecute() ? SUCCESS : FAILED;
        }

        @Override
        protected void onPostExecute(Integer result)
        {
            // Applied whether or not the request succeeded; the Integer result is not consulted.
            adapter.setJSONArray(array);
            dialog.dismiss();
        }
        
        public Boolean internalExecute() {
            HttpClient httpclient = new DefaultHttpClient();
            // The request takes no parameters, so every call fetches the same resource.
            HttpGet httpget = new HttpGet("https://apps.provider.example/crosscheckdata/StatsKantonCrossCheckJson");
            httpget.addHeader("Accept", "application/json");

            HttpResponse response;
            try {
                response = httpclient.execute(httpget);

                InputStream instream = response.getEntity().getContent();

                // The body must be a top-level JSON array; anything else throws JSONException and
                // leaves array empty.
                array = new JSONArray(CrossCheckApplication.convertStreamToString(instream));
            }
            catch (ClientProtocolException e) { return false; }
            catch (IOException | JSONException e) { return false; }
            
            return true;
        }
    }

    
}
