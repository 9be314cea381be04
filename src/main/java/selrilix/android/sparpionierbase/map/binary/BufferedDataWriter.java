/*
 * Collects ints, doubles and raw bytes in a fixed-size byte buffer and writes the buffered bytes
 * to the output stream in one call when the next value does not fit. Callers must call flush()
 * after the last write, or any bytes still buffered never reach the stream.
 */
package selrilix.android.sparpionierbase.map.binary;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Class to write binary data through a byte buffer. For each write operation
 * all necessary bytes are written to the buffer.
 */
public class BufferedDataWriter {

	private final OutputStream output;
	private final ByteBuffer buffer;

	public BufferedDataWriter(OutputStream output, int size) {
		this.output = output;
		this.buffer = ByteBuffer.allocate(size);
	}

	/**
	 * Example: with a buffer of 8 and 6 bytes used, writeDouble first writes those 6 bytes out.
	 */
	private void ensureCapacity(final int bytes) throws IOException {
		if (buffer.remaining() < bytes) {
			flush();
		}
	}

	/**
	 * Writes only the bytes from index 0 up to the position, then rewinds; does not flush the
	 * underlying stream.
	 */
	public void flush() throws IOException {
		if (buffer.position() != 0) {
			output.write(buffer.array(), 0, buffer.position());
			((Buffer) buffer).position(0);
		}
	}

	public void writeByte(byte b) throws IOException {
		ensureCapacity(1);
		buffer.put(b);
	}

	/**
	 * The array must be no longer than the buffer, since one flush empties it at most.
	 */
	public void writeBytes(byte[] bytes) throws IOException {
		ensureCapacity(bytes.length);
		buffer.put(bytes);
	}

	public void writeInt(int i) throws IOException {
		ensureCapacity(4);
		buffer.putInt(i);
	}

	public void writeDouble(double d) throws IOException {
		ensureCapacity(8);
		buffer.putDouble(d);
	}
}
