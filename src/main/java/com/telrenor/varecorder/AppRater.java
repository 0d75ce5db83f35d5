/*
 * Counts app launches in the "apprater" preferences and, once at least 2 launches have happened
 * and a day has passed since the first one, shows a non-cancelable experience dialog. The "bad"
 * choice stops all future prompts; the "good" choice opens a second dialog that offers a store
 * link. The same preferences editor is shared by both dialogs' click handlers, so whichever button
 * ends the flow writes "dontshowagain" through it. showRateDialog builds its store link from
 * APP_PNAME, which only app_launched sets, so app_launched must run first.
 */
package com.telrenor.varecorder;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.util.Objects;

public class AppRater {
    private final static int DAYS_UNTIL_PROMPT = 1;//Min number of days
    private final static int LAUNCHES_UNTIL_PROMPT = 2;//Min number of launches

    private static String APP_PNAME ;//Package Name
    private static String APP_TITLE ;

    public static void app_launched(final Context mContext) {

        APP_PNAME = mContext.getPackageName();
        APP_TITLE = mContext.getString(R.string.about_app_name);

        SharedPreferences prefs = mContext.getSharedPreferences("apprater", 0);
        // Once any final button has been pressed, nothing is counted or shown again.
        if (prefs.getBoolean("dontshowagain", false)) { return ; }

        final SharedPreferences.Editor editor = prefs.edit(); // editor to save the preferences

        // Increment launch counter
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launch_count);

        // Get date of first launch
        Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
        // A stored 0 means no first-launch time has been saved yet, so the current time becomes
        // it.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
        }

        // Wait at least n days before opening
        if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
            // The day is 86,400,000 ms and fits in an int. For example, a second launch two hours
            // after the first has a count of 2 but is too early, so no dialog appears. The count
            // keeps rising, and the first launch a day or more later shows the dialog.
            if (System.currentTimeMillis() >= date_firstLaunch + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
                final Dialog myDialog = new Dialog(mContext);
                Objects.requireNonNull(myDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                myDialog.setCanceledOnTouchOutside(false);
                // The user cannot dismiss the dialog by tapping outside or pressing back, so one
                // of the two buttons must be pressed.
                myDialog.setCancelable(false);
                myDialog.setContentView(R.layout.asking_experience);

                Button badExperienceButton;
                Button goodExperienceButton;
                badExperienceButton = (Button) myDialog.findViewById(R.id.bad_experience_btn);
                goodExperienceButton = (Button) myDialog.findViewById(R.id.good_experience_btn);

                badExperienceButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //Don’t show again
                        myDialog.dismiss();
                        editor.putBoolean("dontshowagain", true);
                        editor.commit();
                    }
                });
                goodExperienceButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //Show Rate Dialog, then close
                        myDialog.dismiss();
                        // The same editor is handed on, so the rate dialog's buttons record the
                        // choice in these preferences.
                        showRateDialog(mContext, editor);
                    }
                });
                myDialog.show();
            }
        }
        // The dialog does not block. This commit saves the launch count and first-launch time
        // right away, and the click handlers commit again later.
        editor.commit();
    }

    public static void showRateDialog(final Context mContext, final SharedPreferences.Editor editor) {
        final Dialog dialog = new Dialog(mContext);
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.rate_app);

        Button okBtn = (Button) dialog.findViewById(R.id.rate_me);
        Button noBtn = (Button) dialog.findViewById(R.id.no_thanks);

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null editor is accepted, so the dialog can be shown without recording
                // anything.
                if (editor != null) {
                    editor.putBoolean("dontshowagain", true);
                    editor.commit();
                }
                dialog.dismiss();
                try {
                    mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + APP_PNAME)));
                } catch (ActivityNotFoundException anfe) {
                    // This is reached when no app can handle the market: scheme.
                    Toast.makeText(view.getContext(), view.getContext().getString(R.string.unable_find_app), Toast.LENGTH_LONG).show();
                }
            }
        });

        noBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (editor != null) {
                    editor.putBoolean("dontshowagain", true);
                    editor.commit();
                }
                dialog.dismiss();
            }
        });

        dialog.show();
    }
}
