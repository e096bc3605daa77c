/*
 * Base class for the app's fragments, holding what they share: the current User, default shared
 * preferences, the navigation host and the popup currently on screen. onAttach and onCreate fill
 * those fields before subclasses use them. It also gathers image helpers for Base64 decoding, EXIF
 * rotation, media-store saving and cropping, a permission check done one permission at a time, and
 * popups shown with an animation and removed only after the exit animation ends. Each start and
 * stop of the fragment is reported to Google Analytics.
 */
package com.lordeza.fragments;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.lordeza.lilas.HomeActivity;
import com.lordeza.lilas.R;
import com.lordeza.model.User;
import com.lordeza.objet.AppController;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

public class BaseFragment extends Fragment implements View.OnClickListener {

    /**
     * Read from User.getUser() in each onCreate, so subclasses see it from onCreate on.
     */
    public User user;
    /**
     * Built once in onCreate from the default preferences; edits made through it are stored only
     * when a caller commits or applies them.
     */
    SharedPreferences.Editor editor;
    SharedPreferences settings;
    /**
     * Stays null when the host context does not implement FragmentNavigation, so subclasses must
     * check it before calling pushFragment.
     */
    public FragmentNavigation mFragmentNavigation;
    /**
     * Both fields are overwritten by every popup() call, so they always refer to the popup opened
     * last.
     */
    PopupWindow popupWindow;
    View animatedView;


    /**
     * Request codes passed to requestPermissions; the answer comes back to
     * onRequestPermissionsResult with the same code, so subclasses compare against these values.
     */
    final int READ_STORAGE_PERMISSIONS_REQUEST = 100;
    final int WRITE_STORAGE_PERMISSIONS_REQUEST = 102;
    final int CAMERA_PERMISSIONS_REQUEST = 101;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        user = User.getUser();

        settings = PreferenceManager.getDefaultSharedPreferences(this.getContext());
        editor = settings.edit();

    }


    public interface FragmentNavigation {
        public void pushFragment(Fragment fragment);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentNavigation) {
            mFragmentNavigation = (FragmentNavigation) context;
        }
    }


    @Override
    public void onClick(View v) {
        // Only the back button is handled; it pops through the navigation controller held
        // statically by HomeActivity, and every other click is ignored.
        if ((v.getId() == R.id.btnRetour)) {
            HomeActivity.mNavController.popFragment();
        }
    }


    /**
     * Decodes the Base64 text with the default flags, then the bytes as an image. A decoding
     * exception returns null, and BitmapFactory also yields null for bytes that are not an image,
     * so callers must handle null in both cases.
     */
    public Bitmap StringToBitMap(String encodedString) {
        Bitmap yourSelectedImage = null;
        try {
            byte[] data = Base64.decode(encodedString, Base64.DEFAULT);
            yourSelectedImage = BitmapFactory.decodeStream(new ByteArrayInputStream(data));
        } catch (Exception e) {
            e.getMessage();
            return null;
        }
        return yourSelectedImage;
    }


    /**
     * Returns a new bitmap rotated clockwise by degrees, with filtering for a smoother result; for
     * 90 or 270 the width and height swap, e.g. 400x300 becomes 300x400. The original bitmap is
     * left as it is.
     */
    public static Bitmap rotateBitmap(Bitmap original, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);
    }





    /**
     * Checks read storage, then camera, then write storage, and requests only the first missing
     * one before returning false. Example: storage read granted and camera denied, so the camera
     * is requested with code 101, false is returned and write storage is not checked on this call;
     * the caller must call again after the answer to reach the next permission.
     */
    boolean checkPermession()
    {

        if (ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},READ_STORAGE_PERMISSIONS_REQUEST);
            return false;

        }else if (ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

            requestPermissions(new String[]{Manifest.permission.CAMERA},CAMERA_PERMISSIONS_REQUEST);
            return false;
        }else if (ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},WRITE_STORAGE_PERMISSIONS_REQUEST);
            return false;
        }else
            return true;
    }


    /**
     * Maps the EXIF orientation tag to clockwise degrees: 90, 180 or 270 for the matching rotate
     * values. Normal, flipped or missing tags give 0, and any exception, such as an unreadable
     * file, is printed and also gives 0.
     */
    public int getCameraPhotoOrientation(Context context, Uri imageUri, String imagePath) {
        int rotate = 0;
        try {
            context.getContentResolver().notifyChange(imageUri, null);
            File imageFile = new File(imagePath);

            ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return rotate;
    }


    public Uri getImageUri(Bitmap imgBitmap)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // insertImage saves the bitmap into the media store under the title "Title" and returns
        // its content URI as a string, or null when the insert fails; null is returned then.
        imgBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        String path = MediaStore.Images.Media.insertImage(getActivity().getContentResolver(),
                imgBitmap, "Title", null);
        return path == null ? null : Uri.parse(path);
    }



    /**
     * Asks any installed activity for a square (1:1) crop of the image at path, with the result
     * returned as data. It comes back to onActivityResult with request code 3. If no activity
     * handles the action, the exception is printed and nothing else happens.
     */
    void  performCrop(Uri path){

        try {
            //call the standard crop action intent (the user device may not support it)
            Intent cropIntent = new Intent("com.android.camera.action.CROP");
            cropIntent.setDataAndType(path, "image/*");


            cropIntent.putExtra("crop", "true");

            cropIntent.putExtra("aspectX", 1);
            cropIntent.putExtra("aspectY", 1);

            //retrieve data on return
            cropIntent.putExtra("return-data", true);

            //start the activity - we handle returning in onActivityResult
            startActivityForResult(cropIntent, 3);
        }
        catch(Exception anfe){
            anfe.printStackTrace();
        }
    }




    /**
     * Reuses the photo picker layout as a message box: the camera button is hidden and the gallery
     * button is relabeled OK and only closes the popup.
     */
    void showMessagePopup(View v, String message)
    {
        View popupView = LayoutInflater.from(getActivity().getApplicationContext()).inflate(R.layout.popup_picker_photo, null);

        // popup() fills popupWindow and animatedView. The OK handler reads those fields at click time,
        // so it closes whichever popup was opened last.
        popup(v, popupView);

        TextView title = (TextView)popupView.findViewById(R.id.txt_titre);
        TextView ok = (TextView) popupView.findViewById(R.id.btnGalerie);

        title.setText(message);
        ok.setText("OK");

        popupView.findViewById(R.id.btnCamera).setVisibility(View.GONE);

        popupView.findViewById(R.id.btnGalerie).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                dismissPopup(popupWindow,animatedView);
            }
        });

    }


    /**
     * Builds a full-screen, focusable popup around popupView, starts the popup_in animation on its
     * popup_view child and shows it centered over the content view found under v. The close button
     * and the touch_outside area both go through dismissPopup with the current field values, so
     * they close whichever popup was opened last.
     */
    public PopupWindow popup(View v, View popupView) {

        popupWindow = new PopupWindow(getActivity().getApplicationContext());
        animatedView = popupView.findViewById(R.id.popup_view);
        Animation in = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.popup_in);
        animatedView.setAnimation(in);


        popupWindow.setContentView(popupView);
        popupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setOutsideTouchable(false);
        popupWindow.setFocusable(true);

        //Pour fermer la popup

        popupView.findViewById(R.id.btn_fermer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPopup(popupWindow, animatedView);
            }
        });

        popupView.findViewById(R.id.touch_outside).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPopup(popupWindow, animatedView);
            }
        });

        // Consomme les clics sur le contenu pour ne pas fermer la popup
        popupView.findViewById(R.id.popup_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        popupWindow.showAtLocation((View) v.findViewById(com.facebook.R.id.content), Gravity.CENTER, 0, 0);

        return popupWindow;
    }


    /**
     * The popup is dismissed only in onAnimationEnd, so it stays on screen and keeps focus until
     * popup_out finishes playing on animatedView.
     */
    public void dismissPopup(final PopupWindow popup, View animatedView) {
        Animation out = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.popup_out);
        out.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                popup.dismiss();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        animatedView.startAnimation(out);
    }


    /**
     * Each start and stop of the fragment reports a start or stop of the host activity to Google
     * Analytics.
     */
    @Override
    public void onStart() {
        super.onStart();

        GoogleAnalytics.getInstance(getContext().getApplicationContext()).reportActivityStart(getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();

        GoogleAnalytics.getInstance(getContext().getApplicationContext()).reportActivityStop(getActivity());
    }

    /**
     * Sends one screen-view hit under screenName through the app tracker from AppController;
     * subclasses call it when their view is created.
     */
    public void setScreenNameAnalitycs(String screenName) {
        Tracker tracker = AppController.getInstance().getTracker(AppController.TrackerName.APP_TRACKER);
        tracker.setScreenName(screenName);
        // Send a screen view.
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }


}
