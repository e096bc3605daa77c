/*
 * Shows the question section's menu: three category buttons, each opening a HkayetnaListFragment
 * for its category. btnGyneco, btnPsyco and btnNutrion pass codes 1, 2 and 3, the same codes the
 * detail and add screens map to their headers. The back button is hidden here, and the menu title
 * is set from a string resource.
 */
package com.lordeza.fragments.hkayetna;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.lordeza.fragments.BaseFragment;
import com.lordeza.lilas.R;

public class HkayetnaFragment extends BaseFragment implements View.OnClickListener
{
    View myFragmentView;
    /**
     * No-argument factory; nothing has to be set before the fragment is shown.
     */
    public static HkayetnaFragment newInstance() {
        return new HkayetnaFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState)
    {
        myFragmentView = inflater.inflate(R.layout.fragment_hkayetna, container, false);

        ((TextView)myFragmentView.findViewById(R.id.txtLibelleMenu)).setText(getString(R.string.hkayetna));

        myFragmentView.findViewById(R.id.btnRetour).setVisibility(View.GONE);
        myFragmentView.findViewById(R.id.btnGyneco).setOnClickListener(this);
        myFragmentView.findViewById(R.id.btnPsyco).setOnClickListener(this);
        myFragmentView.findViewById(R.id.btnNutrion).setOnClickListener(this);

        return myFragmentView;
    }

    @Override
    public void onClick(View v) {
        // super.onClick runs first for every tap, before the category switch.
        super.onClick(v);
        switch (v.getId())
        {
            case R.id.btnGyneco:
                // Each case does nothing without a navigation host; otherwise it sets the category
                // on a new list fragment before pushing it.
                if(mFragmentNavigation!=null)
                {
                    HkayetnaListFragment fragment = new HkayetnaListFragment();
                    fragment.setCategorie(1);
                    mFragmentNavigation.pushFragment(fragment);
                }
                break;
            case R.id.btnPsyco:
                if(mFragmentNavigation!=null)
                {
                    HkayetnaListFragment fragment = new HkayetnaListFragment();
                    fragment.setCategorie(2);
                    mFragmentNavigation.pushFragment(fragment);
                }
                break;
            case R.id.btnNutrion:
                if(mFragmentNavigation!=null)
                {
                    HkayetnaListFragment fragment = new HkayetnaListFragment();
                    fragment.setCategorie(3);
                    mFragmentNavigation.pushFragment(fragment);
                }
                break;
        }
    }
}
