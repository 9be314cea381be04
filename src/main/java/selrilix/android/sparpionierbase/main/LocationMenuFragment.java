/*
 * Base for fragments whose options menu contains R.id.menu_localize, with a LocationEdit as its
 * action view. onCreateOptionsMenu hooks the item so that every other menu item is hidden while
 * the location line is open and shown again when it closes, and then sets up the LocationEdit. The
 * line opens by itself at startup or when no app location is known, starting a GPS lookup.
 * Selecting a location or pausing the fragment closes it. Subclasses can ask whether the
 * LocationTracker holds a request for the edit, or remove that request.
 */
package selrilix.android.sparpionierbase.main;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import selrilix.android.sparpionierbase.R;
import selrilix.android.sparpionierbase.location.GeoPlace;
import selrilix.android.sparpionierbase.location.LocationTracker;
import selrilix.android.sparpionierbase.main.fragment.ActivityHelper;
import selrilix.android.sparpionierbase.main.fragment.AppUtils;
import selrilix.android.sparpionierbase.main.fragment.BaseFragment;
import selrilix.android.sparpionierbase.views.LocationEdit;

import java.util.ArrayList;
import java.util.List;

/**
 * Hält den Menüeintrag für die Lokalisierung bereit.
 * <p/>
 * Wenn aufgeklappt, erscheint eine Eingabezeile für den Ort.
 */
public abstract class LocationMenuFragment extends BaseFragment implements LocationEdit.OnLocationEditListener {
    /**
     * Action view of the localize item, assigned in initLocationEdit, so it is null until the
     * options menu is created. LocationTracker uses it as the key for requests.
     */
    protected LocationEdit locationEdit;
    private MenuItem localizeItem;

    @Override
    public View createViewWithTitleRes(LayoutInflater inflater, ViewGroup container, Bundle bundle, int menu, int layout, int title) {
        return super.createViewWithTitleRes(inflater, container, bundle, menu, layout, title);
    }

    @Override
    public void onPause() {
        setLocalizeVisible(false);
        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        localizeItem = menu.findItem(R.id.menu_localize);
        // The list is built once per menu creation, so items added to the menu later are not
        // hidden or shown by the listener.
        final List<MenuItem> otherItems = new ArrayList<MenuItem>();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getItemId() != R.id.menu_localize)
                otherItems.add(menu.getItem(i));
        }
        //noinspection deprecation
        MenuItemCompat.setOnActionExpandListener(localizeItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                for (MenuItem item : otherItems)
                    item.setVisible(true);

                // Closing the line also calls ActivityHelper.navigateTo with the hosting activity.
                ActivityHelper.navigateTo(activity);
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                for (MenuItem item : otherItems)
                    item.setVisible(false);

                return true;
            }
        });
        initLocationEdit();
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Uses locationEdit as the key, so the result is only meaningful after onCreateOptionsMenu has
     * run.
     */
    protected boolean hasLocationRequest() {
        return LocationTracker.getInstance().hasRequest(locationEdit);
    }

    protected void removeLocationRequest() {
        LocationTracker.getInstance().removeRequest(locationEdit);
    }

    protected void setLocalizeVisible(boolean visible) {
        // Before the menu exists, localizeItem is null and the call does nothing; this covers
        // onPause running without a menu.
        if (localizeItem != null) {
            if (visible)
                //noinspection deprecation
                MenuItemCompat.expandActionView(localizeItem);
            else
                //noinspection deprecation
                MenuItemCompat.collapseActionView(localizeItem);
        }
    }

    /**
     * The search callbacks are empty hooks for subclasses; only onLocationSelected acts here, by
     * closing the line.
     */
    @Override
    public void onGpsSearchStarted() {
    }

    @Override
    public void onGpsSearchStopped() {
    }

    @Override
    public void onTextSearchStarted() {
    }

    @Override
    public void onLocationSelected(GeoPlace location) {
        setLocalizeVisible(false);
    }

    private void initLocationEdit() {

        locationEdit = (LocationEdit) MenuItemCompat.getActionView(localizeItem);
        locationEdit.initialize(activity, null);
        locationEdit.setOnLocationEditListener(this);
        locationEdit.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
        locationEdit.refreshFromAppLocation();
        // A tutorial argument takes priority and keeps the line closed. Otherwise the "Startup"
        // intent extra opens the line and starts GPS once; removing the extra stops later menu
        // creations from repeating this. Failing both, a missing app location opens the line and
        // starts GPS on every menu creation.
        if (hasTutorialArg()) {
            setLocalizeVisible(false);
        } else {
            if (activity.getIntent().hasExtra("Startup")) {
                setLocalizeVisible(true);
                locationEdit.getGpsCoordinates();
                activity.getIntent().removeExtra("Startup");
            } else if (AppUtils.getLocation() == null) {
                setLocalizeVisible(true);
                locationEdit.getGpsCoordinates();
            }
        }
    }
}
