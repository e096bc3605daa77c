/*
 * Shows the server's notifications for the current client in a pull-to-refresh list and opens a
 * matching screen when one is tapped. onRefresh empties the list and calls loadNotifications,
 * which sends a Volley GET whose path also serves as the cache key. A reply is cached and shown;
 * after a failed request the text cached under that key is shown instead. generateListView appends
 * each entry of the reply's results array to notificationsArray, the list the adapter draws. A tap
 * reads the entry's message field as JSON and, by its type, opens the app's store page, a Conseil
 * detail screen or a product screen.
 */
package com.lordeza.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.snackbar.Snackbar;
import com.lordeza.adapters.NotificationAdapter;
import com.lordeza.lilas.R;
import com.lordeza.model.Conseil;
import com.lordeza.objet.AppController;
import com.lordeza.objet.CacheHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener {

    View myFragmentView;
    /**
     * Backing list of the adapter: generateListView appends to it, onRefresh empties it, and taps
     * read entries from it by position.
     */
    ArrayList<JSONObject> notificationsArray = new ArrayList<>();
    SwipeRefreshLayout swipeRefreshLayout;
    ListView listView;
    NotificationAdapter adapter;
    TextView title ;
    /**
     * True from the start of a load until its reply has been handled.
     */
    boolean charger = false;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        myFragmentView = inflater.inflate(R.layout.fragment_notification, container, false);

        swipeRefreshLayout = myFragmentView.findViewById(R.id.swip);
        listView = myFragmentView.findViewById(R.id.listNotification);

        swipeRefreshLayout.setOnRefreshListener(this);

        title = myFragmentView.findViewById(R.id.txtLibelleMenu);
        title.setText(getResources().getString(R.string.title_notification));

        adapter = new NotificationAdapter(getContext(), notificationsArray);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                try {
                    // Each entry's message is itself a JSON string, parsed again to get
                    // type_notification and content_notification; a missing key or bad JSON
                    // throws, and the catch drops the tap.
                    JSONObject jsonObject = new JSONObject(notificationsArray.get(position).getString("message"));
                    Log.e("json",jsonObject.toString());
                    String typeNotification = jsonObject.getString("type_notification");
                    JSONObject objectNotification = jsonObject.getJSONObject("content_notification");
                    Log.e("objectNotification","objectNotification="+ objectNotification);
                    if (typeNotification.equals("1")){

                        // Opens this app's store page through a market URI; if no app can handle
                        // it, startActivity throws and the catch drops the tap.
                        Uri uri = Uri.parse("market://details?id=" + getActivity().getApplicationContext().getPackageName());
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

                        startActivity(goToMarket);

                    } else if (typeNotification.equals("2")){

                        // Image names from the notification are appended to this base path under
                        // the server URL.
                        String urlImageConseil = getString(R.string.url)+"u_p_l_d/conseils/";

                        Conseil conseil = new Conseil();
                        conseil.setUrlYoutube(objectNotification.getString("time"));
                        conseil.setTitle(objectNotification.getString("titre"));
                        conseil.setDescription(objectNotification.getString("descriptif"));
                        conseil.setContenu(objectNotification.getString("contenu"));
                        // JSONObject.get throws for a missing key rather than returning null, so a
                        // notification without image ends in the catch.
                        if(objectNotification.get("image") != null)
                            conseil.setImg(urlImageConseil+objectNotification.getString("image"));
                        else conseil.setImg(urlImageConseil+objectNotification.getString(null));

                        ConseilDescFragment conseilDescFragment = new ConseilDescFragment();
                        conseilDescFragment.init(conseil);
                        mFragmentNavigation.pushFragment(conseilDescFragment);


                    } else if (typeNotification.equals("3")){

                        ProduitFragment produitFragment = new ProduitFragment();
                        produitFragment.init( objectNotification.getString("code_produit") );
                        mFragmentNavigation.pushFragment(produitFragment);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

        // Starts the first load at once, so the list fills without a pull.
        onRefresh();

        myFragmentView.findViewById(R.id.btnRetour).setVisibility(View.GONE);

        setScreenNameAnalitycs( "Notifications");

        return myFragmentView;
    }



    @Override
    public void onRefresh() {
        // Emptied before loading because generateListView appends; without this, a refresh would
        // repeat every entry.
        notificationsArray.clear();
        adapter.notifyDataSetChanged();
        loadNotifications();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }



    private void loadNotifications() {


        charger = true;
        swipeRefreshLayout.setRefreshing(true);

        // The same string is both the URL suffix and the cache key, so the cache read on error
        // matches what a success stored.
        final String action = "notification/code_client/"+user.getCodeClient();
        final CacheHelper cacheHelper = new CacheHelper();

        String url = getString(R.string.url) + getString(R.string.api_mobile) + action;

        Log.e("url","url="+url);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // Cached before parsing, so even a reply whose status is false is kept as
                        // the fallback.
                        cacheHelper.printInCache(action, response);
                        generateListView(response);

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                error.printStackTrace();
                // The cached text goes through the same parser; text that cannot be read as JSON
                // ends in the error snackbar.
                String  response = cacheHelper.getCache(action);
                generateListView(response);

            }
        });

        // Adding request to request queue
        AppController.getInstance().getRequestQueue().add(stringRequest);
    }

    private void generateListView(String response){


        // The spinner stops first, before any early return or error.
        swipeRefreshLayout.setRefreshing(false);
        try {
            // A reply that comes once the view is gone is dropped; a new view loads the list again.
            if (getView() == null) return;
            JSONObject result = new JSONObject(response);
            // A false status shows the server's message instead of entries.
            if(result.getBoolean("status")){
                System.out.println("aa"+response);
                JSONArray notifications = result.getJSONArray("results");
                // Entries are appended in reply order after whatever the list already holds.
                for(int i=0; i<notifications.length(); i++) {
                    JSONObject j = notifications.getJSONObject(i);
                    notificationsArray.add(j);
                }
                adapter.notifyDataSetChanged();

            }else{

                Snackbar.make(getView().findViewById(com.facebook.R.id.content), result.getString("message"), Snackbar.LENGTH_LONG).show();

            }
        } catch (Exception e) {

            // Any failure, from bad JSON to a missing field, shows the generic server error.
            e.printStackTrace();

            Snackbar.make(getView().findViewById(com.facebook.R.id.content), getString(R.string.erreur_serveur), Snackbar.LENGTH_LONG).show();

        } finally {
            // Runs on every exit, the early return included.
            charger = false;
        }

    }
}
