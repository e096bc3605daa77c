/*
 * Fills the detail screen from a Question: title, the asker's first name, the expert's answer
 * rendered from HTML, the expert's name and the answer date. The date comes from getDate_update in
 * yyyy-MM-dd HH:mm:ss form and is shown as a day and a full month name in the default locale. The
 * header and the add-question button both use code_categorie; the button passes it on to
 * HkayetnaAddFragment.
 */
package com.lordeza.fragments.hkayetna;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lordeza.fragments.BaseFragment;
import com.lordeza.lilas.R;
import com.lordeza.model.Question;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Shows one answered question. init has to be called before the view is created, because
 * onViewCreated reads question and code_categorie. Both are kept in the saved state, so a fragment
 * the system recreates shows them again.
 */
public class HkayetnaDetailsFragment extends BaseFragment implements View.OnClickListener
{
    View myFragmentView;
    /**
     * Same 1 to 3 header mapping as HkayetnaAddFragment; 0 leaves the layout default.
     */
    int code_categorie = 0;
    Question question;
    TextView txtTitre,txtNomUser,txtReponse,txtNomExpert,txtDateReponse;

    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState)
    {
        myFragmentView = inflater.inflate(R.layout.fragment_hkayetna_details, container, false);
        myFragmentView.findViewById(R.id.btnRetour).setVisibility(View.VISIBLE);
        myFragmentView.findViewById(R.id.btnRetour).setOnClickListener(this);
        myFragmentView.findViewById(R.id.addQuestion).setOnClickListener(this);

        return myFragmentView;
    }
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        setHeader();

        txtTitre = (TextView)myFragmentView.findViewById(R.id.txtTitre);
        txtNomUser = (TextView)myFragmentView.findViewById(R.id.txtNomUser);
        txtReponse = (TextView)myFragmentView.findViewById(R.id.txtReponse);
        txtNomExpert = (TextView)myFragmentView.findViewById(R.id.txtNomExpert);
        txtDateReponse = (TextView)myFragmentView.findViewById(R.id.txtDateReponse);

        // Stays empty when the stored date does not parse, so the date line is then blank.
        String dateReponse = "";

        @SuppressLint("SimpleDateFormat")
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        @SuppressLint("SimpleDateFormat")
        SimpleDateFormat sdf_aff = new SimpleDateFormat("dd MMMM");
        try
        {
            Date date = sdf.parse(question.getDate_update());
            // Only the day and the month are kept; the year and the time are dropped by the
            // display pattern.
            dateReponse = sdf_aff.format(date);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }

        txtTitre.setText(question.getTitre());
        txtNomUser.setText(question.getPrenom_user());
        // Html.fromHtml turns the expert's markup into styled text instead of showing raw tags.
        txtReponse.setText(Html.fromHtml(question.getReponse_expert()));
        txtNomExpert.setText(question.getNom_expert());
        txtDateReponse.setText(dateReponse);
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


    public void init(Question question, int code_categorie) {
        this.question = question;
        this.code_categorie = code_categorie;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateView, so the restored values are in place before
        // onViewCreated reads them; on first creation the values from init are kept.
        if (savedInstanceState != null) {
            question = (Question) savedInstanceState.getSerializable("question");
            code_categorie = savedInstanceState.getInt("code_categorie");
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // putSerializable compiles only because Question is Serializable; the cast in onCreate
        // reads it back.
        outState.putSerializable("question", question);
        outState.putInt("code_categorie", code_categorie);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId())
        {
            case R.id.addQuestion:
                // Without a navigation host, the tap is ignored.
                if(mFragmentNavigation!=null)
                {
                    HkayetnaAddFragment fragment = new HkayetnaAddFragment();
                    // The new question goes to the same category as the answer being shown.
                    fragment.setCategorie(code_categorie);
                    mFragmentNavigation.pushFragment(fragment);
                }
                break;
        }
    }
}
