/*
 * Shows one product out of a JSON array of products: a title, HTML description and content, a main
 * picture, and a row of icons that switch the picture. newInstance stores the page index, the base
 * URL and the whole array as a string in the fragment arguments, and onCreate reads them back.
 * onCreateView then parses the array again, takes the element at that index, and fills the layout.
 * Pictures and icons are fetched asynchronously through the shared ImageLoader, and each callback
 * sets its bitmap on the view it captured.
 */
package com.lordeza.fragments;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.lordeza.lilas.R;
import com.lordeza.objet.AppController;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProduitDetailsFragment extends Fragment {


    private int mPage;
    public static final String ARG_PAGE = "ARG_PAGE";

    String data;
    String basePath;
    ImageLoader imageLoader;

    /**
     * The array is stored with toString so it fits in a Bundle; page is an index into that array,
     * and data must be non-null.
     */
    public static ProduitDetailsFragment newInstance(int page,JSONArray data,String basePath) {
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, page);
        args.putString("basePath", basePath);
        args.putString("data", data.toString());
        ProduitDetailsFragment fragment = new ProduitDetailsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments exist only when the fragment was built through newInstance.
        mPage = getArguments().getInt(ARG_PAGE);
        basePath =  getArguments().getString("basePath");
        data =  getArguments().getString("data");
        imageLoader = AppController.getInstance().getImageLoader();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_produit_details, container, false);

        try{

            // The whole array is parsed on every view creation; an index past its end throws and
            // is caught below, leaving the layout unfilled.
            JSONObject jsonObject = new JSONArray(data).getJSONObject(mPage);
            TextView txtTitreProduit = (TextView) view.findViewById(R.id.txtTitreProduit);
            TextView txtDescProduit = (TextView) view.findViewById(R.id.txtDescProduit);
            TextView txtContenuProduit = (TextView) view.findViewById(R.id.txtContenuProduit);
            final ImageView imgProduit = view.findViewById(R.id.imgProduit);
            LinearLayout imgIconProduit = (LinearLayout)view.findViewById(R.id.imgIconProduit);

            // "descriptif" fills the title as plain text, while "titre" and "contenu" are rendered
            // as HTML.
            txtTitreProduit.setText(jsonObject.getString("descriptif"));
            txtDescProduit.setText(Html.fromHtml(jsonObject.getString("titre")));
            txtContenuProduit.setText(Html.fromHtml(jsonObject.getString("contenu")));

            String images = jsonObject.getString("images");
            String icons = jsonObject.getString("icons");
            // Both fields hold comma-separated file names; splitting an empty string yields one
            // empty element, hence the extra test on urlImages[0].
            String[] urlImages = images.split(",");
            String[] urlIcons = icons.split(",");
            if(urlImages.length > 0 && !urlImages[0].equals("")){

                // The first image is the default picture; a null bitmap or an error leaves the
                // layout's picture as it was.
                imageLoader.get(basePath+"images/"+urlImages[0], new ImageLoader.ImageListener() {
                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean arg1) {
                        if (response.getBitmap() != null) {
                            imgProduit.setImageBitmap(response.getBitmap());

                        }
                    }
                    @Override
                    public void onErrorResponse(VolleyError error) {}
                });
            }


            if(urlIcons.length > 0 ){

                // The array is sized by the icon count but the loop stops at the shorter list:
                // with 2 images and 3 icons, slots 0 and 1 are filled and slot 2 stays null.
                final ImageView[] tabImgIcon = new ImageView[urlIcons.length];
                for(int j=0; j<urlIcons.length && j<urlImages.length; j++){
                    View vue = inflater.inflate(R.layout.item_icon_produit, null);
                    final ImageView imgIcon = vue.findViewById(R.id.iconProduit);

                    // Only the first icon starts highlighted in rose2, matching the first image
                    // shown above.
                    int color = ContextCompat.getColor(getContext(), R.color.gris);
                    if(j == 0) color = ContextCompat.getColor(getContext(), R.color.rose2);
                    imgIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);

                    tabImgIcon[j] = imgIcon;
                    // Final copies let the click listener capture the image list and this icon's
                    // index.
                    final String[] finalUrlImages = urlImages;
                    final int finalJ = j;

                    Log.e("icons", basePath+"icons/"+urlIcons[j]);
                    imageLoader.get(basePath+"icons/"+urlIcons[j], new ImageLoader.ImageListener() {
                        @Override
                        public void onResponse(ImageLoader.ImageContainer response, boolean arg1) {
                            if (response.getBitmap() != null) {
                                imgIcon.setImageBitmap(response.getBitmap());
                            }
                        }
                        @Override
                        public void onErrorResponse(VolleyError error) {}
                    });


                    imgIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {


                            // A click greys every created icon and highlights the clicked one,
                            // then loads the image with the same index.
                            for (int i=0; i<tabImgIcon.length; i++) {
                                // icons without a matching image were never created
                                if (tabImgIcon[i] == null) continue;

                                int color = ContextCompat.getColor(getContext(), R.color.gris);
                                if(tabImgIcon[i] == imgIcon) color = ContextCompat.getColor(getContext(), R.color.rose2);
                                tabImgIcon[i].setColorFilter(color, PorterDuff.Mode.SRC_IN);
                            }

                            // finalJ is always below urlImages.length because the loop also stops
                            // at the image count.
                            imageLoader.get(basePath+"images/"+finalUrlImages[finalJ], new ImageLoader.ImageListener() {
                                @Override
                                public void onResponse(ImageLoader.ImageContainer response, boolean arg1) {
                                    if (response.getBitmap() != null) {
                                        imgProduit.setImageBitmap(response.getBitmap());

                                    }
                                }
                                @Override
                                public void onErrorResponse(VolleyError error) {}
                            });
                        }
                    });
                    // Icons are appended in order, so their visual order matches the image
                    // indices.
                    imgIconProduit.addView(vue);
                }
            }

        }catch(Exception e){
            // A parse failure returns whatever part of the view was filled before it.
            e.printStackTrace();
        }
        return view;
    }
}
