/*
 * Decides whether to ask the user to rate the app, shows the rating dialog and stores the answer
 * in the attached ContextCache. Call attach first, then loadRatingState, then showRatingPrompt.
 * Storing "showRating" as false turns the prompt off for good, and a stored timestamp holds it
 * back for 8 days.
 */
package selrilix.android.sparpionierbase.module;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import selrilix.android.sparpionierbase.cache.ContextCache;
import selrilix.android.sparpionierbase.dialog.DialogManager;
import selrilix.android.sparpionierbase.dialog.RatingDialog;
import selrilix.android.sparpionierbase.main.AppGlobals.AppUtils;

public class RatingPrompt {

    private ContextCache prefs;
    /**
     * This stays null until loadRatingState runs, and showRatingPrompt treats null as "don't
     * show".
     */
    private Boolean shouldShowRating;

    private Activity activity;

    /**
     * Call when initializing the activity.
     *
     * @param cache    a cache to store the users choice
     */
    public void attach(Activity activity, ContextCache cache) {
        this.prefs = cache;
        this.activity = activity;
    }

    public void loadRatingState() {
        shouldShowRating = (Boolean) prefs.get("showRating", Boolean.class);
        if (shouldShowRating == null) {
            shouldShowRating = true;
        }

        // don't show popup if USER is new to the app
        Long firstStart = (Long) prefs.get("erster Start der App", Long.class);
        if (firstStart != null) {
            // 1000*60*60*24 fits in an int, and the trailing l makes the product long: 691,200,000
            // ms, or 8 days.
            if (System.currentTimeMillis() - firstStart < 1000 * 60 * 60 * 24 * 8l) {
                shouldShowRating = false;
            }
        }
    }

    public void showRatingPrompt() {
        if (shouldShowRating != null && shouldShowRating) {
            DialogManager.showDialog(new RatingDialog.RatingListener() {
                @Override
                public void onAccept() {
                    prefs.put("showRating", false);
                    prefs.save();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + AppUtils.getAppContext().getPackageName()));
                    activity.startActivity(intent);
                }

                @Override
                public void onDenyLater() {
                    // Resetting the timestamp to now makes the next loadRatingState hold the
                    // prompt back for another 8 days.
                    prefs.put("erster Start der App", System.currentTimeMillis());
                    prefs.save();
                }

                @Override
                public void onDenyForever() {
                    prefs.put("showRating", false);
                    prefs.save();
                }
            });
        }
    }

}
