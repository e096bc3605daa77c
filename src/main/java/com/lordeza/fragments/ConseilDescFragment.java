/*
 * Shows a tip's title, description, HTML content and remote image. A YouTube icon opens the tip's
 * video in the YouTube app, or in the browser when the app is missing. onCreate restores the tip,
 * onCreateView inflates the layout and logs the screen view, and onViewCreated binds every view to
 * the tip. The back button uses BaseFragment.onClick to pop the fragment.
 */
package com.lordeza.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.lordeza.lilas.R;
import com.lordeza.model.Conseil;
import com.lordeza.objet.AppController;

/**
 * Shows one Conseil. init() must be called before the view is created, because onViewCreated reads
 * conseil without a null check. The tip is kept in the saved state, so a fragment the system
 * recreates shows it again.
 */
public class ConseilDescFragment extends BaseFragment {

    /**
     * Set by init, or restored in onCreate; putSerializable requires Conseil to be Serializable.
     */
    Conseil conseil;

    TextView descConseil, titreConseil, title, contenuConseil ;
    ImageView img, iv_retoure,iconYouTube;

    ImageLoader imageLoader;


    @Override
    public void onViewCreated( View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        descConseil = (TextView) view.findViewById(R.id.txtDesc);
        titreConseil = (TextView) view.findViewById(R.id.txtTitre);
        title = (TextView) view.findViewById(R.id.txtLibelleMenu);
        iv_retoure = (ImageView) view.findViewById(R.id.btnRetour);
         contenuConseil = (TextView)view.findViewById(R.id.tv_content);
        iconYouTube = (ImageView)view.findViewById(R.id.iconYouTube);

         // Assumes getUrlYoutube is not null; an empty string means no video, and in that case the
         // icon keeps the visibility set in the layout.
         if(!conseil.getUrlYoutube().equalsIgnoreCase(""))
             iconYouTube.setVisibility(View.VISIBLE);

        iconYouTube.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(!conseil.getUrlYoutube().equalsIgnoreCase(""))
                    watchYoutubeVideo(getContext(),conseil.getUrlYoutube());
            }
        });



        img = (ImageView)view.findViewById(R.id.iv_conseil);

        titreConseil.setText(conseil.getTitle());
        descConseil.setText(conseil.getDescription());
        // From API 24 (N) on, the two-argument fromHtml is used with compact mode; older devices
        // only have the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            contenuConseil.setText(Html.fromHtml(conseil.getContenu() , Html.FROM_HTML_MODE_COMPACT));
        } else {
            contenuConseil.setText(Html.fromHtml(conseil.getContenu()));
        }

        imageLoader = AppController.getInstance().getImageLoader();

        // Volley's ImageLoader may first call onResponse right away with a null bitmap while the
        // download runs, then again with the image, so the null check skips that first call.
        // Errors are ignored and the layout's own image stays.
        if(conseil.getImg() != null) {
            imageLoader.get(conseil.getImg(), new ImageLoader.ImageListener() {
                @Override
                public void onResponse( ImageLoader.ImageContainer response, boolean isImmediate) {
                    if (response.getBitmap() != null)
                        img.setImageBitmap(response.getBitmap());
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });

        }
            title.setText( getString(R.string.astuce) );

        // iv_retoure is the btnRetour view, so the setOnClickListener(this) below replaces this
        // empty listener and clicks reach BaseFragment.onClick.
        iv_retoure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        view.findViewById(R.id.btnRetour).setVisibility(View.VISIBLE);
        view.findViewById(R.id.btnRetour).setOnClickListener(this);



    }

    /**
     * Takes everything after the first '=' as the video id: a url ending in "watch?v=abc123" gives
     * "vnd.youtube:abc123". A url with no '=' gives index 0 and passes the whole url, and trailing
     * parameters stay, so "v=abc&t=10" gives "abc&t=10". If the web intent also finds no activity,
     * that exception is not caught.
     */
    public void watchYoutubeVideo(Context context, String url){

            // Ouvre l'application YouTube avec l'identifiant de la vidéo, sinon le navigateur
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:"+url.substring(url.indexOf('=') + 1)));
            Intent webIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(url));
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                ex.printStackTrace();
                context.startActivity(webIntent);
            }


    }


    public void init(Conseil conseil)
    {
        this.conseil = conseil;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated fragment never gets init called, so conseil is only set through this
        // restore.
        if (savedInstanceState != null)
            conseil = (Conseil) savedInstanceState.getSerializable("conseil");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("conseil", conseil);
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Logs a screen view each time the view is created, including after recreation.
        setScreenNameAnalitycs("Details astuces");
        return inflater.inflate(R.layout.fragment_conseil_desc, container, false);
    }
}
