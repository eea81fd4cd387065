/*
 * Reads little-endian integers from byte arrays, copies a ByteBuffer's bytes into an array, fills
 * a buffer from a channel, and checks allocation sizes. All members are static and share no state;
 * safelyAllocate runs safelyAllocateCheck before casting the size to int.
 */
package symeto.planner.msppoi;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;

// Little-endian byte reading helpers
class POIUtils {
	static int getInt(byte[] buf, int offset) throws ArrayIndexOutOfBoundsException {
		int c1 = buf[offset++]&0xff;
		int c2 = buf[offset++]&0xff;
		int c3 = buf[offset++]&0xff;
		int c4 = buf[offset++]&0xff;
		// The masked bytes occupy separate 8-bit slots, so adding them equals OR-ing: bytes 01 02
		// 00 00 give 1 + 512 = 513. A high byte of 0x80 or more makes the result negative.
		return c1 + (c2<<8) + (c3<<16) + (c4 << 24);
	}

	static long getLong(byte[] buf, int offset) throws ArrayIndexOutOfBoundsException {
		long val = (buf[offset+7]&0xff);		// this conversion always yields only 8 bits, so it can't be negative
		// Walks from the second-highest byte down to offset, shifting left each time, so the byte
		// at offset ends up lowest.
		for (int i = offset+6; i >= offset; i--)
			val = (val<<8) | (buf[i]&0xff);
		return val;
	}

	static short getShort(byte[] buf, int offset) throws ArrayIndexOutOfBoundsException {
		int c1 = buf[offset++]&0xff;
		int c2 = buf[offset++]&0xff;
		return (short)(c1 + (c2<<8));
	}

	static byte[] toByteArray(ByteBuffer buf, int length) {
		// An array-backed buffer starting at index 0 is returned as is, without copying and
		// ignoring length; otherwise length bytes are read from the current position.
		if (buf.hasArray() && buf.arrayOffset() == 0)
			return buf.array();

		byte[] b = new byte[length];
		buf.get(b);
		return b;
	}

	static void readFully(ReadableByteChannel ch, ByteBuffer buf) throws IOException {
		for (int total = 0; ;) {
			int read = ch.read(buf);
			if (read<0)
				break;

			total += read;
			// Stops at end of stream or once the buffer is full; total counts only bytes read by
			// this call.
			if (total == buf.capacity() || buf.position() == buf.capacity())
				break;
		}
	}

	static byte[] safelyAllocate(long size, int maxSize) throws ArrayIndexOutOfBoundsException{
		safelyAllocateCheck(size, maxSize);
		// The check runs first, so size is at most maxSize and the int cast cannot truncate.
		return new byte[ (int) size];
	}

	static void safelyAllocateCheck(long size, int maxSize) throws ArrayIndexOutOfBoundsException {
		if (size < 0 || size > maxSize)
			throw new ArrayIndexOutOfBoundsException("bad allocate length "+size);
	}
}
