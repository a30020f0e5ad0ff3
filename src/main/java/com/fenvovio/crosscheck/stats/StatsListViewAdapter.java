/*
 * Presents a JSONArray of objects as list rows, each showing the object's "bezeichnung" and
 * "count" strings. The owning fragment replaces the data through setJSONArray, which notifies the
 * ListView to redraw. One flag passed at construction decides whether every row is enabled, so a
 * single class serves both the clickable and the read-only list.
 */
package com.fenvovio.crosscheck.stats;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenvovio.crosscheck.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatsListViewAdapter extends BaseAdapter {
    
    //****************************************************************************************//
    // Felder
    //****************************************************************************************//
    
    private Context context;
    private LayoutInflater inflater;
    /**
     * Starts empty, so getCount returns 0 until setJSONArray is first called.
     */
    private JSONArray array = new JSONArray();
    /**
     * The same value applies to every position; rows can't be enabled individually.
     */
    private boolean enabled = false;
    
    //****************************************************************************************//
    // Konstruktoren
    //****************************************************************************************//    
    
    public StatsListViewAdapter(Context context, boolean enabled) {
        this.context = context;
        this.enabled = enabled;
    }     
    
    //****************************************************************************************//
    // Methoden
    //****************************************************************************************//  
    
    @Override
    public int getCount() {
        return array.length();
    }

    @Override
    public Object getItem(int position) { 

        Object object = null;
        
        try {
            // An index outside the array throws JSONException, which is caught here, so the method
            // returns null.
            object = array.get(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return object;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so callers must identify rows by position.
        return 0;
    }

    @Override  
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored, so a new row view is inflated on every call.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  

        View itemView = inflater.inflate(R.layout.statsitem, parent, false);

        try {
            TextView txtName    = (TextView)itemView.findViewById(R.id.txtName);
            // Both values are read with getString, so a numeric count is shown as its text. If
            // "bezeichnung" is missing, the exception skips both setText calls and the row keeps
            // the layout's default texts.
            txtName.setText(((JSONObject) getItem(position)).getString("bezeichnung"));

            TextView txtCount    = (TextView)itemView.findViewById(R.id.txtCount);
            txtCount.setText(((JSONObject) getItem(position)).getString("count"));
            
        } catch (JSONException e) {
            e.printStackTrace();
        }   
        
        return itemView;  
    }
    
    @Override
    public boolean isEnabled(int position) {
        return enabled;
    }    

    //****************************************************************************************//
    // Getter/Setter
    //****************************************************************************************//      
    
    public void setJSONArray(JSONArray array) {
        // The array is stored as given, not copied. notifyDataSetChanged makes the ListView call
        // getCount and getView again for the new data.
        this.array = array;
        notifyDataSetChanged();
    }
}
