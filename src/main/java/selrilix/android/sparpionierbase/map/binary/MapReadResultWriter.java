/*
 * Serializes one MapReadResult to an output stream in the binary layout that MapReadResultReader
 * reads back. The water flag goes first, then the count and records of the points of interest,
 * then the count and records of the ways. Each record is written field by field, and tags are
 * written as length-prefixed UTF-8 strings. The field order here and in the reader must stay
 * identical, or every later field is read misaligned.
 */
package selrilix.android.sparpionierbase.map.binary;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.OutputStream;

import selrilix.android.sparpionierbase.main.fragment.AppUtils;

import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Tag;
import org.mapsforge.map.datastore.MapReadResult;
import org.mapsforge.map.datastore.PointOfInterest;
import org.mapsforge.map.datastore.Way;

public class MapReadResultWriter {

	private MapReadResult mapData;
	private BufferedDataWriter writer;

    public MapReadResultWriter(MapReadResult mapData, OutputStream outputStream) {
		this.mapData = mapData;
		this.writer = new BufferedDataWriter(outputStream, 64 * 1024);
	}

	/**
	 * Points and ways are read straight from the result's own lists; the reader later puts them
	 * back into a single bundle.
	 */
	public void write() throws IOException {
		writer.writeByte(booleanToByte(mapData.isWater));

		writer.writeInt(mapData.pointOfInterests.size());
		for (PointOfInterest poi : mapData.pointOfInterests) {
			writePointOfInterest(poi);
		}
		writer.writeInt(mapData.ways.size());
		for (Way way : mapData.ways) {
			writeWay(way);
		}

		// Without this flush, the bytes still in the buffer would never reach the stream.
		writer.flush();
	}

	/**
	 * A key or value whose UTF-8 bytes exceed 255 throws; fields written before it may already be
	 * in the buffer.
	 */
	private void writeTag(Tag tag) throws IOException {
		byte[] b = tag.key.getBytes(AppUtils.UTF8_CHARSET);
		if (b.length > 0xff) {
			throw new NotSerializableException("String \"" + tag.key
					+ "\" too long");
		}
		// Example: a length of 200 is stored as the byte -56, and the reader's 0xff mask restores
		// 200.
		writer.writeByte((byte) b.length);
		writer.writeBytes(b);

		b = tag.value.getBytes(AppUtils.UTF8_CHARSET);
		if (b.length > 0xff) {
			throw new NotSerializableException("String \"" + tag.value
					+ "\" too long");
		}
		writer.writeByte((byte) b.length);
		writer.writeBytes(b);
	}

	private void writePointOfInterest(PointOfInterest poi) throws IOException {
		writer.writeByte(poi.layer);
		writer.writeDouble(poi.position.latitude);
		writer.writeDouble(poi.position.longitude);

		writer.writeInt(poi.tags.size());
		for (final Tag t : poi.tags) {
			writeTag(t);
		}
	}

	private void writeWay(Way way) throws IOException {
		writer.writeByte(way.layer);

		// The flag byte tells the reader whether two label doubles follow.
		if (way.labelPosition != null) {
			writer.writeByte((byte) 1);
			writer.writeDouble(way.labelPosition.latitude);
			writer.writeDouble(way.labelPosition.longitude);
		} else {
			writer.writeByte((byte) 0);
		}

		// Mirrors the reader's nesting: outer list count, then each inner count followed by its
		// coordinate pairs.
		writer.writeInt(way.latLongs.length);
		for (final LatLong[] l : way.latLongs) {
			writer.writeInt(l.length);
			for (final LatLong ll : l) {
				writer.writeDouble(ll.latitude);
				writer.writeDouble(ll.longitude);
			}
		}

		writer.writeInt(way.tags.size());
		for (final Tag t : way.tags) {
			writeTag(t);
		}
	}

	/**
	 * Maps true to 1 and false to 0, the only two values the reader accepts.
	 */
	private static byte booleanToByte(boolean b) {
		return b ? ((byte) 1) : 0;
	}
}
