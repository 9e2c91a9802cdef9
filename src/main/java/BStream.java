/**
 * Reads unsigned bytes, little-endian 32-bit integers and floats in sequence from a byte array,
 * advancing one shared position.
 */
public final class BStream {
	byte[]data;
	int position = 0;
	public BStream(byte[]data) {
		this.data = data;
	}
	int getUByte() { return 0xff & data[position++]; }
	int getULong(){ return getUByte() | (getUByte() << 8)  |  (getUByte() << 16 ) | (getUByte() <<24);}
	float getFloat(){ return Float.intBitsToFloat(getULong());}

} // end of class BStream
