/*
 * Value object for a geographic point with an optional display name, postcode and a flag taken
 * from the last constructor argument, stored by both Gson and Java serialization. Every shorter
 * constructor delegates down to the five-argument one and fills the missing parts with null or an
 * empty name. Equality and hashing look only at latitude and longitude, so two places with the
 * same coordinates but different names count as equal.
 */
package selrilix.android.sparpionierbase.location;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import org.mapsforge.core.model.LatLong;

/**
 * Holds information about a place on earth.
 * This includes coordinates, a postcode+place name and whether it lies in Germany.
 */
public class GeoPlace implements Serializable {
    private static final long serialVersionUID = 3178956349979254250L;

    /**
     * Gson reads and writes these fields under the keys given in SerializedName, not the field
     * names, so a field can be renamed freely but editing a key changes the JSON format.
     */
    @SerializedName("mDisplayName")
    private String displayName;

    @SerializedName("z")
    private String zip;

    @SerializedName("y")
    private Boolean selected;

    @SerializedName("mLatitude")
    private Double latitude;

    @SerializedName("mLongitude")
    private Double longitude;

    public GeoPlace(Double lat, Double lng) {
        this(lat, lng, null);
    }

    public GeoPlace(Double lat, Double lng, String zip) {
        // Coordinate-only places get an empty display name rather than null, which matters for
        // matchesName.
        this("", zip, lat, lng);
    }

    public GeoPlace(String name, Double lat, Double lng) {
        this(name, null, lat, lng);
    }

    public GeoPlace(String name, String zip, Double lat, Double lng) {
        this(name, zip, lat, lng, null);
    }

    public GeoPlace(String name, String zip, Double lat, Double lng, Boolean isInGermany) {
        this.displayName = name;
        this.zip = zip;
        this.latitude = lat;
        this.longitude = lng;
        // The last argument is stored in selected, so it stays null for every shorter constructor.
        this.selected = isInGermany;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Boolean getSelected() {
        return selected;
    }

    public String getPostcode() {
        // Null and empty zip both fall back to the fixed placeholder, so callers never get null or
        // an empty string here.
        if (this.zip == null || this.zip.isEmpty()) {
            return "00000";
        }

        return this.zip;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public LatLong toLatLong() {
        return new LatLong(latitude, longitude);
    }

    public boolean sameCoordinates(Double lat, Double lng) {
        // Double.equals compares exact values, so 52.5 and 52.50001 differ; two nulls count as the
        // same.
        boolean sameLat = this.latitude == null ? lat == null : this.latitude.equals(lat);
        boolean sameLng = this.longitude == null ? lng == null : this.longitude.equals(lng);

        return sameLat && sameLng;
    }

    public boolean matchesName(String name) {
        return this.displayName == null ? name == null : this.displayName.equals(name);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof GeoPlace) {
            GeoPlace other = (GeoPlace) obj;

            // Name, zip and selected are ignored, so only the coordinates decide equality.
            return sameCoordinates(other.getLatitude(), other.getLongitude());
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Both coordinates are unboxed, so a place missing either one throws NullPointerException
        // here; equal places share a hash because equals uses the same two values.
        return this.latitude.hashCode() ^ this.longitude.hashCode();
    }

    /**
     * @param place Geo place to be checked
     * @return true, if no valid geo place is given
     */
    public static boolean isMissingCoordinates(GeoPlace place) {
        return place == null || place.getLatitude() == null || place.getLongitude() == null;
    }

}
