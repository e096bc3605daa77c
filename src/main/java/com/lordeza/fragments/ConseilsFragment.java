/*
 * Shows a paged list of advice items fetched from the server, with pull-to-refresh and loading of
 * the next page when scrolling ends. onViewCreated wires the views and calls onRefresh, which
 * resets to page 1. getConseils sends a GET for the current page and generateListView parses the
 * reply, appending Conseil items to the list the adapter shows. pagination, nb_page and the
 * charger flag are shared by these methods. onScrollStateChanged uses them to ask for the next
 * page only when no load is running and pages remain. Tapping an item pushes a detail fragment for
 * it.
 */
package com.lordeza.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.snackbar.Snackbar;
import com.lordeza.adapters.ConseilsAdapter;
import com.lordeza.lilas.R;
import com.lordeza.model.Conseil;
import com.lordeza.objet.AppController;
import com.lordeza.objet.CacheHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConseilsFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener{

    /**
     * The same list instance is given to the adapter, so it is changed in place and then
     * notifyDataSetChanged is called. Pages accumulate here and are cleared only by onRefresh.
     */
    ArrayList<Conseil> conseilsArray = new ArrayList<>();
    ListView listView;
    SwipeRefreshLayout swipeRefreshLayout;
    ConseilsAdapter adapterConseils;
    /**
     * The 1-based page number that the next request asks for.
     */
    int pagination = 1;
    /**
     * True while a request is in flight, so that scrolling cannot start a second load;
     * generateListView resets it.
     */
    boolean charger = false;
    /**
     * The total page count from the last parsed reply. It starts at 0, so scroll loading stays off
     * until a first page has been parsed.
     */
    int nb_page;
    TextView title;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setScreenNameAnalitycs("Astuces");
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_conseils, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        title = view.findViewById(R.id.txtLibelleMenu);
        listView = view.findViewById(R.id.list);
        swipeRefreshLayout = view.findViewById(R.id.swip);
        swipeRefreshLayout.setOnRefreshListener(this);

        title.setText(getResources().getString(R.string.astuce));

        // The adapter must exist before onRefresh runs, because onRefresh calls
        // notifyDataSetChanged on it.
        adapterConseils = new ConseilsAdapter(getActivity().getApplicationContext(),conseilsArray);
        listView.setAdapter(adapterConseils);

        onRefresh();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(mFragmentNavigation!=null) {
                    ConseilDescFragment conseilDescFragment = new ConseilDescFragment();
                    // position indexes conseilsArray directly, and this holds because the list
                    // adds no header views here.
                    conseilDescFragment.init(conseilsArray.get(position));
                    mFragmentNavigation.pushFragment(conseilDescFragment);
                }

            }
        });

        listView.setOnScrollListener(this);

        view.findViewById(R.id.btnRetour).setVisibility(View.GONE);
    }

    @Override
    public void onScroll(AbsListView absListView, int i, int i1, int i2) {

    }
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Load the next page once the list stops at its last item
        if ( scrollState== AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            // This is true at the bottom of the list. For example, with 20 rows and the last
            // visible position 19, 19+1>=20 holds.
            if( view.getLastVisiblePosition()+1>=view.getCount()) {
                // With nb_page 3, pages 2 and 3 can still load. Once pagination reaches 3, no more
                // loads are made.
                if(!charger && pagination<nb_page){
                    Log.e("ok","okkk");
                    charger = true;
                    pagination++;
                    getConseils();

                }
            }

        }
    }

    @Override
    public void onRefresh() {
        pagination =1;
        // The list is emptied and shown empty at once, before the reply for page 1 arrives.
        conseilsArray.clear();
        adapterConseils.notifyDataSetChanged();
        getConseils();

    }

    private void getConseils(){
        // Set here as well, so that a pull-to-refresh also blocks scroll loading until its reply
        // is handled.
        charger = true;
        swipeRefreshLayout.setRefreshing(true);
        // The same string serves as the URL suffix and as the cache key. Page 2 gives
        // "conseil/pagination/2".
        final String action = "conseil/pagination/"+pagination;
        final CacheHelper cacheHelper = new CacheHelper();

        String url = getString(R.string.url) + getString(R.string.api_mobile) + action;
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The raw body is cached before parsing, whatever its status field says.
                cacheHelper.printInCache(action,response);
                generateListView(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // On a network error, the last body cached for this same page is shown instead.
                // With none, a next page is asked again on the next scroll instead of skipped.
                String cache = cacheHelper.getCache(action);
                if (cache == null && pagination > 1) pagination--;
                // With no cached body, cache is null, so parsing throws. That exception is caught
                // and shown as the server-error snackbar.
                generateListView(cache);
            }
        });
        AppController.getInstance().getRequestQueue().add(request);
    }
    private void generateListView(String response){
        // The refresh spinner is stopped before the early return, so it never stays on.
        swipeRefreshLayout.setRefreshing(false);
        try {
            // A reply that comes once the view is gone is dropped; a new view loads page 1 again.
            if (getView() == null) return;
            JSONObject responseJSONObject = new JSONObject(response);
            boolean status = responseJSONObject.getBoolean("status");
            if (status) {
                System.out.println("aa"+response);
                JSONArray array = responseJSONObject.getJSONArray("results");
                // This is read from every successful page, so the last reply sets the limit that
                // the scroll check uses.
                nb_page = responseJSONObject.getInt("nbpage");

                for (int i = 0; i < array.length(); i++) {
                    // The base_path prefix is joined to each relative image name to give the image
                    // URL.
                    String base_path = responseJSONObject.getString("base_path");

                    JSONObject object = array.getJSONObject(i);
                    Log.e("objectNotification", "object=" + object);

                    Conseil conseil = new Conseil();
                    conseil.setUrlYoutube(object.getString("time"));
                    conseil.setTitle(object.getString("titre"));
                    conseil.setDescription(object.getString("descriptif"));
                    conseil.setContenu(object.getString("contenu"));
                    if(object.get("image") != null) {
                        conseil.setImg(base_path+object.getString("image"));
                    }else {
                        conseil.setImg(base_path+object.getString(null));
                    }
                    Log.e("imaaaage","conseil.img="+conseil.getImg());
                    // Items are appended, not replaced, so each page adds below the earlier ones.
                    conseilsArray.add(conseil);
                }
                adapterConseils.notifyDataSetChanged();

            }else {
                // A reply with status false shows the server's own message and adds nothing.
                String message = responseJSONObject.getString("message");
                Snackbar.make(getView().findViewById(R.id.content),message,Snackbar.LENGTH_LONG).show();
            }
        }catch (Exception e){
            e.printStackTrace();
            Snackbar.make(getView().findViewById(R.id.content),getString(R.string.erreur_serveur),Snackbar.LENGTH_LONG).show();
        }finally {
            charger =false;
        }
    }
}
