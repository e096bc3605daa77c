/*
 * Shows a paged list of forum questions for one category, fetched from the mobile API, and opens a
 * detail or add screen from it. The caller sets the category with setCategorie before the view
 * exists. onViewCreated then builds the header and the adapter, and on the first page it calls
 * onRefresh. Both onRefresh and the scroll listener go through getQuestions. That method fetches
 * one page, falls back to the cached copy on error, and hands the text to generateListView, which
 * appends the questions to questionsArray, the list the adapter shows. The charger flag keeps the
 * scroll listener from starting another page load while one is still running.
 */
package com.lordeza.fragments.hkayetna;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.snackbar.Snackbar;
import com.lordeza.adapters.QuestionsAdapter;
import com.lordeza.fragments.BaseFragment;
import com.lordeza.lilas.R;
import com.lordeza.model.Question;
import com.lordeza.objet.AppController;
import com.lordeza.objet.CacheHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class HkayetnaListFragment extends BaseFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener {

    View myFragmentView;
    QuestionsAdapter questionsAdapter;
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Backing list shared with the adapter. It lives on the fragment, so it survives view
     * recreation, and only onRefresh empties it.
     */
    ArrayList<Question> questionsArray = new ArrayList<>();
    ListView listView;
    /**
     * Stays 0 until setCategorie is called. Only 1, 2 and 3 get a header in setHeader, and the
     * value is also put into the request URL and passed to the pushed fragments.
     */
    int code_categorie = 0;
    /**
     * Page last requested, starting at 1. nb_page is the total from the last parsed reply and is 0
     * before any reply, so no next page is asked for until the first reply arrives.
     */
    int pagination = 1;
    int nb_page;
    /**
     * Set to true at the start of getQuestions and back to false when generateListView ends,
     * whether it succeeds or fails.
     */
    boolean charger = false;

    /**
     * Must be called before the view is created, because setHeader and the first request read the
     * value at that point.
     */
    public void setCategorie(int code_categorie) {
        this.code_categorie = code_categorie;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        myFragmentView = inflater.inflate(R.layout.fragment_hkayetna_list, container,false);
        myFragmentView.findViewById(R.id.btnRetour).setVisibility(View.VISIBLE);
        myFragmentView.findViewById(R.id.btnRetour).setOnClickListener(this);
        myFragmentView.findViewById(R.id.addQuestion).setOnClickListener(this);

        return myFragmentView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHeader();
        listView=myFragmentView.findViewById(R.id.list);
        swipeRefreshLayout=myFragmentView.findViewById(R.id.swip);
        swipeRefreshLayout.setOnRefreshListener(this);

        // The adapter wraps questionsArray itself, so later adds and clears appear once
        // notifyDataSetChanged is called.
        questionsAdapter = new QuestionsAdapter(getActivity().getApplicationContext(),questionsArray);
        listView.setAdapter(questionsAdapter);

        // Fetches only while still on page 1. If the fragment had already paged further, the new
        // view reuses the questions kept in questionsArray without a new request.
        if(pagination==1)onRefresh();

        //liste des questions
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mFragmentNavigation != null) {
                    HkayetnaDetailsFragment fragment =new HkayetnaDetailsFragment();
                    // position indexes questionsArray directly, since the adapter is built over
                    // that list with no header rows.
                    fragment.init(questionsArray.get(position), code_categorie);
                    mFragmentNavigation.pushFragment(fragment);
                }
            }
        });

        listView.setOnScrollListener(this);
    }

    private void setHeader() {
        // Any other value, such as the default 0, leaves the layout's own header image, color and
        // title.
        switch (code_categorie) {
            case 1:
                ((ImageView)myFragmentView.findViewById(R.id.imgHeader)).setImageResource(R.mipmap.img_gyneco2);
                myFragmentView.findViewById(R.id.filtreColor).setBackgroundResource(R.color.rose2);
                ((TextView)myFragmentView.findViewById(R.id.txtLibelle)).setText(getString(R.string.gyn_cologie));
                break;

            case 2:
                ((ImageView)myFragmentView.findViewById(R.id.imgHeader)).setImageResource(R.mipmap.img_psy2);
                myFragmentView.findViewById(R.id.filtreColor).setBackgroundResource(R.color.vert);
                ((TextView)myFragmentView.findViewById(R.id.txtLibelle)).setText(getString(R.string.psychologie_net_coash_de_vie));
                break;

            case 3:
                ((ImageView)myFragmentView.findViewById(R.id.imgHeader)).setImageResource(R.mipmap.img_nutrition2);
                myFragmentView.findViewById(R.id.filtreColor).setBackgroundResource(R.color.violet1);
                ((TextView)myFragmentView.findViewById(R.id.txtLibelle)).setText(getString(R.string.nutritionniste));
                break;
        }
    }

    @Override
    public void onRefresh() {
        pagination=1;
        // Clearing and notifying first empties the list on screen at once; generateListView then
        // appends the new page 1.
        questionsArray.clear();
        questionsAdapter.notifyDataSetChanged();
        getQuestions();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if(scrollState== SCROLL_STATE_IDLE)
            if(view.getLastVisiblePosition()+1>=view.getCount()){
                if(!charger){
                    if (pagination < nb_page) {Log.e("ok", "okkk");
                        charger = true;
                        pagination++;
                        getQuestions();
                    }
                }
            }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    private void getQuestions() {
        // Also set here, so a refresh started by swipe blocks scroll loads until its reply is
        // handled.
        charger=true;
        swipeRefreshLayout.setRefreshing(true);
        // For category 2, page 3 this gives "forum/code_categorie/2/pagination/3", appended to the
        // two URL string resources.
        final String action="forum/code_categorie/"+code_categorie+"/pagination/"+pagination;
        Log.e("action","action="+getString(R.string.url)+getString(R.string.api_mobile)+ action);

        final CacheHelper cacheHelper=new CacheHelper();
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                getString(R.string.url)+getString(R.string.api_mobile)+ action,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The raw reply is stored under the same action key the error path reads,
                        // so each category and page keeps its own cached copy.
                        cacheHelper.printInCache(action, response);
                        generateListView(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("onerreur", "err="+error);
                        error.printStackTrace();
                        // If the cached text does not parse, generateListView shows the server
                        // error message. With none, a next page is asked again on the next scroll
                        // instead of skipped.
                        String cache=cacheHelper.getCache(action);
                        if (cache == null && pagination > 1) pagination--;
                        generateListView(cache);
                    }
                });
        // Adding request to request queue
        AppController.getInstance().getRequestQueue().add(stringRequest);
    }

    private void generateListView(String response)  {
        // Stops the spinner first, so it ends even when the view is gone or parsing fails.
        swipeRefreshLayout.setRefreshing(false);
        try{
            // A reply that comes once the view is gone is dropped; a new view loads page 1 again.
            if (getView() == null) return;
            JSONObject jsonObject=new JSONObject(response);
            // Expected shape: a status boolean, a results array of question objects, and nbpage
            // for the page total. A false status shows the server's message instead.
            if(jsonObject.getBoolean("status")){
                Log.e("aa", response);
                JSONArray jsonArray =jsonObject.getJSONArray("results");
                // Overwritten with every page, so the scroll check always uses the latest total.
                nb_page =jsonObject.getInt("nbpage");
                JSONObject item;
                // Each item is appended, so successive pages build up the list. Any missing key
                // throws and goes to the catch below.
                for(int i=0;i<jsonArray.length();i++){
                    item=jsonArray.getJSONObject(i);
                    Question question=new Question();
                    question.setCode_forum(item.getString("code_forum"));
                    question.setCode_menu(item.getString("code_menu"));
                    question.setCode_forum_categorie(item.getString("code_forum_categorie"));
                    question.setCode_utilisateur(item.getString("code_utilisateur"));
                    question.setActif(item.getString("actif"));
                    question.setDate_publication(item.getString("date_publication"));
                    question.setDate_update(item.getString("date_update"));
                    question.setOrdre(item.getString("ordre"));
                    question.setCode_forum_lang(item.getString("code_forum_lang"));
                    question.setCode_langue(item.getString("code_langue"));
                    question.setTitre(item.getString("titre"));
                    question.setNom_expert(item.getString("nom_expert"));
                    question.setReponse_expert(item.getString("reponse_expert"));
                    question.setNom_user(item.getString("nom_user"));
                    question.setPrenom_user(item.getString("prenom_user"));
                    questionsArray.add(question);
                }
                questionsAdapter.notifyDataSetChanged();
            }else {
                Snackbar.make(myFragmentView.findViewById(com.facebook.R.id.content), jsonObject.getString("message"), Snackbar.LENGTH_LONG).show();
            }

        } catch (Exception e) {
            e.printStackTrace();
            Snackbar.make(myFragmentView.findViewById(com.facebook.R.id.content),
                    getString(R.string.erreur_serveur), Snackbar.LENGTH_LONG).show();
        } finally {
            // Cleared in finally, so the early return and every exception also let the scroll
            // listener load again.
            charger=false;
        }
    }
    @Override
    public void onClick(View v) {
        // BaseFragment handles the click first; only addQuestion is handled here.
        super.onClick(v);
        switch (v.getId()){
            case R.id.addQuestion:
                if (mFragmentNavigation != null) {
                    HkayetnaAddFragment fragment =new HkayetnaAddFragment();
                    // The add screen gets the same category as this list.
                    fragment.setCategorie(code_categorie);
                    mFragmentNavigation.pushFragment(fragment);
                }
                break;
        }
    }
}
