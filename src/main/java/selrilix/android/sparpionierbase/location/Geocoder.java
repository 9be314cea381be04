/*
 * Turns free-text queries into places, and coordinates into places, by calling a Nominatim server
 * over HTTP on AsyncTask background threads. Each task picks one server at random from
 * ServerConfig when it is built, reads the whole response body, hands each JSON address to
 * parseAddress and wraps the result in GeoPlace objects. Listeners are called from onPostExecute,
 * so they run on the UI thread, once per task. Failures never reach a listener as errors: reverse
 * geocoding falls back to a coordinate label, and search delivers a list, possibly partial, or
 * null.
 */
package selrilix.android.sparpionierbase.location;

import android.os.AsyncTask;

import selrilix.android.sparpionierbase.module.ServerConfig;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mapsforge.core.model.LatLong;

/**
 * Takes an address string and queries nominatim, to retrieve the corresponding location
 * coordinates, display name and postcode
 */
public class Geocoder {

    /**
     * Each call starts a fresh task and nothing cancels an earlier search, so a listener may still
     * get results for older queries.
     */
    public void search(String query, SearchResultListener listener) {
        new SearchGeocodeTask(query, listener).execute();
    }

    public static void reverseGeocode(LatLong latLong, ReverseGeocodeListener listener) {
        new ReverseGeocodeTask(latLong, listener).execute();
    }

    /**
     * Returns {label, postcode, country flag} as strings, any of which may be null. Example: road
     * Hauptstraße, house_number 5, postcode 12345, city Berlin and country_code de yield
     * "Hauptstraße 5, 12345 Berlin", "12345" and "true".
     */
    public static String[] parseAddress(JSONObject address) throws JSONException {
        String fullAddress = null;
        String postcode = null;
        String isInGermany = null;

        if (!address.isNull("address")) {
            // collect address information
            JSONObject adr = address.getJSONObject("address");

            // street
            fullAddress = "";
            // Only the first street-like field that is present is used, in this priority order.
            String[] streetFields = {"road", "residential", "pedestrian", "living_street", "footway"};
            for (String field : streetFields) {
                if (!adr.isNull(field)) {
                    fullAddress += adr.getString(field);
                    break;
                }
            }
            if (!adr.isNull("house_number")) {
                fullAddress += " " + adr.getString("house_number");
            }

            // city + postcode
            String postpart = "";
            // A boundary value replaces the postcode in the label and leaves the returned postcode
            // null.
            if (!adr.isNull("boundary")) {
                postpart = " " + adr.getString("boundary");
            } else if (!adr.isNull("postcode")) {
                // Only five-character codes are returned as the postcode; other lengths still
                // appear in the label, so "1234" is shown but the postcode stays null.
                if (adr.getString("postcode").length() == 5) {
                    postcode = adr.getString("postcode");
                }
                postpart = " " + adr.getString("postcode");
            }

            if (!adr.isNull("country_code")) {
                // The code is compared with "de", Germany's country code in lower case; any other
                // code gives "false", and a missing one leaves the flag null.
                isInGermany = Boolean.toString(adr.getString("country_code")
                        .equalsIgnoreCase(Locale.GERMANY.getCountry().toLowerCase(Locale.GERMANY)));
            }

            // The first of village, town, city and state that is present is appended, so a village
            // wins over a city.
            if (!adr.isNull("village")) {
                postpart += " " + adr.getString("village");
            } else if (!adr.isNull("town")) {
                postpart += " " + adr.getString("town");
            } else if (!adr.isNull("city")) {
                postpart += " " + adr.getString("city");
            } else if (!adr.isNull("state")) {
                postpart += " " + adr.getString("state");
            }
            // The comma only separates street and locality when both exist; with no street the
            // label is just "12345 Berlin" after trim.
            if (fullAddress.length() > 0 && postpart.length() > 0) {
                fullAddress += ",";
            }
            fullAddress += postpart;
            fullAddress = fullAddress.trim();
        } else if (!address.isNull("display_name")) {
            fullAddress = address.getString("display_name");
        } else if (address.has("error")) {
            fullAddress = "";
            isInGermany = Boolean.FALSE.toString();
        }
        return new String[]{fullAddress, postcode, isInGermany};
    }

    private static class ReverseGeocodeTask extends AsyncTask<Void, Void, Boolean> {
        private LatLong location;
        private ReverseGeocodeListener listener;
        private String resultName;
        private Boolean inGermany;
        private String postcode;
        private String serverUrl;

        public ReverseGeocodeTask(LatLong latLong, ReverseGeocodeListener geolistener) {
            location = latLong;
            listener = geolistener;

            // The server list must not be empty, because Random.nextInt(0) throws
            // IllegalArgumentException.
            Random rand = new Random();
            List<String> servers = ServerConfig.getNominatimServers();
            serverUrl = servers.get(rand.nextInt(servers.size()));
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Fallback label, kept whenever the request or the parsing fails.
            String locName = "Position:" + location.latitude + "," + location.longitude;

            // query nominatim
            String nominatimResult = null;
            String urlstring = serverUrl + "/reverse.php?format=json&lat="
                    + location.latitude
                    + "&lon=" + location.longitude
                    + "&zoom=18&addressdetails=1";
            URL url;

            try {
                url = new URL(urlstring);

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(7000);
                connection.setReadTimeout(7000);

                // Any 4xx or 5xx status is treated as no answer, which keeps the fallback label.
                if (connection.getResponseCode() >= 400) {
                    // request not ok
                    nominatimResult = null;
                } else {
                    // read information
                    BufferedInputStream is = new BufferedInputStream(connection.getInputStream());
                    Scanner s = new Scanner(is);
                    // The \\A delimiter makes the whole body a single token; an empty body throws
                    // NoSuchElementException, which the catch below turns into no answer.
                    nominatimResult = s.useDelimiter("\\A").next();
                    s.close();
                }
                connection.disconnect();
            } catch (IOException | java.util.NoSuchElementException e) {
                nominatimResult = null;
            }


            if (nominatimResult != null) {
                try {
                    JSONObject response = new JSONObject(nominatimResult);
                    String[] address = parseAddress(response);
                    locName = address[0];
                    postcode = address[1];
                    // The flag is set only when the reply had a country code or was an error
                    // reply; otherwise inGermany stays null.
                    if (address[2] != null) {
                        this.inGermany = Boolean.parseBoolean(address[2]);
                    }

                    // parseAddress returns a null label only when the reply has none of address,
                    // display_name or error.
                    if (locName == null) {
                        locName = "Position:" + location.latitude + "," + location.longitude;
                    }
                } catch (JSONException e) {
                    // malformed address :(
                }
            }
            resultName = locName;
            // The Boolean result goes unused: deliverResult ignores it and reads the fields set
            // above instead.
            return null;
        }

        protected void deliverResult(Boolean retCode) {
            // The place always keeps the queried coordinates, never coordinates from the server.
            listener.onLocation(new GeoPlace(resultName, postcode, location.latitude, location.longitude, inGermany));
        }

        @Override
        protected void onPostExecute(Boolean result) {
            deliverResult(result);
        }
    }


    private static class SearchGeocodeTask extends AsyncTask<Void, Void, Boolean> {
        private String query;
        private SearchResultListener listener;
        private List<GeoPlace> results;
        private String serverUrl;

        public SearchGeocodeTask(String query, SearchResultListener listener) {
            this.query = query;
            this.listener = listener;

            Random rand = new Random();
            List<String> servers = ServerConfig.getNominatimServers();
            serverUrl = servers.get(rand.nextInt(servers.size()));
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // query nominatim
            String encodedQuery;
            try {
                // UTF-8 is always supported, but if this path were taken it would return before
                // results is assigned, and the listener would get null.
                encodedQuery = URLEncoder.encode(query, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                return false;
            }

            return parseResults(fetchJson(encodedQuery));
        }

        private String fetchJson(String encodedQuery) {
            String nominatimResult = null;
            URL url;

            try {
                // Uses the same timeouts, status check and whole-body read as the reverse lookup;
                // any failure returns null.
                url = new URL(serverUrl + "/search2.php?qu=" + encodedQuery + "&addressdetails=1");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(7000);
                connection.setReadTimeout(7000);

                if (connection.getResponseCode() >= 400) {
                    // request not ok
                    nominatimResult = null;
                } else {
                    // read information
                    BufferedInputStream is = new BufferedInputStream(connection.getInputStream());
                    Scanner s = new Scanner(is);
                    nominatimResult = s.useDelimiter("\\A").next();
                    s.close();
                }
                connection.disconnect();
            } catch (IOException | java.util.NoSuchElementException e) {
                nominatimResult = null;
            }
            return nominatimResult;
        }

        private Boolean parseResults(String nominatimResult) {
            // A null body leaves results null, and that null is what the listener receives.
            if (nominatimResult == null) {
                return false;
            }

            // A fresh list is made for each parse; if a JSONException occurs later, the places
            // added so far are still delivered.
            results = new ArrayList<GeoPlace>();

            try {
                JSONArray resultArray = new JSONArray(nominatimResult);

                for (int i = 0; i < resultArray.length(); ++i) {
                    JSONObject element = resultArray.getJSONObject(i);
                    // Entries lacking a label or either coordinate are skipped silently.
                    if (element != null &&
                            !element.isNull("display_name") &&
                            !element.isNull("lon") &&
                            !element.isNull("lat")) {

                        String[] address = parseAddress(element);
                        String fullAddress = address[0];
                        String postcode = address[1];
                        Boolean inGermany = null;
                        if (address[2] != null) {
                            inGermany = Boolean.parseBoolean(address[2]);
                        }

                        Double latitude = element.getDouble("lat");
                        Double longitude = element.getDouble("lon");

                        // check for duplicates
                        boolean isDuplicate = false;
                        // An entry is dropped if an already kept place has the same label or
                        // exactly the same coordinates, so the first such duplicate in server
                        // order wins.
                        for (int j = 0; j < results.size(); ++j) {
                            if (results.get(j).matchesName(fullAddress) ||
                                    results.get(j).sameCoordinates(latitude, longitude)) {
                                isDuplicate = true;
                                break;
                            }
                        }

                        if (!isDuplicate)
                            results.add(new GeoPlace(fullAddress, postcode, latitude, longitude, inGermany));
                    }

                }
            } catch (JSONException e) {
                // malformed results :()
                return false;
            }

            return true;
        }

        protected void deliverResults(Boolean retCode) {
            // retCode is ignored, so listeners must handle null as well as an empty list.
            listener.onResults(results);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            deliverResults(result);
        }
    }

    /**
     * Interface for geocoder listeners, called async
     */
    public interface ReverseGeocodeListener {
        void onLocation(GeoPlace address);
    }

    /**
     * Interface for geocoder listeners, called async
     */
    public interface SearchResultListener {
        void onResults(List<GeoPlace> locations);
    }
}
