/*
 * Feeds a list view from an ArrayList of Conseil objects, one row per entry in list order. getView
 * reuses a recycled row when one is given and fills its image, title and description, fetching the
 * image through the shared Volley ImageLoader.
 */
package com.lordeza.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.lordeza.lilas.R;
import com.lordeza.model.Conseil;
import com.lordeza.objet.AppController;

import java.util.ArrayList;

/**
 * Rows of the tips list: image, title and description.
 */
public class ConseilsAdapter extends BaseAdapter {

    Context context;
    ArrayList<Conseil> conseils;
    LayoutInflater inflater;
    /**
     * Taken from AppController when the adapter is built, so the application must already be
     * created; every row shares this loader and its memory cache.
     */
    ImageLoader imageLoader = AppController.getInstance().getImageLoader();

    public ConseilsAdapter(Context context, ArrayList<Conseil> conseils) {
        this.context = context;
        this.conseils = conseils;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return conseils.size();
    }

    @Override
    public Object getItem(int position) {
        return conseils.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A null convertView means there is no row to recycle, so one is inflated; passing parent
        // with false applies its layout params without attaching the row twice.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.item_conseil, parent, false);
        Conseil conseil = conseils.get(position);

        NetworkImageView imgConseil = convertView.findViewById(R.id.imgConseil);
        TextView titreConseil = convertView.findViewById(R.id.titreConseil);
        TextView descConseil = convertView.findViewById(R.id.descConseil);

        // Setting a new URL on a recycled NetworkImageView replaces its earlier image request, so
        // a scrolled row does not keep another tip's picture.
        imgConseil.setImageUrl(conseil.getImg(), imageLoader);
        titreConseil.setText(conseil.getTitle());
        descConseil.setText(conseil.getDescription());
        return convertView;
    }
}
