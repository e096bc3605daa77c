/*
 * Lets the user turn the PIN lock on or off and change the PIN, all through VerouillerActivity,
 * which gets the requested action in the typeLocker extra. onResume redraws the switch, with its
 * listener detached, from whether user holds a PIN, so coming back from the activity shows the
 * stored state. A toggle asks for entry or removal of the PIN after a short delay, while the
 * change link opens the activity at once.
 */
package com.lordeza.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.lordeza.lilas.R;
import com.lordeza.lilas.VerouillerActivity;

public class SecuriteFragment extends BaseFragment implements Switch.OnCheckedChangeListener {

    View myFragmentView;
    boolean operationCanceled = false;

    Switch switchAccesSecurite;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        myFragmentView = inflater.inflate(R.layout.fragment_securite,container,false);

        TextView titre = myFragmentView.findViewById(R.id.txtLibelleMenu);
        titre.setText(R.string.header_verouillage_fragment);

        switchAccesSecurite = (Switch) myFragmentView.findViewById(R.id.switchActiveVer);

        myFragmentView.findViewById(R.id.txtChangeCode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                modifierCodePin();
            }
        });

        myFragmentView.findViewById(R.id.btnRetour).setVisibility(View.VISIBLE);
        // Passing this compiles only because BaseFragment is a View.OnClickListener; this class
        // declares no onClick, so the inherited one handles the tap.
        myFragmentView.findViewById(R.id.btnRetour).setOnClickListener(this);

        return myFragmentView;
    }

    private void modifierCodePin() {
        Bundle bundle = new Bundle();
        bundle.putString("typeLocker","modifier_code");
        Intent intent = new Intent(getContext(),VerouillerActivity.class).putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public void onResume() {
        // The listener is off while the switch is set, so restoring the state does not launch
        // VerouillerActivity again.
        switchAccesSecurite.setOnCheckedChangeListener(null);
        // On when the stored PIN is not empty, and the change link is shown only in that case.
        switchAccesSecurite.setChecked(!user.getCodePin().equals(""));
        if(!user.getCodePin().equals(""))
            myFragmentView.findViewById(R.id.txtChangeCode).setVisibility(View.VISIBLE);
        else
            myFragmentView.findViewById(R.id.txtChangeCode).setVisibility(View.GONE);

        switchAccesSecurite.setOnCheckedChangeListener(this);
        super.onResume();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()){
            case R.id.switchActiveVer:
                // The change link is updated at once; if the user leaves the activity with the PIN
                // unchanged, onResume sets the switch and the link back from user.
                if(isChecked) {
                    verouillageSetting("saisie_code");
                    myFragmentView.findViewById(R.id.txtChangeCode).setVisibility(View.VISIBLE);
                }
                else {
                    verouillageSetting("desactive_securite");
                    myFragmentView.findViewById(R.id.txtChangeCode).setVisibility(View.GONE);
                }
                break;
        }
    }

    /**
     * Starts VerouillerActivity 700 ms later on the looper of the calling thread, unless the
     * fragment has been removed by then; onResume sets the switch back from the PIN on return.
     */
    void verouillageSetting(final String type){
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) return;
                Bundle bundle = new Bundle();
                bundle.putString("typeLocker",type);
                Intent intent = new Intent(getContext(),VerouillerActivity.class).putExtras(bundle);
                startActivity(intent);
            }
        },700);
    }
}
