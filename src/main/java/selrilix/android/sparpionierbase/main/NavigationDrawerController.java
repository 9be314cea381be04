/*
 * Builds and runs the app's navigation drawer, whose menu entries are identified by their string
 * resource ids. The constructor loads the settings and terms-of-use caches, finds the drawer views
 * and wires a toggle that collapses open groups when the drawer closes. It then fills parallel
 * lists of header and child ids and icons and hands them to NavigationDrawerAdapter. Group and
 * child clicks both go to handleMenuItem, which dispatches on the id to dialogs, activities, share
 * or browser intents, or network requests. Requests show a waiting dialog, and their listeners
 * dismiss it before showing the result.
 */
package selrilix.android.sparpionierbase.main;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import selrilix.android.sparpionierbase.R;
import selrilix.android.sparpionierbase.ads.AppConfig;
import selrilix.android.sparpionierbase.api.ResponseListener;
import selrilix.android.sparpionierbase.network.general.AppCheckRequest;
import selrilix.android.sparpionierbase.network.general.ChangelogRequest;
import selrilix.android.sparpionierbase.cache.ContextCache;
import selrilix.android.sparpionierbase.dialog.BaseDialog;
import selrilix.android.sparpionierbase.dialog.DialogManager;
import selrilix.android.sparpionierbase.dialog.UpdateDialog;
import selrilix.android.sparpionierbase.dialog.UpdateDialog2;
import selrilix.android.sparpionierbase.main.fragment.ActivityHelper;
import selrilix.android.sparpionierbase.main.fragment.AppUtils;
import selrilix.android.sparpionierbase.main.widget.PriceWidgetProvider;
import selrilix.android.sparpionierbase.shoppinglist.ShoppingListFragment;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Listens for both group and child clicks so that one dispatcher, handleMenuItem, serves every row
 * of the drawer list.
 */
public class NavigationDrawerController implements ExpandableListView.OnChildClickListener,
        ExpandableListView.OnGroupClickListener {

    private ActivityHelper activity;
    private ExpandableListView drawerList;
    private NavigationDrawerAdapter menuAdapter;
    private ViewGroup drawerBody;
    private DrawerLayout drawerLayout;
    private android.support.v7.app.ActionBarDrawerToggle drawerToggle;
    /**
     * Options cache that holds the "showTutorial" flag written from the help menu; it is shared
     * with the caller when one is passed in.
     */
    private ContextCache settings;
    /**
     * Terms-of-use title and HTML-rendered text, read once in the constructor so the terms dialog
     * needs no further cache lookup.
     */
    private CharSequence termsTitle;
    private CharSequence termsText;

    public NavigationDrawerController(ActivityHelper activity, ContextCache settings) {
        this.activity = activity;
        // With no cache supplied, a fresh "Options" cache is loaded from the application context,
        // so settings is never null after construction.
        if (settings == null) {
            this.settings = new ContextCache("Options");
            this.settings.load(activity.getApplicationContext());
        } else {
            this.settings = settings;
        }
        // Terms come from a separate cache, and the text defaults to an empty string when absent,
        // so Html.fromHtml always receives a string.
        ContextCache terms = new ContextCache("TermOfUseAcceptance");
        terms.load(AppUtils.getAppContext());
        termsTitle = (String) terms.get("termsofuse_title", String.class);
        termsText = Html.fromHtml((String) terms.get("termsofuse", String.class, ""));


        this.drawerBody = (ViewGroup) this.activity.findViewById(R.id.drawer_body);
        this.drawerList = (ExpandableListView) this.activity.findViewById(R.id.drawer_list);
        this.drawerLayout = (DrawerLayout) this.activity.findViewById(R.id.drawer_layout);
        // The subclassed toggle resets the expandable list each time the drawer closes, so the
        // next opening starts with every group collapsed.
        this.drawerToggle = new android.support.v7.app.ActionBarDrawerToggle(this.activity, this.drawerLayout, R.string.open_drawer,
                R.string.close_drawer) {

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Walks every index the list reports and collapses only those that are expanded;
                // collapseGroup is never called on a group that is already closed.
                for (int i = 0; i < drawerList.getCount(); i++) {
                    if (drawerList.isGroupExpanded(i)) {
                        drawerList.collapseGroup(i);
                    }
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };

        // Registering the toggle is what makes the open and close callbacks above fire.
        this.drawerLayout.addDrawerListener(drawerToggle);

        // headerTexts and headerIcons are parallel lists, so index i of each describes the same
        // group.
        List<Integer> headerTexts = new ArrayList<Integer>();
        List<Integer> headerIcons = new ArrayList<Integer>();
        // Child texts and icons are keyed by the group's string resource id, not by group
        // position; a group without an entry has no children.
        SparseArray<List<Integer>> items = new SparseArray<List<Integer>>();
        SparseArray<List<Integer>> subitemIcons = new SparseArray<List<Integer>>();

        // populateMenu also adds the header view, so it must run before setAdapter. On older
        // platform releases, addHeaderView after setAdapter throws.
        populateMenu(headerTexts, headerIcons, items, subitemIcons);

        // The adapter receives the lists already filled; each later click id must be one of these
        // string resource ids for handleMenuItem to match it.
        this.menuAdapter = new NavigationDrawerAdapter(activity, drawerList, headerTexts, items, headerIcons, subitemIcons);

        drawerList.setAdapter(menuAdapter);
        drawerList.setOnGroupClickListener(this);
        drawerList.setOnChildClickListener(this);
    }

    /**
     * Subclasses may override this to change the menu, but they must keep each text list and its
     * icon list the same length and keyed by the same group id.
     */
    protected void populateMenu(List<Integer> headerTexts, List<Integer> headerIcons,
                                SparseArray<List<Integer>> items, SparseArray<List<Integer>> subitemIcons) {
        headerTexts.add(R.string.text_item_sparbilanz);
        headerTexts.add(R.string.text_item_options);
        headerTexts.add(R.string.text_item_movefeatures);
        headerTexts.add(R.string.text_menu_strategiedervernunft);
        headerTexts.add(R.string.text_item_about);
        headerTexts.add(R.string.text_item_widget);
        headerTexts.add(R.string.text_item_help);
        headerTexts.add(R.string.text_item_more_contact);
        headerTexts.add(R.string.text_item_social);
        headerTexts.add(R.string.text_item_more_impressum);

        headerIcons.add(R.drawable.ic_schwein);
        headerIcons.add(R.drawable.ic_settings_black_24dp);
        headerIcons.add(R.drawable.ic_directions_run_black_24dp);
        headerIcons.add(R.drawable.ic_action_make_available_offline);
        headerIcons.add(R.drawable.ic_info_outline_white_24dp);
        headerIcons.add(R.drawable.ic_widgets_black_24dp);
        headerIcons.add(R.drawable.ic_action_help);
        headerIcons.add(R.drawable.ic_feedback_white_24dp);
        headerIcons.add(R.drawable.ic_action_group);
        headerIcons.add(R.drawable.ic_copyright_black_24dp);

        List<Integer> contactTexts = new ArrayList<Integer>();
        contactTexts.add(R.string.text_menu_contact_anonymous);
        contactTexts.add(R.string.text_menu_contact_mail);
        contactTexts.add(R.string.text_item_bewerte_app);

        List<Integer> contactIcons = new ArrayList<Integer>();
        contactIcons.add(R.drawable.ic_anonym);
        contactIcons.add(R.drawable.ic_action_email);
        contactIcons.add(R.drawable.ic_thumb_up_black_24dp);

        List<Integer> helpTexts = new ArrayList<Integer>();
        helpTexts.add(R.string.text_item_intro_bubbles);
        helpTexts.add(R.string.text_item_intro);
        helpTexts.add(R.string.text_item_faq);
        helpTexts.add(R.string.text_item_update);

        // Log entries are added only when logging is enabled. That gives the help group four
        // children normally and six with logging.
        if (AppLog.enabled) {
            helpTexts.add(R.string.text_item_log);
            helpTexts.add(R.string.text_item_log_delete);
        }

        List<Integer> helpIcons = new ArrayList<Integer>();
        helpIcons.add(R.drawable.ic_intro_bubbles);
        helpIcons.add(R.drawable.ic_info_outline_white_24dp);
        helpIcons.add(R.drawable.ic_faq);
        helpIcons.add(R.drawable.ic_action_refresh);

        // The matching two icons keep helpIcons the same length as helpTexts in both cases.
        if (AppLog.enabled) {
            helpIcons.add(R.drawable.ic_widgets_black_24dp);
            helpIcons.add(R.drawable.ic_widgets_black_24dp);
        }

        List<Integer> socialTexts = new ArrayList<Integer>();
        socialTexts.add(R.string.text_item_werde_facebookfan);
        socialTexts.add(R.string.text_item_googleplus);
        socialTexts.add(R.string.text_item_twitter);

        List<Integer> socialIcons = new ArrayList<Integer>();
        socialIcons.add(R.drawable.ic_facebook);
        socialIcons.add(R.drawable.ic_google);
        socialIcons.add(R.drawable.ic_twitter);

        List<Integer> aboutTexts = new ArrayList<Integer>();
        aboutTexts.add(R.string.text_menu_info);
        aboutTexts.add(R.string.text_menu_smiley_info_dialog);
        aboutTexts.add(R.string.text_item_more_termsofuse);
        aboutTexts.add(R.string.text_item_what_new);
        aboutTexts.add(R.string.text_item_usedlibraries);

        List<Integer> aboutIcons = new ArrayList<Integer>();
        aboutIcons.add(R.drawable.ic_wagen);
        aboutIcons.add(R.drawable.ic_smiley);
        aboutIcons.add(R.drawable.ic_action_secure);
        aboutIcons.add(R.drawable.ic_action_flash_on);
        aboutIcons.add(R.drawable.ic_action_attachment);

        // The keys repeat the header text ids added above, which is how the adapter can find each
        // group's children.
        items.put(R.string.text_item_about, aboutTexts);
        items.put(R.string.text_item_help, helpTexts);
        items.put(R.string.text_item_more_contact, contactTexts);
        items.put(R.string.text_item_social, socialTexts);

        subitemIcons.put(R.string.text_item_about, aboutIcons);
        subitemIcons.put(R.string.text_item_help, helpIcons);
        subitemIcons.put(R.string.text_item_more_contact, contactIcons);
        subitemIcons.put(R.string.text_item_social, socialIcons);

        // Inflated with no parent, so layout params are set by hand; AbsListView params are needed
        // because the view becomes a list header.
        View header = View.inflate(activity, R.layout.navigation_drawer_header, null);
        header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT));
        this.drawerList.addHeaderView(header);
        TextView version = (TextView) header.findViewById(R.id.version_info);
        // A non-empty version name gets a leading space so the formatted string separates it from
        // the text before it. An empty name inserts nothing, leaving no stray space.
        String versionName = AppUtils.getAppVersionName().isEmpty() ? "" : " " + AppUtils.getAppVersionName();
        version.setText(activity.getString(R.string.version, versionName));
        TextView copyright = (TextView) header.findViewById(R.id.copyright);
        copyright.setText(activity.getString(R.string.copyright_navigationdrawerheader));
    }


    /**
     * The row id is narrowed to int and treated as a string resource id; child and group clicks
     * share the same dispatcher.
     */
    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        return handleMenuItem((int) id);
    }

    /**
     * A false return lets the list perform its default group handling. Groups with children, such
     * as about or help, fall to the final branch and expand that way.
     */
    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        return handleMenuItem((int) id);
    }

    /**
     * Returns whether the click was consumed, which is also whether the drawer was closed.
     * Branches that leave the drawer open, or ids that match nothing, return false.
     */
    protected boolean handleMenuItem(int itemId) {
        boolean closeDrawer = true;
        if (itemId == R.string.text_menu_smiley_info_dialog) {
            DialogManager.showStatusDialog(true);
        } else if (itemId == R.string.text_menu_info) {
            DialogManager.showInfoDialog();
        } else if (itemId == R.string.text_item_more_termsofuse) {
            DialogManager.showMessage(termsTitle, termsText);
        } else if (itemId == R.string.text_item_update) {
            // The request must be final so the cancel callback below can stop it when the user
            // dismisses the waiting dialog.
            final AppCheckRequest request = new AppCheckRequest();
            request.setListener(new ResponseListener<AppConfig>() {

                @Override
                public void onSuccess(AppConfig object, boolean fromCache) {
                    DialogManager.dismissCurrent();
                    handleUpdateInfo(object);
                }

                @Override
                public void onFailure(String message, boolean fromCache) {
                    DialogManager.dismissCurrent();
                    DialogManager.showEmptyDialog();
                }
            });
            // Success and failure both dismiss the current dialog first, which is the waiting
            // dialog shown next, then show the result or an empty dialog.
            request.requestStatus();
            DialogManager.showCustomDialogRes(R.string.dialog_update_title,
                    R.string.dialog_updatesearch_text, new BaseDialog.CancelCallback() {

                        @Override
                        public void onCancelled(Activity activity) {
                            request.cancelAll();
                        }
                    });
        } else if (itemId == R.string.text_menu_contact_mail) {
            DialogManager.showMessage(activity.getText(R.string.text_contact_title), activity.getText(R.string.text_contact));
        } else if (itemId == R.string.text_menu_contact_anonymous) {
            DialogManager.showFeedbackDialog(R.string.title_anonymous_contact,
                    R.array.reportType, R.array.reportInfo,
                    activity.getResources().getString(R.string.extra_text_anonymous_contact));
        } else if (itemId == R.string.text_item_intro_bubbles) {
            // The flag is saved before restart so that the recreated activity reads it and shows
            // the tutorial bubbles.
            settings.put("showTutorial", true);
            settings.save();
            activity.restart();
        } else if (itemId == R.string.text_item_intro) {
            AppUtils.startInformationActivity((android.support.v7.app.AppCompatActivity) activity, null);
        } else if (itemId == R.string.text_item_more_impressum) {
            String appName = activity.getString(R.string.app_name);
            CharSequence section1 = activity.getText(R.string.text_impressum_section1);
            CharSequence section2 = activity.getText(R.string.text_impressum_section2);
            CharSequence section3 = activity.getText(R.string.text_impressum_section3);
            // Example: with sections "A", an empty second section and "C", the result is "A\n\nC".
            // The empty section is skipped, so no double blank gap appears.
            CharSequence newLine = "\n\n";
            CharSequence part = TextUtils.concat(section1, newLine);
            if (section2.length() > 0) {
                part = TextUtils.concat(part, section2, newLine);
            }
            part = TextUtils.concat(part, section3);
            // TextUtils.replace substitutes the app name for the placeholder while keeping any
            // styling spans in the sections, which String.format would drop.
            part = TextUtils.replace(part, new String[]{"%1$s"}, new String[]{appName});
            DialogManager.showMessageCancelable(activity.getText(R.string.text_impressum_title), part, true);
        } else if (itemId == R.string.text_item_bewerte_app) {
            AppUtils.openPlayStore(activity);
        } else if (itemId == R.string.text_item_werde_facebookfan) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(activity.getString(R.string.facebook_http_url)));
            activity.startActivity(browserIntent);
        } else if (itemId == R.string.text_item_twitter) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(activity.getString(R.string.twitter_http_url)));
            activity.startActivity(browserIntent);
        } else if (itemId == R.string.text_item_googleplus) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(activity.getString(R.string.googleplus_http_url)));
            activity.startActivity(browserIntent);
        } else if (itemId == R.string.text_item_faq) {
            activity.startActivity(new Intent(activity, FAQActivity.class));
        } else if (itemId == R.string.text_item_options) {
            // Options leaves the drawer open and returns false. When the shopping list is the
            // current fragment, it is told to reload and reapply its sync flags.
            closeDrawer = false;
            if (activity.getCurrentFragment() instanceof ShoppingListFragment) {
                ShoppingListFragment fragment = ShoppingListFragment.class.cast(activity.getCurrentFragment());
                fragment.requestReload();
                fragment.applySyncFlags();
            }
        } else if (itemId == R.string.text_item_widget) {
            DialogManager.showMessageCancelable(activity.getText(R.string.widget_dialog_title),
                    activity.getText(R.string.widget_dialog_text), true);
        } else if (itemId == R.string.text_item_what_new) {
            // The drawer stays open while the changelog loads, and the loading dialog lets the
            // user cancel the request.
            closeDrawer = false;
            final ChangelogRequest request = new ChangelogRequest();
            request.setListener(new ResponseListener<String>() {

                @Override
                public void onSuccess(String object, boolean fromCache) {
                    showChangelog(object, fromCache);
                }

                public void showChangelog(String object, boolean fromCache) {
                    // A cached response is ignored, so only a fresh network result replaces the
                    // loading dialog with the changelog.
                    if (!fromCache) {
                        DialogManager.dismissCurrent();
                        DialogManager.showMessageFull(activity.getString(R.string.dialog_whatsnew_title),
                                Html.fromHtml(object), null, true);
                    }
                }

                @Override
                public void onFailure(String message, boolean fromCache) {
                    DialogManager.dismissCurrent();
                    DialogManager.showEmptyDialog();
                }
            });
            // The installed version code is sent so the server can pick the matching changelog. If
            // the package cannot be found, no request is made and an empty dialog is shown
            // instead.
            try {
                request.requestVersion(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode);
                DialogManager.showOptionalDialog(activity.getString(R.string.dialog_changelogloading_title),
                        activity.getString(R.string.dialog_changelogloading), new BaseDialog.CancelCallback() {

                            @Override
                            public void onCancelled(Activity activity) {
                                request.cancelAll();
                            }
                        });
            } catch (PackageManager.NameNotFoundException e) {
                DialogManager.showEmptyDialog();
            }
        } else if (itemId == R.string.text_menu_strategiedervernunft) {
            DialogManager.showMessageCancelable(activity.getText(R.string.text_strategiedervernunft_title),
                    activity.getText(R.string.text_strategiedervernunft), true);
        } else if (itemId == R.string.text_item_profeatures) {
            activity.startActivity(ProFeaturesActivity.createIntent(activity));
        } else if (itemId == R.string.text_item_movefeatures) {
            activity.startActivity(MoveFeaturesActivity.createIntent(activity));
        } else if (itemId == R.string.text_item_usedlibraries) {
            activity.startActivity(new Intent(activity, LicencesActivity.class));
        } else if (itemId == R.string.text_item_log) {
            // Reads the whole log file and hands it to any app that accepts plain text through a
            // share intent. Read errors are only printed, so nothing is sent in that case.
            closeDrawer = false;
            if (AppLog.enabled) {
                try {
                    // Each line read gets its newline added back, because readLine strips it.
                    BufferedReader reader = new BufferedReader(new FileReader(PriceWidgetProvider.logFile));
                    String line = null;
                    StringBuilder stringBuilder = new StringBuilder();
                    while ((line = reader.readLine()) != null) {
                        stringBuilder.append(line).append('\n');
                    }
                    reader.close();

                    Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                    sendIntent.setType("text/plain").putExtra(android.content.Intent.EXTRA_TEXT, stringBuilder.toString());
                    activity.startActivity(sendIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else if (itemId == R.string.text_item_log_delete) {
            closeDrawer = false;
            if (AppLog.enabled) {
                // The toast shows the boolean returned by delete, so the user can see whether the
                // file was actually removed.
                Toast.makeText(activity, "Gel\u00f6scht: " + PriceWidgetProvider.logFile.delete(), Toast.LENGTH_SHORT).show();
            }
        } else {
            // Unknown ids and group headers with children end here, leaving the drawer open so the
            // list can expand or collapse the group.
            closeDrawer = false;
        }
        // Every action not flagged above closes all drawers once its dialog or activity has been
        // started.
        if (closeDrawer) {
            drawerLayout.closeDrawers();
        }
        return closeDrawer;
    }

    /**
     * Compares the installed version code with the latest one from the server config. A lower
     * installed code leads to the update dialog; an equal or higher one leads to the optional
     * dialog.
     */
    private void handleUpdateInfo(AppConfig config) {
        int configVersion = config.getLatestAppVersion();
        int versionCode;
        try {
            versionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            DialogManager.showEmptyDialog();
            return;
        }
        // Example: installed code one below the latest gives true, so the dialog offering the
        // store page is shown. A matching code goes to the else branch.
        if (versionCode < configVersion) {
            DialogManager.showUpdateDialog(new UpdateDialog2.UpdateListener() {

                @Override
                public void onUpdate() {
                    AppUtils.openPlayStore(activity);
                    DialogManager.dismissCurrent();
                }

                @Override
                public void onLater() {
                    DialogManager.dismissCurrent();
                }
            });
        } else {
            // Both buttons of this dialog only dismiss it, so no other action follows.
            DialogManager.showOptionalUpdateDialog(new UpdateDialog.UpdateDialogListener() {

                @Override
                public void onOkay() {
                    DialogManager.dismissCurrent();
                }

                @Override
                public void onClose() {
                    DialogManager.dismissCurrent();
                }
            });
        }
    }

    /**
     * Exposes the helper as a plain Activity for subclasses.
     */
    protected Activity getActivity() {
        return activity;
    }
}
