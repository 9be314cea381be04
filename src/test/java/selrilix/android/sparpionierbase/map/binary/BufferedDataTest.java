/*
 * Round-trip check of BufferedDataWriter and BufferedDataReader with 16-byte buffers, so the 650
 * bytes force many refills and split values across buffer boundaries.
 */
package selrilix.android.sparpionierbase.map.binary;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class BufferedDataTest {

	/** Values written across several small buffers come back in order, big-endian. */
	@Test
	public void roundTripAcrossBufferRefills() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		BufferedDataWriter writer = new BufferedDataWriter(out, 16);
		for (int i = 0; i < 50; i++) {
			writer.writeInt(i * 1000);
			writer.writeDouble(i + 0.25);
			writer.writeByte((byte) i);
		}
		writer.flush();
		// Each record is a 4-byte int, an 8-byte double and 1 byte, so 13 bytes × 50 = 650.
		assertEquals(50 * 13, out.size());
		assertEquals(0x88, out.toByteArray()[13 * 5 + 3] & 0xff); // 5000 = 0x1388, big-endian

		BufferedDataReader reader = new BufferedDataReader(new ByteArrayInputStream(out.toByteArray()), 16);
		for (int i = 0; i < 50; i++) {
			assertEquals(i * 1000, reader.readInt());
			// A delta of 0 works because i + 0.25 is exact in binary.
			assertEquals(i + 0.25, reader.readDouble(), 0);
			assertEquals((byte) i, reader.readByte());
		}
	}
}
