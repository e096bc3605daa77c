/*
 * Shows the legal information screen: it inflates its layout, sets the header label and wires the
 * back button.
 */
package com.lordeza.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.lordeza.lilas.R;

public class InformationFragment extends BaseFragment {

 View myFragmentView ;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState){
        myFragmentView = inflater.inflate(R.layout.fragment_information, container, false);

        TextView txtLibelleMenu = myFragmentView.findViewById(R.id.txtLibelleMenu) ;
        txtLibelleMenu.setText(getString(R.string.informations_legales));

        // Passing this as the listener requires BaseFragment to be a View.OnClickListener, so the
        // back click is handled by its onClick.
        myFragmentView.findViewById(R.id.btnRetour).setOnClickListener(this);

        return myFragmentView;
    }

}
