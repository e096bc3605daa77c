/*
 * Adapts an ArrayList of JSONObject for a spinner, one single-TextView row per item in list order.
 */
package com.lordeza.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lordeza.lilas.R;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Spinner adapter over JSON items, each shown by its "titre" (regions, and the choices of the
 * cycle screen). The same row serves the drop-down.
 */
public class RegionAdapter extends BaseAdapter {

    Context context;
    ArrayList<JSONObject> items;
    LayoutInflater inflater;

    public RegionAdapter(Context context, ArrayList<JSONObject> items) {
        this.context = context;
        this.items = items;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids only stay stable while the list is unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = inflater.inflate(R.layout.item_region, parent, false);
        TextView txtRegion = convertView.findViewById(R.id.txtRegion);
        // optString returns an empty string when titre is absent, so a malformed item shows a
        // blank row instead of throwing.
        txtRegion.setText(items.get(position).optString("titre"));
        return convertView;
    }
}
