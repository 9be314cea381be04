/*
 * Lets the user pick a navigation app for a destination given by its name. Up to three candidate
 * intents are built, and only those that resolve to an installed activity are kept. Each kept
 * intent is stored under its label, the labels are listed in a selection dialog, and the chosen
 * label is used to look up and start its intent.
 */
package selrilix.android.sparpionierbase.module;

import selrilix.android.sparpionierbase.R;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;

import selrilix.android.sparpionierbase.dialog.DialogManager;
import selrilix.android.sparpionierbase.dialog.ListDialog;
import selrilix.android.sparpionierbase.main.AppLog;
import selrilix.android.sparpionierbase.main.fragment.AppUtils;
import selrilix.android.sparpionierbase.main.fragment.BaseFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class NavigationHelper {

    public static void openNavigation(final BaseFragment fragment, double lat, double lng, final String name) {

        // Labels in the order they are shown; the list position picked in the dialog indexes into
        // this list.
        final List<String> names = new ArrayList<>();
        // Maps each label to its intent, so a picked label leads back to the intent added for it.
        final Map<String, Intent> intents = new HashMap<>();

        /** Google Maps **/
        String cmd = String.format(Locale.ENGLISH, "http://maps.google.com/maps?daddr=%s", name);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(cmd));
        // Setting an explicit component means this entry is kept only if that maps activity is
        // installed, not just any app that handles http links.
        intent.setClassName("com.google.android.apps.maps",
                "com.google.android.maps.MapsActivity");
        addIfAvailable(intent, "Google Maps", names, intents);

        /** Navigon **/
        intent = new Intent("android.intent.action.navigon.START_PUBLIC");
        intent.putExtra("free_text_address", name);
        addIfAvailable(intent, "Navigon", names, intents);

        /** 3rd Party Apps **/
        final String navi = fragment.getString(R.string.navigation_others);
        // A geo URI with a query and 0,0 coordinates can be resolved by any app that registers for
        // the geo scheme.
        cmd = String.format(Locale.ENGLISH, "geo:0,0?q=%s", name);
        addIfAvailable(new Intent(Intent.ACTION_VIEW, Uri.parse(cmd)), navi, names, intents);

        DialogManager.showSelectionDialog(fragment.getString(R.string.dialog_navigation_title), names, new ListDialog.ListDialogListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The label at the clicked position, looked up in the map, gives the intent added
                // for that entry.
                final String name = names.get(position);
                final Intent intent = intents.get(name);
                fragment.startActivity(intent);
            }

            @Override
            public void onConfirmed() {

            }
            });
    }

    /**
     * Unavailable intents are only logged. If none resolve, the selection dialog gets an empty
     * list.
     */
    private static void addIfAvailable(Intent intent, String name, List<String> names, Map<String, Intent> intents) {
        if (isAvailable(intent)) {
            AppLog.info(new Object(), name + " is available.");
            names.add(name);
            intents.put(name, intent);
        } else
            AppLog.info(new Object(), name + " is not available.");
    }

    private static boolean isAvailable(Intent intent) {
        // MATCH_DEFAULT_ONLY limits the query to activities that accept the default category,
        // which is what startActivity needs for an implicit intent. The method returns true when
        // at least one activity matches.
        final PackageManager packageManager = AppUtils.getAppContext().getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }
}
