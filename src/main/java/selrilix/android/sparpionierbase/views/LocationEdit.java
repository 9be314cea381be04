/*
 * Lets the user pick a place by typed text, a recent-place suggestion, speech or GPS, and reports
 * progress and results through an OnLocationEditListener. Text goes to a PlaceSearch, whose
 * onPlaceFound answer sets selectedLocation, fills the field and stores the place in a recent list
 * capped at ten and persisted in a ContextCache. GPS clicks go through a LocationGuard whose
 * handler toggles this view's request on the shared LocationTracker, which answers via
 * requestLocation. The listener must be set before any input or GPS event, since most paths call
 * it without a null check.
 */
package selrilix.android.sparpionierbase.views;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import selrilix.android.sparpionierbase.R;
import selrilix.android.sparpionierbase.cache.ContextCache;
import selrilix.android.sparpionierbase.dialog.DialogManager;
import selrilix.android.sparpionierbase.dialog.MessageDialog;
import selrilix.android.sparpionierbase.location.GeoPlace;
import selrilix.android.sparpionierbase.location.LocationGuard;
import selrilix.android.sparpionierbase.location.LocationProvider;
import selrilix.android.sparpionierbase.location.LocationTracker;
import selrilix.android.sparpionierbase.location.PlaceSearch;
import selrilix.android.sparpionierbase.main.PermissionCallback;
import selrilix.android.sparpionierbase.main.StartActivityBase;
import selrilix.android.sparpionierbase.main.fragment.ActivityHelper;
import selrilix.android.sparpionierbase.main.fragment.AppUtils;
import selrilix.android.sparpionierbase.map.MapFragmentBase;
import selrilix.android.sparpionierbase.module.SpeechRecognizerHelper;
import selrilix.android.sparpionierbase.views.supportive.AutoCompleteAdapter;
import selrilix.android.sparpionierbase.views.supportive.ClickThrottle;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Custom input field for text based location input
 * Can use geocoding to look up places from text
 * Can use GPS information if linked to a button
 */

public class LocationEdit extends RelativeLayout implements LocationProvider, PlaceSearch.PlaceCallback {

    private AutoCompleteTextView searchField;
    private List<GPSButton> gpsButtons;
    private OnLocationEditListener listener;
    private PlaceSearch locationSearcher;
    /**
     * Holds the recent places newest first, mirrored by display name in recentAdapter, and is
     * reloaded from storage before each save.
     */
    private ArrayList<GeoPlace> recentLocations;
    private AutoCompleteAdapter recentAdapter;
    private LocationTracker gpsManager;
    private View microButton;
    private LocationGuard gpsRequester;
    /**
     * Set when a text or speech search starts and cleared in onPlaceFound, so focus loss and the
     * editor action don't start a second search meanwhile.
     */
    private boolean searchPending;
    private Activity activity;
    /**
     * The place last put into the field; comparing its display name with the current text tells
     * whether that text still needs a search.
     */
    private GeoPlace selectedLocation = null;
    /**
     * The recent list is stored under the key "GPRList" inside this cache.
     */
    private ContextCache storage = new ContextCache("GPSList");
    /**
     * Prevents a second setup, since initialize is public and also called by every constructor.
     */
    private boolean initialized = false;

    public LocationEdit(Context context) {
        super(context);
        initialize(context, null);
    }

    public LocationEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    public LocationEdit(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context, attrs);
    }

    public void initialize(Context context, AttributeSet attrs) {
        // Setup runs only for an Activity context outside the layout editor; otherwise every field
        // assigned here stays null.
        if (context instanceof Activity && !initialized && !isInEditMode()) {
            activity = (Activity) context;
            gpsManager = LocationTracker.getInstance();
            // This list must exist before inflateAndBind runs, because that method registers the
            // inflated GPS button into it.
            gpsButtons = new ArrayList<>();
            inflateAndBind();

            // Adds this view's request to the tracker if it is absent and removes it if present,
            // then syncs every button's spinner with the new state.
            Runnable gpsSwitchHandler = new Runnable() {
                @Override
                public void run() {
                    if (!gpsManager.hasRequest(LocationEdit.this))
                        gpsManager.addRequest(LocationEdit.this);
                    else
                        gpsManager.removeRequest(LocationEdit.this);
                    updateGpsSymbol();
                }
            };
            gpsRequester = new LocationGuard(activity, gpsSwitchHandler);

            storage.load(activity);
            Type placeArrayType = new TypeToken<ArrayList<GeoPlace>>() {
            }.getType();
            // The lookup yields null when nothing has been stored yet, hence the fallback to an
            // empty list.
            recentLocations = storage.get("GPRList", placeArrayType);
            if (recentLocations == null)
                recentLocations = new ArrayList<>();

            recentAdapter = new AutoCompleteAdapter(activity, searchField, recentLocations);
            searchField.setAdapter(recentAdapter);
            searchField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Suggestion rows are TextViews. A chosen display name that matches a recent
                    // place is searched by its coordinates, e.g. a stored place at 48.1, 11.5 is
                    // searched as "48.1 11.5".
                    TextView tv = (TextView) view;
                    if (tv != null) {
                        listener.onTextSearchStarted();
                        locationSearcher.search(expandLocationName(tv.getText().toString()));
                        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
                    }
                }
            });
            // Created after the item listener is installed; that listener and the ones below read
            // it only when they fire.
            locationSearcher = new PlaceSearch(activity, this);

            searchField.setOnFocusChangeListener(new OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Gaining focus forgets the selection, so a later focus loss searches the
                    // current text unless a search is already pending.
                    if (hasFocus)
                        selectedLocation = null;
                    else {
                        String inputText = searchField.getText().toString();

                        // A search starts only when none is pending and the text differs from the
                        // selected place's display name.
                        if (!searchPending && (selectedLocation == null || !inputText.equals(selectedLocation.getDisplayName()))) {
                            searchPending = true;
                            listener.onTextSearchStarted();
                            locationSearcher.search(inputText);
                        }
                    }
                }
            });

            searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Hides the soft keyboard before searching, and returning false leaves the
                    // default editor action handling in place.
                    imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);

                    String inputText = searchField.getText().toString();
                    if (!searchPending && (selectedLocation == null || !inputText.equals(selectedLocation.getDisplayName()))) {
                        searchPending = true;
                        listener.onTextSearchStarted();
                        locationSearcher.search(inputText);
                    }
                    return false;
                }
            });

            microButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (!ClickThrottle.acquireThrottle())
                        SpeechRecognizerHelper.startRecognition(activity, activity.getString(R.string.text_microphone_sayplace), new SpeechRecognizerHelper.SpeechResultCallback() {
                            @Override
                            public void onResult(boolean success, String text) {
                                if (success) {
                                    // Speech results skip the pending and selection checks and
                                    // always start a search.
                                    searchPending = true;
                                    listener.onTextSearchStarted();
                                    locationSearcher.search(text);
                                }
                            }
                        });
                }
            });

            initialized = true;
        }
    }

    private void inflateAndBind() {
        inflate(getContext(), R.layout.location_edit, this);

        microButton = findViewById(R.id.buttonMicro);

        GPSButton gpsButton = (GPSButton) findViewById(R.id.gpsButton);
        addGpsButton(gpsButton);

        searchField = (AutoCompleteTextView) findViewById(R.id.autocomplete_text);
    }

    /**
     * Shows the app-wide location's name, or empties the field when none is set; selectedLocation
     * is left as it was.
     */
    public void refreshFromAppLocation() {
        GeoPlace place = AppUtils.getLocation();
        if (place == null)
            searchField.setText("");
        else
            searchField.setText(place.getDisplayName());
    }

    public void addGpsButton(GPSButton gpsButton) {
        // Each button gets one listener, and adding the same instance again is ignored.
        if (!gpsButtons.contains(gpsButton)) {
            OnClickListener gpsButtonListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tracker's state is read after checkGps to tell the listener whether a
                    // GPS search is now running.
                    gpsRequester.checkGps(false);

                    if (LocationTracker.getInstance().hasRequest(LocationEdit.this))
                        listener.onGpsSearchStarted();
                    else
                        listener.onGpsSearchStopped();
                }
            };

            gpsButtons.add(gpsButton);
            gpsButton.setOnClickListener(gpsButtonListener);
        }
    }

    public void setOnLocationEditListener(OnLocationEditListener listener) {
        this.listener = listener;
    }

    /**
     * True shows every button's spinner, false shows every button's icon.
     */
    private void setGPSSymbol(boolean active) {
        if (active) {
            for (GPSButton button : gpsButtons)
                button.showProgress();
        } else
            for (GPSButton button : gpsButtons)
                button.showIcon();
    }

    private void updateGpsSymbol() {
        setGPSSymbol(gpsManager.hasRequest(this));
    }

    @Override
    public void requestLocation(GeoPlace place, boolean cached, LocationTracker.LocationStatus status) {
        // Compares by reference, so the same object arriving again is not reselected, while an
        // equal but new object is.
        if (place != null && place != selectedLocation) {
            String locationField = place.getDisplayName();

            searchField.setText(locationField);
            selectedLocation = place;
            listener.onLocationSelected(place);
            searchField.dismissDropDown();
        }

        // Runs for every callback, so the buttons always match whether the tracker still holds
        // this request.
        updateGpsSymbol();

        // Disabled GPS shows a GPS dialog, denied permission asks for it again, and failure shows
        // a message. Each of these ends the search for the listener, except a granted re-request,
        // which retries through the guard.
        if (status == LocationTracker.LocationStatus.NOT_ACTIVATED) {
            DialogManager.showGpsDialog(
                    activity.getText(R.string.dialog_gps_title),
                    activity.getText(R.string.dialog_gps),
                    false);
            listener.onGpsSearchStopped();
        } else if (status == LocationTracker.LocationStatus.PERMISSION_DENIED) {
            LocationTracker.getInstance().requestPermission(new PermissionCallback() {
                @Override
                public void onPermissionsResult(String[] permissions, int[] grantResults) {
                    // If request is cancelled, the result arrays are empty.
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        gpsRequester.runIfAvailable();
                    else {
                        // permission denied, disable functionality / show info
                        listener.onGpsSearchStopped();
                        DialogManager.showChoiceDialogRes(
                                R.string.dialog_gps_permission_denied_title,
                                R.string.dialog_gps_permission_denied,
                                R.string.dialog_permission_denied_button,
                                new MessageDialog.MessageDialogListener() {

                                    @Override
                                    public void onCloseClicked() {

                                    }

                                    @Override
                                    public void onButtonClicked() {
                                        DialogManager.dismissCurrent();
                                        // Opens the app settings screen for result so the user can
                                        // grant the permission there.
                                        AppUtils.getPageManager().startForResult(StartActivityBase.appSettingsIntent(), 6826);
                                    }
                                });
                    }
                }
            });
        } else if (status == LocationTracker.LocationStatus.FAILED) {
            DialogManager.showMessageRes(
                    R.string.dialog_gps_failed_title,
                    R.string.dialog_gps_failed);
            listener.onGpsSearchStopped();
        } else if (place == null && cached)
            listener.onGpsSearchStopped();
    }

    public void getGpsCoordinates() {
        listener.onGpsSearchStarted();
        // A false result from runIfAvailable withdraws the started signal at once.
        if (!gpsRequester.runIfAvailable())
            listener.onGpsSearchStopped();
    }

    public void setTextColor(int color) {
        searchField.setTextColor(color);
    }

    /**
     * Keeps the recent list newest first, free of duplicate names and capped at ten. The first
     * reverse puts the newest place at the end, so add appends the new place and remove(0) drops
     * the oldest; the second reverse restores newest-first order. Example: [A,B,C] becomes
     * [C,B,A], then [C,B,A,D], then [D,A,B,C].
     */
    private void saveRecentLocation(GeoPlace place) {
        Type placeArrayType = new TypeToken<ArrayList<GeoPlace>>() {
        }.getType();
        recentLocations = storage.get("GPRList", placeArrayType);
        if (recentLocations == null)
            recentLocations = new ArrayList<>();

        for (GeoPlace existing : recentLocations)
            if (existing.matchesName(place.getDisplayName())) {
                // Breaking right after the removal ends the loop before the iterator advances, so
                // at most one matching entry is removed.
                recentLocations.remove(existing);
                recentAdapter.remove(existing.getDisplayName());
                break;
            }

        Collections.reverse(recentLocations);
        recentLocations.add(place);

        // The adapter keeps its own list of names, and the new name goes to its top to match the
        // list order.
        recentAdapter.insert(place.getDisplayName(), 0);

        if (recentLocations.size() > 10)
            recentLocations.remove(0);
        Collections.reverse(recentLocations);

        storage.put("GPRList", recentLocations);
        storage.save();
    }

    /**
     * The display name of a recent place is replaced by "latitude longitude" text, and any other
     * input is returned unchanged.
     */
    private String expandLocationName(String name) {
        for (GeoPlace place : recentLocations)
            if (name.equals(place.getDisplayName())) {
                name = place.getLatitude() + " " + place.getLongitude();
                break;
            }
        return name;
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    public void clear() {
        searchField.setText("");
        selectedLocation = null;
    }

    /**
     * The first entry is the button inflated by inflateAndBind, which is added before any button
     * registered from outside.
     */
    public View getGPSView() {
        return gpsButtons.get(0);
    }

    @Override
    public void onPlaceFound(GeoPlace place) {
        searchPending = false;

        // The activity must implement ActivityHelper, or the cast below fails.
        if (place == null) { // no results?
            if (!(((ActivityHelper) activity).getCurrentFragment() instanceof MapFragmentBase)) { // on the map panel the current text is kept
                searchField.setText("");
                listener.onLocationSelected(null);
                selectedLocation = null;
            }
        } else {
            // A successful result is reported and then saved, which also moves an existing entry
            // with the same name to the top of the recent list.
            selectedLocation = place;
            searchField.setText(place.getDisplayName());

            listener.onLocationSelected(place);
            saveRecentLocation(place);
        }
    }

    /**
     * Receives results and search progress; onTextSearchStarted comes before every text or speech
     * search.
     */
    public interface OnLocationEditListener {
        void onLocationSelected(GeoPlace place); // will be null for failed search
        void onGpsSearchStarted();
        void onGpsSearchStopped();
        void onTextSearchStarted();
    }
}
