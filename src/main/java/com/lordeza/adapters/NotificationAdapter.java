/*
 * Adapts a list of stored notifications for a list view, one row per JSONObject in list order.
 * getView parses the nested message string again each time a row is drawn, and a row whose payload
 * can't be read shows blank text instead of failing.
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
 * Rows of the notifications list. Each item's "message" is the push payload as JSON text; a row
 * shows its titre_notification and descriptif_notification.
 */
public class NotificationAdapter extends BaseAdapter {

    Context context;
    ArrayList<JSONObject> notifications;
    LayoutInflater inflater;

    public NotificationAdapter(Context context, ArrayList<JSONObject> notifications) {
        this.context = context;
        this.notifications = notifications;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return notifications.size();
    }

    @Override
    public Object getItem(int position) {
        return notifications.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = inflater.inflate(R.layout.item_notification, parent, false);
        TextView titreNotification = convertView.findViewById(R.id.titreNotification);
        TextView descNotification = convertView.findViewById(R.id.descNotification);

        // Cleared first because convertView may be a recycled row: if parsing below fails, the row
        // shows empty text rather than the previous notification's.
        titreNotification.setText("");
        descNotification.setText("");
        try {
            // getString throws when message is missing, and the JSONObject constructor throws when
            // the text isn't valid JSON; both cases end in the catch, as does a missing title or
            // description key.
            JSONObject message = new JSONObject(notifications.get(position).getString("message"));
            titreNotification.setText(message.getString("titre_notification"));
            descNotification.setText(message.getString("descriptif_notification"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }
}
