/*
 * Tracks app updates with three default SharedPreferences entries: the stored version, an
 * optional-update flag (showMaj) and a mandatory-update flag. setMiseAJour records the newest
 * version and may raise the mandatory flag. verifMiseAJour compares that version with the
 * installed versionName and opens MiseAJourActicity while an update is pending. isUpdateObligatoir
 * reports the mandatory flag and clears it once the versions match.
 */
package com.lordeza.module_mise_a_jour;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.util.Log;

public class MiseAJour {

    public static boolean verifMiseAJour(Context ctx) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

        String version_app_enregistree = prefs.getString(ctx.getString(R.string.version_app), "");

        //get current version
        String version_app = "";
        // If the package lookup fails, version_app stays empty and the checks below compare
        // against that empty value.
        try {
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            version_app = pInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // On the first run the installed version becomes the baseline; only the preference
        // changes, and the local copy stays empty for the rest of this call.
        if (version_app_enregistree.length() == 0) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString(ctx.getString(R.string.version_app), version_app);
            edit.commit();
        }

        String showMaj = prefs.getString(ctx.getString(R.string.showMaj), "");
        String majObligatoir = prefs.getString(ctx.getString(R.string.maj_obligatoire), "");

        // The mandatory flag is checked first, so it wins when both flags are set.
        if (majObligatoir.length() > 0) {
            // While the stored (new) version differs from the installed one, the update screen
            // opens. Once it is installed, both flags are cleared and the version is recorded.
            if (!version_app_enregistree.equals(version_app)) {
                Log.e("maj", "maj obligatoire not ok");
                Intent intent = new Intent(ctx, MiseAJourActicity.class);
                // NEW_TASK is required because ctx may be a non-Activity context.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(intent);
                return true;
            } else {
                SharedPreferences.Editor edit = prefs.edit();
                edit.putString(ctx.getString(R.string.showMaj), "");
                edit.putString(ctx.getString(R.string.maj_obligatoire), "");
                edit.putString(ctx.getString(R.string.version_app), version_app);
                edit.commit();
            }
        } else if (showMaj.length() > 0) {
            Intent intent = new Intent(ctx, MiseAJourActicity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
            return true;
        }
        return false;
    }

    public static void setMiseAJour(Context ctx, boolean majObligatoir, String newVersion) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor edit = prefs.edit();
        String val = prefs.getString(ctx.getString(R.string.maj_obligatoire), "");

        // The flag is only raised here, never cleared, and it holds the text true that
        // isUpdateObligatoir looks for.
        if (val.equals("") && majObligatoir) {
            edit.putString(ctx.getString(R.string.maj_obligatoire), String.valueOf(majObligatoir));

        }
        // The version is always overwritten, so it differs from the installed one until the update
        // is installed.
        edit.putString(ctx.getString(R.string.version_app), newVersion);
        edit.commit();
    }

    public static boolean isUpdateObligatoir(Context ctx) {

        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            String version_app_enregistree = prefs.getString(ctx.getString(R.string.version_app), "");
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            String version_app = pInfo.versionName;
            // When nothing is stored or the versions match, the flag is cleared before it is read,
            // so the result is false.
            if (version_app_enregistree.equals("") || version_app_enregistree.equals(version_app)) {
                SharedPreferences.Editor edit = prefs.edit();
                edit.putString(ctx.getString(R.string.maj_obligatoire), "");
                edit.commit();
            }
            String val = prefs.getString(ctx.getString(R.string.maj_obligatoire), "");

            if (val.equals("true")) {
                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public static void redirectObligatoirActivity(Context ctx) {
        Intent intent = new Intent(ctx, MiseAJourActicity.class);
        // CLEAR_TASK with NEW_TASK drops the existing task's activities, so the back button cannot
        // return to them.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        ctx.startActivity(intent);
    }

}
