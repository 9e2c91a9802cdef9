/*
 * Reads one byte array through BStream in order: an unsigned byte, two little-endian four-byte
 * values, a float rebuilt from its raw bits, then one read past the end.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

public class BStreamTest
{
	@Test
	void readsLittleEndianWithTheTopByteAsSignAndThrowsPastTheEnd()
	{
		int bits = Float.floatToIntBits(1.5f);
		BStream stream = new BStream(new byte[] {(byte)0xfe, 1, 2, 3, 4, 0, 0, 0, (byte)0x80,
			(byte)bits, (byte)(bits >> 8), (byte)(bits >> 16), (byte)(bits >> 24)});
		assertEquals(254, stream.getUByte());
		assertEquals(0x04030201, stream.getULong());
		// The bytes 0, 0, 0, 0x80 set only the top bit, so the value comes back negative.
		assertEquals(Integer.MIN_VALUE, stream.getULong());
		assertEquals(1.5f, stream.getFloat());
		assertThrows(ArrayIndexOutOfBoundsException.class, stream::getUByte);
	}

} // end of class BStreamTest
