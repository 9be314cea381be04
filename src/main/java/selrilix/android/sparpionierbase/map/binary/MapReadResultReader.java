/*
 * Rebuilds a MapReadResult from the binary layout that MapReadResultWriter produces: a water flag,
 * then the points of interest, then the ways, each list preceded by its count. Every record is
 * decoded field by field in the same order it was written, and all points and ways end up in one
 * PoiWayBundle. A flag other than 0 or 1, a negative count or a premature end of stream throws an
 * exception instead of returning partial data.
 */
package selrilix.android.sparpionierbase.map.binary;

import java.io.IOException;
import java.io.InputStream;
import java.io.NotSerializableException;
import java.util.ArrayList;
import java.util.List;

import selrilix.android.sparpionierbase.main.fragment.AppUtils;

import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Tag;
import org.mapsforge.map.datastore.MapReadResult;
import org.mapsforge.map.datastore.PoiWayBundle;
import org.mapsforge.map.datastore.PointOfInterest;
import org.mapsforge.map.datastore.Way;

public class MapReadResultReader {

	private BufferedDataReader reader;

    public MapReadResultReader(InputStream istream) throws IOException {
		reader = new BufferedDataReader(istream, 64 * 1024);
	}

    public MapReadResult read() throws IOException {

		MapReadResult result = new MapReadResult();

		// Only 0 and 1 are accepted, which catches a stream that does not start with this layout.
		byte b = reader.readByte();
		if (b != 0 && b != 1) {
			throw new NotSerializableException();
		}
		result.isWater = b != 0;

		// Counts are signed big-endian ints, so a corrupt value can come out negative and is
		// rejected before it is used as a list capacity.
		int count = reader.readInt();
		if (count < 0) {
			throw new NotSerializableException();
		}
		List<PointOfInterest> pois = new ArrayList<PointOfInterest>(count);
		for (int i = 0; i < count; i++) {
			pois.add(readPointOfInterest());
		}

		count = reader.readInt();
		if (count < 0) {
			throw new NotSerializableException();
		}
		List<Way> ways = new ArrayList<Way>(count);
		for (int i = 0; i < count; i++) {
			ways.add(readWay());
		}

		result.add(new PoiWayBundle(pois, ways));

		return result;
	}

	/**
	 * Layout: layer byte, latitude and longitude doubles, tag count, then the tags.
	 */
	private PointOfInterest readPointOfInterest() throws IOException {
		byte layer = reader.readByte();

		LatLong position = readLatLong();

		int count = reader.readInt();
		if (count < 0) {
			throw new NotSerializableException();
		}
		List<Tag> tags = new ArrayList<Tag>(count);
		for (int i = 0; i < count; i++) {
			tags.add(readTag());
		}
		return new PointOfInterest(layer, tags, position);
	}

	private Way readWay() throws IOException {
		byte layer = reader.readByte();

		// Any nonzero byte means a label position follows; 0 means none.
		boolean labelFlag = reader.readByte() != 0;
		LatLong labelPosition = null;
		if (labelFlag) {
			labelPosition = readLatLong();
		}

		int count = reader.readInt();
		if (count < 0) {
			throw new NotSerializableException();
		}
		// Each way holds a count of coordinate lists, and each list carries its own count followed
		// by that many latitude and longitude pairs.
		LatLong[][] latLongs = new LatLong[count][];
		for (int i = 0; i < latLongs.length; ++i) {
			int count2 = reader.readInt();
			if (count2 < 0) {
				throw new NotSerializableException();
			}
			LatLong[] latLongs2 = new LatLong[count2];
			for (int j = 0; j < latLongs2.length; ++j) {
				latLongs2[j] = readLatLong();
			}
			latLongs[i] = latLongs2;
		}

		count = reader.readInt();
		if (count < 0) {
			throw new NotSerializableException();
		}
		List<Tag> tags = new ArrayList<Tag>(count);
		for (int i = 0; i < count; i++) {
			tags.add(readTag());
		}
		return new Way(layer, tags, latLongs, labelPosition);
	}

	private LatLong readLatLong() throws IOException {
		double latitude = reader.readDouble();
		double longitude = reader.readDouble();
		return new LatLong(latitude, longitude);
	}

	/**
	 * Example: a stored length byte of 0xC8 reads as -56 and becomes 200 after the mask.
	 */
	private Tag readTag() throws IOException {
		// lengths are written as unsigned bytes (up to 255)
		int keyLength = reader.readByte() & 0xff;
		byte[] keyBytes = new byte[keyLength];
		reader.readBytes(keyBytes);
		String key = new String(keyBytes, AppUtils.UTF8_CHARSET);

		int valueLength = reader.readByte() & 0xff;
		byte[] valueBytes = new byte[valueLength];
		reader.readBytes(valueBytes);
		String value = new String(valueBytes, AppUtils.UTF8_CHARSET);

		return new Tag(key, value);
	}

}
