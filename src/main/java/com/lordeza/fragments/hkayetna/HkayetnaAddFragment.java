/*
 * Lets the user post a question to one of three categories. The caller sets the category with
 * setCategorie; onViewCreated uses it to pick the header image, tint and label, and onClick sends
 * it along with the user's code and the typed text. sendQuestion posts those fields to the
 * addForum endpoint through the shared Volley queue, hiding the save button while the request is
 * pending and restoring it on either outcome. A reply with status true opens a dialog whose
 * dismissal pops this fragment; any other reply shows its message in a Snackbar.
 */
package com.lordeza.fragments.hkayetna;

import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.snackbar.Snackbar;
import com.lordeza.fragments.BaseFragment;
import com.lordeza.lilas.HomeActivity;
import com.lordeza.lilas.R;
import com.lordeza.objet.AppController;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class HkayetnaAddFragment extends BaseFragment implements View.OnClickListener
{
    View myFragmentView;
    EditText editQuestion;
    Button btnEnregistrer;
    ProgressBar progressBar;

    /**
     * Category code 1 to 3; the default 0, and any other value, leave the layout's own header.
     */
    int code_categorie = 0;

    /**
     * Must be called before the view is created, since setHeader reads the value in onViewCreated;
     * it is not kept in saved state.
     */
    public void setCategorie(int categorie)
    {
        this.code_categorie = categorie;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState)
    {
        myFragmentView = inflater.inflate(R.layout.fragment_hkayetna_add, container, false);
        myFragmentView.findViewById(R.id.btnRetour).setVisibility(View.VISIBLE);
        myFragmentView.findViewById(R.id.btnRetour).setOnClickListener(this);
        return myFragmentView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // setHeader uses only myFragmentView, set in onCreateView, so it can run before the
        // lookups below.
        setHeader();

        progressBar = (ProgressBar)myFragmentView.findViewById(R.id.progressBar);
        btnEnregistrer = (Button)myFragmentView.findViewById(R.id.btnEnregistrer);
        editQuestion = (EditText)myFragmentView.findViewById(R.id.editQuestion);

        btnEnregistrer.setOnClickListener(this);
    }
    private void setHeader()
    {
        switch (code_categorie)
        {
            case 0:
                break;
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
    public void onClick(View v) {
        // super.onClick runs for every tap, including btnRetour, which this switch does not
        // handle.
        super.onClick(v);
        switch (v.getId())
        {
            case R.id.btnEnregistrer:

                String question = editQuestion.getText().toString();
                // Only an empty string is rejected; a question made only of spaces is still sent.
                if(question.length()>0)
                {
                    Map<String, String> params = new HashMap<String, String>();
                    // Form fields are strings, so the int is concatenated into one, e.g. 2 becomes
                    // "2".
                    params.put("code_categorie", ""+code_categorie);
                    params.put("code_utilisateur", user.getCodeClient());
                    params.put("titre", question);

                    Log.e("params", params.toString());
                    sendQuestion(params);
                }
                else
                {
                    Snackbar.make(myFragmentView.findViewById(com.facebook.R.id.content), getString(R.string.msg_saisir_question), Snackbar.LENGTH_LONG).show();
                }


                break;
        }
    }

    void sendQuestion(final Map<String, String> params)
    {
        progressBar.setVisibility(View.VISIBLE);
        // Hiding the button blocks a second submit while this request is pending; both callbacks
        // show it again.
        btnEnregistrer.setVisibility(View.GONE);

        // The URL is two string resources followed by the endpoint name.
        String url = getString(R.string.url) + getResources().getString(R.string.api_mobile)+"addForum";

        StringRequest objectRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                Log.e("onResponse","response="+response);
                // If the user left before the reply, there is no screen left to tell.
                if (getView() == null) return;

                try
                {
                    JSONObject jsonResponse = new JSONObject(response);
                    // getBoolean and getString throw on a missing key or wrong type; that, and
                    // unparsable JSON, fall into the catch below with a generic server error.
                    if(jsonResponse.getBoolean("status"))
                    {
                        showSuccessDialog(jsonResponse.getString("message"));
                    }
                    else
                    {
                        Snackbar.make(myFragmentView.findViewById(com.facebook.R.id.content), jsonResponse.getString("message"), Snackbar.LENGTH_LONG).show();
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    Snackbar.make(myFragmentView.findViewById(com.facebook.R.id.content), getString(R.string.erreur_serveur), Snackbar.LENGTH_LONG).show();
                }
                // Reached after success, refusal and parse failure alike, so the button comes back
                // in every case that passes the view check.
                progressBar.setVisibility(View.GONE);
                btnEnregistrer.setVisibility(View.VISIBLE);
            }
        },new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                error.printStackTrace();
                // The trace is printed before the view check, so errors are logged even after the
                // user has left.
                if (getView() == null) return;
                progressBar.setVisibility(View.GONE);
                btnEnregistrer.setVisibility(View.VISIBLE);
                Snackbar.make(myFragmentView.findViewById(com.facebook.R.id.content), getString(R.string.erreur_serveur), Snackbar.LENGTH_LONG).show();
            }
        })
        {
            @Override
            protected Map<String, String> getParams()
            {
                // Volley sends this map as the URL-encoded POST body.
                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(objectRequest);
    }

    private void showSuccessDialog(String Message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(Message);
        builder.setCancelable(true);
        // cancel rather than dismiss, so the OK button also fires the cancel listener below.
        builder.setPositiveButton("Ok", (dialog, id) -> dialog.cancel());

        builder.setOnCancelListener(dialog -> {
            // Both the OK button and the back key end here and pop this screen through
            // HomeActivity's static navigation controller.
            HomeActivity.mNavController.popFragment();
        });

        AlertDialog alert11 = builder.create();
        alert11.show();
    }
}
