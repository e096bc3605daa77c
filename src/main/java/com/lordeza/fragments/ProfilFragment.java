/*
 * Shows and edits the signed-in user's profile: name, phone, birth date, region, password and
 * avatar. onCreateView binds the views and calls setView, which fills the fields from the
 * inherited user object and starts loadRegion to fill the region spinner. Save actions post form
 * fields to the server through the AppController request queue. On success, the replies write back
 * into the same user object. An avatar goes from the gallery or camera, through onActivityResult,
 * to the SendImage background task, which Base64-encodes it for sendImage. The birth-date Calendar
 * and regionList are shared by the loading, picking and saving steps.
 */
package com.lordeza.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.snackbar.Snackbar;
import com.lordeza.adapters.RegionAdapter;
import com.lordeza.lilas.R;
import com.lordeza.objet.AppController;
import com.lordeza.objet.CacheHelper;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfilFragment extends BaseFragment implements View.OnClickListener{
    /**
     * Root view inflated in onCreateView; the popups and Snackbars use it as their anchor view.
     */
    View myFragmentView;
    CircleImageView imgUser;
    TextView nomUser;
    EditText editNom, editPrenom, editTelephone, editDateNaissance, editEmail, editPassword,
            editPasswordConfirm, editPasswordAncien;
    Spinner spinnerRegion;
    RegionAdapter regionAdapter;
    /**
     * This same list instance is handed to regionAdapter, so setViewRegion changes it in place and
     * then calls notifyDataSetChanged. Index 0 is always the placeholder entry, so spinner
     * positions are one ahead of the server's array.
     */
    ArrayList<JSONObject> regionList = new ArrayList<>();
    ProgressBar progressBar;
    /**
     * Holds the birth date. setView seeds it from the stored string, the date picker opens on it
     * and updates it, and getDateFromDatePickerDate formats it back into the text field.
     */
    Calendar calendarDateNaissance;
    String filename = "";

    public static ProfilFragment newInstance() {
        return new ProfilFragment();
    }

    /**
     * Every view has to be found, and the calendar created, before setView runs, because setView
     * writes into these fields and sets calendar fields.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        myFragmentView = inflater.inflate(R.layout.fragment_profil, container, false);

        imgUser = (CircleImageView) myFragmentView.findViewById(R.id.imgUser);
        nomUser = (TextView) myFragmentView.findViewById(R.id.nomUser);
        editEmail = (EditText) myFragmentView.findViewById(R.id.editEmail);
        editPassword = (EditText) myFragmentView.findViewById(R.id.editPassword);
        editPasswordAncien = (EditText) myFragmentView.findViewById(R.id.editPasswordAncien);
        editPasswordConfirm = (EditText) myFragmentView.findViewById(R.id.editPasswordConfirm);

        editNom = (EditText) myFragmentView.findViewById(R.id.editNom);
        editPrenom = (EditText) myFragmentView.findViewById(R.id.editPrenom);
        editTelephone = (EditText) myFragmentView.findViewById(R.id.editTel);
        editDateNaissance = (EditText) myFragmentView.findViewById(R.id.editDateNaissance);
        spinnerRegion = (Spinner) myFragmentView.findViewById(R.id.spinnerRegion);
        progressBar = (ProgressBar)  myFragmentView.findViewById(R.id.progressBar);

        // Created before setView because setView calls loadRegion, and the reply fills regionList
        // through this adapter.
        regionAdapter = new RegionAdapter(getActivity().getApplicationContext(), regionList);
        spinnerRegion.setAdapter(regionAdapter);

        calendarDateNaissance = Calendar.getInstance();
        setView();

        // The date field, both save buttons and the avatar icon all go to onClick, which picks the
        // action by view id.
        editDateNaissance.setOnClickListener(this);
        myFragmentView.findViewById(R.id.btnEnregistrer).setOnClickListener(this);
        myFragmentView.findViewById(R.id.btnEnregistrerPsw).setOnClickListener(this);
        myFragmentView.findViewById(R.id.icUpdateProfil).setOnClickListener(this);

        setScreenNameAnalitycs("Profil");
        return  myFragmentView;
    }

    /**
     * Checks run in order and stop at the first failure, so only one field shows an error at a
     * time. Only the old password is trimmed. The new password and its confirmation are compared
     * exactly, so "abc " and "abc" count as a mismatch.
     */
    void verifInformation(){
        String ancienPsw = editPasswordAncien.getText().toString().trim();
        String psw = editPassword.getText().toString();
        String confPsw = editPasswordConfirm.getText().toString();

        if(ancienPsw.length() == 0){
            editPasswordAncien.setError(getResources().getString(R.string.champs_vide));
        }else if(psw.length() == 0){
            editPassword.setError(getResources().getString(R.string.champs_vide));
        }else if(!psw.equals(confPsw)){
            editPasswordConfirm.setError(getResources().getString(R.string.confirmer_password));
        }else{
            saveUserPsw(ancienPsw, psw, confPsw);
        }
    }

    /**
     * Copies the user object into the views. It also parses the stored birth date into
     * calendarDateNaissance, hides the password section when getIdFacebook() is neither empty nor
     * "0", decodes the stored avatar string and starts the region request.
     */
    void setView(){
        editEmail.setText(user.getEmail());
        editNom.setText(user.getNom());
        editPrenom.setText(user.getPrenom());
        editTelephone.setText(user.getTelephone());
        String dateNais = user.getDateNaissance();

        // A stored "0000-00-00" is shown as an empty field; any other value is shown as it is.
        editDateNaissance.setText(dateNais.replace("0000-00-00", ""));
        nomUser.setText(user.getNom()+" "+user.getPrenom());

        // Example: "1990-07-04" splits into 1990, 07 and 04, giving YEAR 1990, MONTH 6 and
        // DAY_OF_MONTH 4. A string that doesn't split into three numbers throws, and the catch
        // leaves the calendar at the current date.
        if(!dateNais.equals("0000-00-00") && dateNais.trim().length() > 0){
            try{
                String[] dateToken = dateNais.split("-");
                calendarDateNaissance.set(Calendar.YEAR, Integer.parseInt(dateToken[0]));
                // Calendar.MONTH commence à 0
                calendarDateNaissance.set(Calendar.MONTH, Integer.parseInt(dateToken[1]) - 1);
                calendarDateNaissance.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dateToken[2]));
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        // These views are hidden only when the id is neither empty nor "0". In that case the
        // password form can't be reached and verifInformation never runs.
        if(!user.getIdFacebook().equals("") && !user.getIdFacebook().equals("0")){
            myFragmentView.findViewById(R.id.txtInfoCompte).setVisibility(View.GONE);
            myFragmentView.findViewById(R.id.btnEnregistrerPsw).setVisibility(View.GONE);
            myFragmentView.findViewById(R.id.inputPasswordAncien).setVisibility(View.GONE);
            myFragmentView.findViewById(R.id.inputPasswordConfirm).setVisibility(View.GONE);
            myFragmentView.findViewById(R.id.inputPassword).setVisibility(View.GONE);
        }

        // This is the same Base64 string that sendImage stores with user.setImage after a
        // successful upload.
        String img = user.getImage();
        if(img.length() > 0){
            Bitmap bitMap = StringToBitMap(img);
            imgUser.setImageBitmap(bitMap);
        }

        loadRegion();

        if (myFragmentView != null) {
            progressBar.setVisibility(View.GONE);
        }

    }

    /**
     * Fetches the region list with a GET request. A successful reply is shown and then cached
     * under "regions". On a network error, the cached copy is parsed instead, so the spinner still
     * fills when the device is offline.
     */
    void loadRegion() {
        progressBar.setVisibility(View.VISIBLE);

        String url = getString(R.string.url) + getString(R.string.api_mobile) + "regions";
        CacheHelper cacheHelper = new CacheHelper();
        StringRequest regionRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        setViewRegion(response);
                        // The reply is cached only after setViewRegion has used it, and it is
                        // cached even when its status is false or it fails to parse.
                        cacheHelper.printInCache("regions", response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        // Whatever getCache returns goes to setViewRegion. If it is not valid
                        // JSON, that method's catch shows the server-error Snackbar.
                        String responses = cacheHelper.getCache("regions");
                        setViewRegion(responses);
                    }
                });

        AppController.getInstance().addToRequestQueue(regionRequest);
    }

    /**
     * Expects JSON with a boolean "status", a "results" array of region objects that each carry
     * "code_region", and a "message" to show when status is false. Any parse or field error falls
     * into the catch.
     */
    void setViewRegion(String response){
        // A reply that comes once the view is gone is dropped; a new view loads the regions again.
        if (getView() == null) return;
        try{
            JSONObject json = new JSONObject(response);
            if(json.getBoolean("status")){
                JSONArray tableArray = json.getJSONArray("results");
                // The placeholder uses code "0". onClick sends "0" both for this entry and for an
                // invalid selection, so "0" means no region either way.
                JSONObject regionByDefault = new JSONObject();
                regionByDefault.put("titre", getString(R.string.region));
                regionByDefault.put("code_region", "0");

                // A view made again loads the regions again: the list starts over.
                regionList.clear();
                regionList.add(regionByDefault);
                // Index of the user's region within the server array. If no entry matches, it
                // stays -1. If several entries match, the last one wins.
                int position = -1;

                for(int i=0; i<tableArray.length(); i++){
                    Log.e("region", tableArray.getJSONObject(i).getString("code_region")+" "+user.getRegion());
                    if(tableArray.getJSONObject(i).getString("code_region").equals(user.getRegion())){
                        position =i;
                    }
                    regionList.add(tableArray.getJSONObject(i));
                }

                regionAdapter.notifyDataSetChanged();
                // The +1 skips the placeholder. Example: a match at array index 2 selects spinner
                // row 3, and no match (-1) selects row 0, the placeholder.
                spinnerRegion.setSelection(position+1);

            }else{
                // A status of false shows the server's "message" text in a Snackbar instead of
                // filling the list.
                if (myFragmentView != null) {
                    Snackbar.make(myFragmentView.findViewById(com.facebook.R.id.content), json.getString("message"), Snackbar.LENGTH_LONG).show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (myFragmentView != null) {
                Snackbar.make(myFragmentView.findViewById(com.facebook.R.id.content), getContext().getString(R.string.erreur_serveur), Snackbar.LENGTH_LONG).show();
            }
        }

        if (myFragmentView != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    //affiche la date choisie
    private void getDateFromDatePickerDate() {
        /* Cet objet formate la date selon le format demandé */
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        /* On applique le format à notre date */
        editDateNaissance.setText(sdf.format(calendarDateNaissance.getTime()));
    }

    /**
     * Posts the given form map to "updateProfil". On success it copies the returned record into
     * the user object, so setView shows the new values the next time the view is built.
     */
    void saveUser(final Map<String, String> maps){
        progressBar.setVisibility(View.VISIBLE);

        String url = getResources().getString(R.string.url) + getResources().getString(R.string.api_mobile) + "updateProfil";
        StringRequest reqProfil = new StringRequest(Request.Method.POST, url,
            new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject json = new JSONObject(response);
                        if(json.getBoolean("status")){
                            // Only the first element of "results" is read. The returned "region"
                            // value is later compared with each "code_region" in setViewRegion.
                            JSONObject jsonUser = json.getJSONArray("results").getJSONObject(0);
                            user.setNom(jsonUser.getString("nom"));
                            user.setPrenom(jsonUser.getString("prenom"));
                            user.setTelephone(jsonUser.getString("telephone"));
                            user.setDateNaissance(jsonUser.getString("date_naissance"));
                            user.setRegion(jsonUser.getString("region"));

                            // The header is refreshed directly, because the edit fields already
                            // hold what the user typed.
                            nomUser.setText(user.getNom()+" "+user.getPrenom());
                            // Shown only while the screen is there: the user may leave before the reply.
                            if (getView() != null) showMessagePopup(myFragmentView, getString(R.string.succes_enregistrement));
                        }else{
                            if (getView() != null) showMessagePopup(myFragmentView, json.getString("message"));
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        if (getView() != null) showMessagePopup(myFragmentView,  getString(R.string.erreur_serveur));
                    }
                    progressBar.setVisibility(View.GONE);
                }
            },
            new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    progressBar.setVisibility(View.GONE);
                    if (getView() != null) showMessagePopup(myFragmentView, getString(R.string.erreur_serveur));
                }
            }){
            // Volley calls getParams when it builds the POST body, and it receives the map that
            // onClick built.
            @Override
            protected Map<String, String> getParams() {
                return maps;
            }
        };

        AppController.getInstance().addToRequestQueue(reqProfil);
    }


    /**
     * Posts the old, new and confirmation passwords with the user code to "updatePsw".
     * verifInformation has already checked the fields locally, so the server gives the final
     * answer through its "message".
     */
    void saveUserPsw(final String ancienPsw, final String psw, final String confirmPsw){
        progressBar.setVisibility(View.VISIBLE);

        String url = getResources().getString(R.string.url) + getResources().getString(R.string.api_mobile) + "updatePsw";
        StringRequest reqPsw = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            if(json.getBoolean("status")){
                                // The three password fields are cleared only on success. After a
                                // rejection the user can correct them without typing everything
                                // again.
                                editPassword.setText("");
                                editPasswordAncien.setText("");
                                editPasswordConfirm.setText("");
                                if (getView() != null) showMessagePopup(myFragmentView, json.getString("message"));
                            }else{
                                if (getView() != null) showMessagePopup(myFragmentView, json.getString("message"));
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            if (getView() != null) showMessagePopup(myFragmentView,  getString(R.string.erreur_serveur));
                        }
                        progressBar.setVisibility(View.GONE);
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        progressBar.setVisibility(View.GONE);
                        if (getView() != null) showMessagePopup(myFragmentView, getString(R.string.erreur_serveur));
                    }
                }){
            // The map is built when Volley asks for the body, so user.getCodeClient() is read at
            // send time, not at click time.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> mapString = new HashMap<String, String>();

                mapString.put("psw", psw);
                mapString.put("ancien_psw", ancienPsw);
                mapString.put("psw_conf", confirmPsw);
                mapString.put("code_user", user.getCodeClient());
                return mapString;
            }
        };

        AppController.getInstance().addToRequestQueue(reqPsw);
    }

    //permissions pour choisir l'image
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResults) {

        // The three request codes are handled the same way: a granted first result leads to
        // another permission check and then to showPicturePopup.
        super.onRequestPermissionsResult(requestCode, permission, grantResults);

        switch (requestCode) {
            // Each code rechecks its own permission before reopening the picker popup. An empty
            // grantResults is handled as a denial.
            case READ_STORAGE_PERMISSIONS_REQUEST:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    if (ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager
                            .PERMISSION_GRANTED) {
                        Log.e("ici", "okkk");
                        showPicturePopup();
                    }
                } else {
                    Toast.makeText(getActivity().getApplicationContext(), "permission denied", Toast.LENGTH_LONG).show();
                }

                break;
            case CAMERA_PERMISSIONS_REQUEST:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    if (ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.CAMERA) == PackageManager
                            .PERMISSION_GRANTED) {
                        showPicturePopup();
                    }
                } else {
                    Toast.makeText(getActivity().getApplicationContext(), "permission denied", Toast.LENGTH_LONG).show();
                }

                break;

            case WRITE_STORAGE_PERMISSIONS_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    if (ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager
                            .PERMISSION_GRANTED) {
                        Log.e("ici", "okkk");
                        showPicturePopup();
                    }
                } else {
                    Toast.makeText(getActivity().getApplicationContext(), "permission denied", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * On API 23 and above, checkPermession() must return true first; otherwise nothing is shown.
     * Each button closes the popup before starting its picker, so no popup stays open behind the
     * other activity.
     */
    void showPicturePopup(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!checkPermession())return;
        }

        View v2 = LayoutInflater.from(getActivity().getApplicationContext()).inflate(R.layout.popup_picker_photo, null);
        popup(myFragmentView, v2);

        v2.findViewById(R.id.btnGalerie).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPopup(popupWindow, animatedView);
                choosePhotoFromGallary();
            }
        });

        v2.findViewById(R.id.btnCamera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPopup(popupWindow, animatedView);
                takePhotoFromCamera();
            }
        });
    }

    //intent pour la gallerie
    public void choosePhotoFromGallary() {
        // Request code 1 marks the gallery result, which onActivityResult reads from
        // data.getData().
        Intent galleryIntent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        startActivityForResult(galleryIntent, 1);

    }

    /**
     * Set by takePhotoFromCamera and read back in onActivityResult for request code 2, because the
     * result Intent for that code is not used.
     */
    Uri imageUri ;

    //pour la camera
    private void takePhotoFromCamera() {
        // A MediaStore entry is inserted first to get a content URI. EXTRA_OUTPUT then tells the
        // camera app to write the full-size photo to it.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "New Picture");
        values.put(MediaStore.Images.Media.DESCRIPTION, "From your Camera");
        imageUri = getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        // Request code 2 marks the camera result.
        startActivityForResult(intent, 2);
    }

    /**
     * Routes results by request code. 1 is the gallery, 2 is the camera and 3 gives a bitmap to
     * upload. A cancelled result of any kind returns at once.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e("onActivityResult", "ok");
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_CANCELED) {
            //resquest annulée
            return;
        }

        // The gallery branch needs data != null because the picked URI comes from data.getData().
        // The camera branch uses the stored imageUri instead.
        if (requestCode == 1 && data != null) {
            //intent gallery
            performCrop(data.getData());
        } else
            if (requestCode == 2) {

                // Both Exception and Error are caught, so a failure while starting the crop only
                // gets logged.
                try {
                    performCrop(imageUri);
                }catch (Exception e){
                    e.printStackTrace();
                }catch (Error e){
                    e.printStackTrace();
                }
            } else if (requestCode == 3) {
                // The bitmap is taken from the "data" extra when extras exist; otherwise it is
                // loaded from data.getData(). If both fail, bitmap stays null and nothing is
                // uploaded.
                Bitmap bitmap = null;
                Bundle extras = data.getExtras();
                if (extras != null) {
                    //get the cropped bitmap
                    bitmap = extras.getParcelable("data");
                }else{
                    try {
                        bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), data.getData());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if(bitmap != null) {
                    // Only images larger than 1000 px on both sides are scaled, by integer
                    // division by 10. Example: 4000x3000 becomes 400x300, while 1200x800 is sent
                    // unchanged because its height is not above 1000.
                    if(bitmap.getHeight() > 1000 && bitmap.getWidth() > 1000){
                        bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth()/10, bitmap.getHeight()/10, false);
                    }
                    //send bitmap to background
                    progressBar.setVisibility(View.VISIBLE);
                    // The progress bar is shown before the task starts. The sendImage callbacks
                    // hide it again.
                    new SendImage().execute(bitmap);
                }
            }
    }

    /**
     * Moves PNG compression and Base64 encoding off the UI thread. onPostExecute runs back on the
     * UI thread, where sendImage can queue the request and later touch views.
     */
    public class SendImage extends AsyncTask<Bitmap, Integer, String> {
        @Override
        protected String doInBackground(Bitmap... params) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            Bitmap bitmap = params[0];
            bitmap.compress(Bitmap.CompressFormat.PNG, 50, baos) ;

            // Base64.DEFAULT puts line breaks in the output. setView later decodes this same
            // string through StringToBitMap once it is saved in the user object.
            return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
        }


        @Override
        protected void onPostExecute(String imgString) {
            sendImage(imgString);
        }
    }


    /**
     * Posts the Base64 avatar with the user code to "updateAvatar". Only after a success does the
     * user object take the new string and the avatar view show it. A rejection keeps the old
     * image.
     */
    void sendImage(final String imgString){
        String url = getResources().getString(R.string.url) + getResources().getString(R.string.api_mobile) + "updateAvatar";
        StringRequest reqImg = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            if(json.getBoolean("status")){
                                user.setImage(imgString);
                                imgUser.setImageBitmap(StringToBitMap(imgString));
                            }else{
                                if (getView() != null) showMessagePopup(myFragmentView, json.getString("message"));
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            if (getView() != null) showMessagePopup(myFragmentView,  getString(R.string.erreur_serveur));
                        }
                        progressBar.setVisibility(View.GONE);
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        progressBar.setVisibility(View.GONE);
                        if (getView() != null) showMessagePopup(myFragmentView, getString(R.string.erreur_serveur));
                    }
                }){
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> maps = new HashMap<String, String>();
                maps.put("avatar", imgString);
                maps.put("code_user", user.getCodeClient());

                return maps;
            }
        };

        // The first argument is Volley's initial timeout in milliseconds, here 1,000,000,000 ms,
        // about 11.5 days. The default retry count and backoff multiplier are kept.
        reqImg.setRetryPolicy(new DefaultRetryPolicy(1000000000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppController.getInstance().addToRequestQueue(reqImg);
    }

    /**
     * Dispatches by view id: the profile save button, the password save button, the date field and
     * the avatar icon.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btnEnregistrer:
                String nom = editNom.getText().toString().trim();
                String prenom = editPrenom.getText().toString().trim();
                String tel = editTelephone.getText().toString().trim();
                String date = editDateNaissance.getText().toString().trim();

                // The spinner position indexes regionList directly, placeholder included. An
                // invalid position makes get throw, and the catch falls back to "0".
                int position = spinnerRegion.getSelectedItemPosition();
                String codeRegion ;

                try{
                    codeRegion = regionList.get(position).getString("code_region");
                }catch (Exception e){
                    e.printStackTrace();
                    codeRegion = "0";
                }

                // The date is sent as the text field shows it: empty, or yyyy-MM-dd as written by
                // the date picker.
                Map<String, String> maps = new HashMap<String, String>();
                maps.put("nom", nom);
                maps.put("prenom", prenom);
                maps.put("telephone", tel);
                maps.put("dateNaissance", date);
                maps.put("codeRegion", codeRegion);
                maps.put("code_user", user.getCodeClient());

                saveUser(maps);

                break;

            case R.id.btnEnregistrerPsw:
                verifInformation();
                break;

            case R.id.editDateNaissance :
                // The picker gives a 0-based month, which goes straight into Calendar.MONTH.
                DatePickerDialog.OnDateSetListener date1 = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        calendarDateNaissance.set(Calendar.YEAR, year);
                        calendarDateNaissance.set(Calendar.MONTH, monthOfYear);
                        calendarDateNaissance.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        // Formats the calendar as yyyy-MM-dd with Locale.US, the same shape
                        // setView splits on "-". Example: year 1990, month 6, day 4 becomes
                        // "1990-07-04".
                        getDateFromDatePickerDate();
                    }
                };

                // The dialog opens on the stored birth date, or on today when none could be
                // parsed.
                DatePickerDialog dialog = new DatePickerDialog(getActivity(),
                        R.style.dateNaissanceProfil, date1, calendarDateNaissance
                        .get(Calendar.YEAR), calendarDateNaissance.get(Calendar.MONTH),
                        calendarDateNaissance.get(Calendar.DAY_OF_MONTH));

                // Before the dialog is shown, this performs a click on the first touchable child
                // of the picker.
                View textView = dialog.getDatePicker().getTouchables().get(0);
                textView.performClick();


                // The latest date that can be picked is today's month and day ten years back.
                // Example: on day D of month M in year Y, the limit is D/M/(Y-10).
                Calendar calendar = Calendar.getInstance();
                int year = calendar.get(Calendar.YEAR);
                year -= 10;
                calendar = Calendar.getInstance();
                calendar.set(year, calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

                dialog.getDatePicker().setMaxDate(calendar.getTimeInMillis());
                dialog.show();
                break;

            // The avatar icon opens the same gallery-or-camera popup that a granted permission
            // result reopens.
            case R.id.icUpdateProfil:
                showPicturePopup();
                break;
        }

    }
}
