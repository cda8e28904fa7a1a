/*
 * Holds a coordinate pair with an optional place name, reads it from the server's "location" JSON,
 * and turns it into display text. A null place name means "no name", so the text falls back to the
 * formatted coordinates.
 */
package is.move.ltbl.pipi.models;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A point with an optional place name, as the server's "location" object carries it.
 */
public class Location implements Serializable {
    private static final long serialVersionUID = 1L;

    private double latitude;
    private double longitude;
    private String placeName;

    public Location(double latitude, double longitude) {
        this(latitude, longitude, null);
    }

    public Location(double latitude, double longitude, String placeName) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.placeName = placeName;
    }

    public static Location fromJSON(JSONObject json) throws JSONException {
        // An absent or empty "place" becomes null, so getLocationText shows coordinates instead of
        // an empty string; encryptLocation writes null back as "", which reads back as null here.
        String place = json.optString("place", "");
        return new Location(json.getDouble("latitude"), json.getDouble("longitude"), place.equals("") ? null : place);
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setPlaceName(String placeName) {
        this.placeName = placeName;
    }

    public String getPlaceName() {
        return placeName;
    }

    /**
     * The place name when there is one, otherwise the coordinates.
     */
    public String getLocationText() {
        if (placeName != null) {
            return placeName;
        }
        // Locale.US keeps '.' as the decimal separator on every device; for example, 37.5 and
        // 127.0 give "37.50000, 127.00000".
        return String.format(java.util.Locale.US, "%.5f, %.5f", latitude, longitude);
    }
}
