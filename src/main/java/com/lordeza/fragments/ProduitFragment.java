/*
 * Loads the product list from the server and shows one pager page per product, with a custom tab
 * strip above it. onCreateView wires the views and starts the request. The reply, or the cached
 * copy when the request fails, goes to setView, which builds the adapter, gives each tab its
 * custom view, styles the selected tab and, if init supplied a product code, jumps to that
 * product. A successful reply is cached under "produit" for later offline use. myFragmentView is
 * cleared when the view is destroyed, and the snackbar and progress-bar code in setView checks it
 * first.
 */
package com.lordeza.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.lordeza.adapters.TabProduitAdapter;
import com.lordeza.lilas.R;
import com.lordeza.objet.AppController;
import com.lordeza.objet.CacheHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProduitFragment extends BaseFragment {

    /**
     * Non-null only while the view exists, so the late replies handled in setView can test it
     * before touching views.
     */
    View myFragmentView;
    private ViewPager pager;
    TabLayout topTabLayout;
    ProgressBar progressBar;
    String[] urlImages;
    String basePath;
    /**
     * Product code whose page should open first; set through init.
     */
    String codeProduit;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             Bundle savedInstanceState) {

        myFragmentView = inflater.inflate(R.layout.fragment_produits, container, false);

        TextView txtMenu = (TextView)myFragmentView.findViewById(R.id.txtLibelleMenu);
        txtMenu.setText(getString(R.string.produits));

        progressBar = (ProgressBar) myFragmentView.findViewById(R.id.progressBar);
        pager = (ViewPager) myFragmentView.findViewById(R.id.viewPager);
        topTabLayout = (TabLayout) myFragmentView.findViewById(R.id.top_tab_layout);

        // Volley delivers the reply on the main thread after this method returns, so the rest of
        // the setup finishes first.
        loadInformation();


        myFragmentView.findViewById(R.id.btnRetour).setVisibility(View.VISIBLE);
        myFragmentView.findViewById(R.id.btnRetour).setOnClickListener(this);

        setScreenNameAnalitycs("Produits");

        return myFragmentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A reply that comes after this finds no view and touches nothing.
        myFragmentView = null;
    }

    /**
     * Needs every tab to hold a custom view with a tab_icon child, which setView installs before
     * its first call. The tab at position gets the selected background and full opacity, and every
     * other tab becomes transparent at half opacity.
     */
    private void updateTabSelection(int position){

        Log.e("position", position+"");
        for(int i=0; i<topTabLayout.getTabCount(); i++){

            TabLayout.Tab tab = topTabLayout.getTabAt(i);
            Log.e("ici","okkkk");
            if(position != i){

                tab.getCustomView().setSelected(false);
                tab.getCustomView().setAlpha(0.5f);
                tab.getCustomView().findViewById(R.id.tab_icon).setBackgroundColor(getResources().getColor(android.R.color.transparent));

            }
            else{

                tab.getCustomView().findViewById(R.id.tab_icon).setBackgroundResource(R.mipmap.ic_bkg_prod_selected);
                tab.getCustomView().setSelected(true);
                tab.getCustomView().setAlpha(1f);
            }
        }


    }

    /**
     * Takes effect only if called before setView handles the reply; a later call does not move the
     * pager.
     */
    public void init(String codeProduit) {
     this.codeProduit = codeProduit;
    }


    void loadInformation(){

        progressBar.setVisibility(View.VISIBLE);
        // The endpoint is built from two string resources followed by "produit".
        String url = getString(R.string.url) + getString(R.string.api_mobile) +"produit";

        final CacheHelper cacheHelper = new CacheHelper();
        // On success the reply is rendered and then cached even if rendering failed; on error the
        // last cached body is rendered instead.
        StringRequest jsonObjReq = new StringRequest(Request.Method.GET,url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        setView(response);
                        cacheHelper.printInCache("produit", response);
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();

                        String cache = cacheHelper.getCache("produit");

                        // Cached text goes through the same parsing, so missing or unreadable
                        // cache data ends in setView's catch block and its error snackbar.
                        setView(cache);
                    }
                });

        AppController.getInstance().addToRequestQueue(jsonObjReq);

    }

    /**
     * Expects an object with a boolean "status"; when true, it reads "results" and "base_path",
     * and when false it shows "message".
     */
    void setView(String response){

        try {

            JSONObject jsonObject = new JSONObject(response);
            boolean status = jsonObject.getBoolean("status");

            if(status) {
                JSONArray jsonArray = jsonObject.getJSONArray("results");

                if(jsonArray.length() > 0){

                    // base_path is read only when there is at least one product to show.
                    basePath = jsonObject.getString("base_path");
                    TabProduitAdapter adapter = new TabProduitAdapter(getChildFragmentManager(),
                                                                      getActivity().getApplicationContext(), jsonArray, basePath);
                    pager.setAdapter(adapter);

                    topTabLayout.setupWithViewPager(pager);
                    // The default tabs from setupWithViewPager are replaced with the adapter's
                    // views, which updateTabSelection styles.
                    for (int i = 0; i < topTabLayout.getTabCount(); i++) {

                        TabLayout.Tab tab = topTabLayout.getTabAt(i);
                        tab.setCustomView(adapter.getTabView(i));

                    }
                    // Reselecting a tab reapplies the same styling as selecting it.
                    topTabLayout
                            .addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                                @Override
                                public void onTabSelected(TabLayout.Tab tab) {
                                    updateTabSelection(tab.getPosition());
                                }

                                @Override
                                public void onTabUnselected(TabLayout.Tab tab) {
                                    Log.e("onTabUnselected", "ok");
                                }

                                @Override
                                public void onTabReselected(TabLayout.Tab tab) {
                                    updateTabSelection(tab.getPosition());
                                }
                            });

                    // The first tab is styled explicitly because the listener fires only on later
                    // changes.
                    updateTabSelection(0);
                    pager.setCurrentItem(0);

                    if(codeProduit != null && codeProduit.length() > 0){

                        int position = 0;
                        // Takes the first match: with codes A, B, C and codeProduit "B", position
                        // is 1; with no match, it stays 0.
                        for(int i=0; i<jsonArray.length(); i++){
                            if(codeProduit.equals(jsonArray.getJSONObject(i).getString("code_produit"))){
                                position = i;
                                break;
                            }
                        }
                        pager.setCurrentItem(position);
                    }

                }
                else{

                    // The snackbar needs the live view as its anchor, so it is skipped once the
                    // view is gone.
                    if(myFragmentView != null){
                        Snackbar.make(myFragmentView.findViewById(R.id.content), "pas de produit a afficher", Snackbar.LENGTH_LONG).show();
                    }
                }
            }
            else{

                if(myFragmentView != null){
                    String message = jsonObject.getString("message");
                    Snackbar.make(myFragmentView.findViewById(R.id.content), message, Snackbar.LENGTH_LONG).show();
                }
            }

        }catch (Exception e){
            e.printStackTrace();

            if(myFragmentView != null){
                Snackbar.make(myFragmentView.findViewById(R.id.content), getString(R.string.erreur_serveur), Snackbar.LENGTH_LONG).show();
            }
        }

        // The progress bar is hidden only while the view exists, on every outcome, including
        // errors.
        if(myFragmentView != null){

            progressBar.setVisibility(View.GONE);
        }
    }


}
