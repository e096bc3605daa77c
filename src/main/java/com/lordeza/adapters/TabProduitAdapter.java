package com.lordeza.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.lordeza.fragments.ProduitDetailsFragment;
import com.lordeza.lilas.R;

import org.json.JSONArray;

/**
 * One page and one tab per product. The pages live in the FragmentManager it is given
 * (ProduitFragment's child manager), so they go with ProduitFragment, and the pager's saved state
 * gives the same pages back to a rebuilt ProduitFragment view.
 */
public class TabProduitAdapter extends FragmentStatePagerAdapter {

    Context context;
    JSONArray products;
    String basePath;

    public TabProduitAdapter(FragmentManager fm, Context context, JSONArray products, String basePath) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.context = context;
        this.products = products;
        this.basePath = basePath;
    }

    @Override
    public Fragment getItem(int position) {
        return ProduitDetailsFragment.newInstance(position, products, basePath);
    }

    @Override
    public int getCount() {
        return products.length();
    }

    /**
     * The tab's custom view: the product's name over tab_icon, which ProduitFragment gives the
     * selected background.
     */
    public View getTabView(int position) {
        View view = LayoutInflater.from(context).inflate(R.layout.tab_item_produit, null);
        TextView txtProduit = view.findViewById(R.id.txtProduit);
        txtProduit.setText(products.optJSONObject(position).optString("descriptif"));
        return view;
    }
}
