/*
 * Reads big-endian ints, doubles and raw bytes from an input stream through a fixed-size byte
 * buffer that is refilled only when a read needs more bytes than remain. The buffer's limit stays
 * at its capacity, so the unread bytes always run from the position to the limit. When the stream
 * runs dry, endMarker records where the valid data ends, and later reads that would pass it fail
 * with an IOException.
 */
package selrilix.android.sparpionierbase.map.binary;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Class to read binary data through a byte buffer. For each read operation
 * all necessary bytes have to be in the buffer.
 */
public class BufferedDataReader {

	private final InputStream input;
	private final ByteBuffer buffer;
	/**
	 * -1 while the stream has not run out; otherwise the buffer index just past the last valid
	 * byte, where 0 means no bytes came in.
	 */
	private int endMarker = -1;

	public BufferedDataReader(InputStream input, int size) throws IOException {
		this.buffer = ByteBuffer.allocate(size);
		this.input = input;
		fill(0);
	}

	/**
	 * Reads until the buffer is full from offset to its limit or the stream ends, then rewinds the
	 * position so reading restarts at index 0.
	 */
	private void fill(int offset) throws IOException {
		int bytesToFill = buffer.limit() - offset;
		int bytesFilled = 0;
		int bytesRead = 0;
		while (bytesFilled < bytesToFill) {
			bytesRead = input.read(buffer.array(), offset + bytesFilled,
					bytesToFill - bytesFilled);
			if (bytesRead == -1) {
				break;
			}
			bytesFilled += bytesRead;
		}
		if (bytesFilled == 0) {
			endMarker = 0;
		} else if (bytesFilled < bytesToFill) {
			endMarker = offset + bytesFilled;
		}
		((Buffer) buffer).position(0);
	}

	/**
	 * The first check fails fast when the end is already known; the second catches a refill that
	 * came up short. A count larger than the buffer can never be satisfied.
	 */
	private void ensureAvailable(final int count) throws IOException {
		checkAvailable(count);

		final int remaining = buffer.remaining();
		if (remaining == 0) {
			fill(0);
		} else if (remaining < count) {
			// Example: with a buffer of 8 and position 6, readInt finds 2 bytes left; those 2 move
			// to the front and fill(2) loads 6 more.
			compact();
			fill(remaining);
		}

		checkAvailable(count);
	}

	private void checkAvailable(final int count) throws IOException {
		if (endMarker != -1 && (endMarker - buffer.position()) < count) {
			throw new IOException("End of stream reached! Remaining bytes: "
					+ (endMarker - buffer.position()) + ", queried: " + count);
		}
	}

	private void compact() {
		byte[] arr = buffer.array();
		System.arraycopy(arr, buffer.position(), arr, 0, buffer.remaining());
	}

	public byte readByte() throws IOException {
		ensureAvailable(1);
		return buffer.get();
	}

	public void readBytes(byte[] bytes) throws IOException {
		ensureAvailable(bytes.length);
		buffer.get(bytes);
	}

	public int readInt() throws IOException {
		ensureAvailable(4);
		return buffer.getInt();
	}

	public double readDouble() throws IOException {
		ensureAvailable(8);
		return buffer.getDouble();
	}
}
