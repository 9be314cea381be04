/*
 * Static helpers for the map code: HTTP text download with optional xz decompression, connection
 * setup with timeouts, conversion of drawables to mapsforge bitmaps, and distance between two
 * coordinates.
 */
package selrilix.android.sparpionierbase.map;

import android.location.Location;
import android.support.v4.content.ContextCompat;

import selrilix.android.sparpionierbase.main.fragment.AppUtils;
import selrilix.android.sparpionierbase.map.marker.DrawableWrapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.tukaani.xz.XZInputStream;
import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;

public class MapUtils {

    /**
     * Reads the whole response into one string. readLine drops line terminators, so lines are
     * joined without separators, and decoding uses the platform default charset.
     */
    public static String readUrl(URL url, boolean xz) throws IOException {
	StringBuilder buffer = new StringBuilder();
	HttpURLConnection connection = openConnection(url);
        InputStream inputStream = connection.getInputStream();
        if (xz) {
            // With xz set, the raw stream is unpacked with XZInputStream before text decoding.
            inputStream = new XZInputStream(inputStream);
        }
	BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
	String line;

	while ((line = reader.readLine()) != null) {
	    buffer.append(line);
	}

	// A failure while closing is ignored because the content has already been read.
	try {
	    reader.close();
	} catch (IOException e) {
	}

	connection.disconnect();

	return buffer.toString();
    }

    public static HttpURLConnection openConnection(URL url) throws IOException {
	HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
	// Connecting and reading each throw after 10 seconds without progress.
	urlConnection.setConnectTimeout(10000);
	urlConnection.setReadTimeout(10000);
	return urlConnection;
    }

    public static Bitmap loadIconBitmap(int drawableId) {
	return AndroidGraphicFactory.convertToBitmap(ContextCompat.getDrawable(AppUtils.getAppContext(), drawableId));
    }

    public static Bitmap createBitmap(int drawableId, int colorId) {
	// The tinted drawable is wrapped in DrawableWrapper before conversion.
	return AndroidGraphicFactory.convertToBitmap(new DrawableWrapper(AppUtils.getTintedDrawable(drawableId, colorId)));
    }

    public static float distanceMeters(LatLong first, LatLong second) {
	final float[] result = new float[1];
	// Location.distanceBetween writes the distance in meters into result[0].
	Location.distanceBetween(first.latitude, first.longitude, second.latitude, second.longitude, result);
	return result[0];
    }

}
