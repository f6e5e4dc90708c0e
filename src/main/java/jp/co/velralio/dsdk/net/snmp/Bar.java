package jp.co.velralio.dsdk.net.snmp;

import java.io.ByteArrayOutputStream;

/**
 *
 * Basic class for Abstract Syntax Notation encoding rules
 *
 */
public class Bar {
	/**
	 * Whole encoded item: tag at index 0, the length field from index 1, then the value.
	 */
	private byte[] bar;


	/**
	 * utility method to examine the length of the tag
	 * @param b bar object
	 * @param offset offset to the head of the value
	 */
	public static int getValueLength(byte[] b, int offset) {
		// Short form: the high bit is clear and the byte is the length. Long form: the low 7 bits
		// count 1 to 4 big-endian length bytes, so 82 01 2C is 300. Any other count yields 0.
		int tmp = offset+1;
		if ((b[tmp] & 0x80) == 0) {
			return b[tmp];
		}
		int ret = 0;
		switch (b[tmp] & 0x7f) {
		case 1:
			ret |= (b[tmp+1] & 0xff);
			break;
		case 2:
			ret |= ((b[tmp+1] & 0xff) << 8);
			ret |= (b[tmp+2] & 0xff);
			break;
		case 3:
			ret |= ((b[tmp+1] & 0xff) << 16);
			ret |= ((b[tmp+2] & 0xff) << 8);
			ret |= (b[tmp+3] & 0xff);
			break;
		case 4:
			ret |= ((b[tmp+1] & 0xff) << 24);
			ret |= ((b[tmp+2] & 0xff) << 16);
			ret |= ((b[tmp+3] & 0xff) << 8);
			ret |= (b[tmp+4] & 0xff);
			break;
		}
		return ret;
	}


	/**
	 * utility method to examine the offset to the next pair
	 * @param b byte data to read
	 * @param offset offset to the tag
	 */
	public static int getNextOffset(byte[] b, int offset) {
		int tmp = getValueLength(b, offset);
		if ((b[offset+1] & 0x80) == 0) {
			tmp += 2;
		}
		else {
			tmp += 2 + (b[offset+1] & 0x7f);
		}

		// Returns -1 when the next item would start at or past the end of b.
		if ((offset+tmp) < b.length) {
			return offset+tmp;
		}
		return -1;
	}


	/**
	 * Constructor
	 * @param b byte data
	 *
	 */
	public Bar(byte[] b) {
		bar = b;
	}


	/**
	 * Constructor
	 * @param tag tag
	 */
	public Bar(byte tag) {
		bar = new byte[2];
		bar[0] = tag;
		bar[1] = 0;
	}


	/**
	 * Constructor
	 * @param tag tag
	 * @param val value
	 */
	public Bar(byte tag, int val) {
		byte[] tmp = new byte[4];
		// The shift sign-extends the mask, and the byte cast keeps only the wanted byte, so tmp
		// holds val big-endian.
		for (int i=0; i<4; tmp[i]=(byte)((val&0xff000000>>i*8)>>(24-8*i)), i++);

		int blen = 4;

		// Leading zero bytes are dropped only while the next byte's high bit is clear, which keeps
		// the value positive: 200 becomes 00 C8, and 5 becomes 05. Negative values keep all four
		// bytes.
		for (int i=0; i<3; i++) {
			if (tmp[i] == 0 && (tmp[i+1]&0x80) == 0)
				blen--;
			else
				break;
		}

		int cnt = 2;
		bar = new byte[blen+cnt];
		bar[0] = tag;
		bar[1] = (byte)blen;

		if (blen>3) bar[cnt++] = tmp[0];
		if (blen>2) bar[cnt++] = tmp[1];
		if (blen>1) bar[cnt++] = tmp[2];
		bar[cnt] = tmp[3];
	}


	/**
	 * Constructor
	 * @param tag tag
	 * @param val value
	 */
	public Bar(byte tag, long val) {
		byte[] tmp = new byte[8];
		for (int i=0; i<8; tmp[i]=(byte)((val&0xff00000000000000L>>i*8)>>(56-8*i)), i++);

		int blen = 8;

		// Same trimming as the int form, over eight bytes.
		for (int i=0; i<7; i++) {
			if (tmp[i] == 0 && (tmp[i+1]&0x80) == 0)
				blen--;
			else
				break;
		}

		int cnt = 2;
		bar = new byte[blen+cnt];
		bar[0] = tag;
		bar[1] = (byte)blen;

		if (blen>7) bar[cnt++] = tmp[0];
		if (blen>6) bar[cnt++] = tmp[1];
		if (blen>5) bar[cnt++] = tmp[2];
		if (blen>4) bar[cnt++] = tmp[3];
		if (blen>3) bar[cnt++] = tmp[4];
		if (blen>2) bar[cnt++] = tmp[5];
		if (blen>1) bar[cnt++] = tmp[6];
		bar[cnt] = tmp[7];
	}


	/**
	 * Constructor
	 * @param tag tag
	 * @param val value
	 */
	public Bar(byte tag, String val) {
		setBar(tag,val.getBytes());
	}


	/**
	 * Constructor
	 * @param tag tag
	 * @param blist Bar object
	 */
	public Bar(byte tag, Bar blist) {
		setBar(tag,blist.getBar());
	}


	/**
	 * Constructor
	 * @param tag tag
	 * @param val value
	 */
	public Bar(byte tag, byte[] val) {
		setBar(tag,val);
	}


	/**
     * returns the bar
     * @return byte data for bar
     */
	public byte[] getBar() {
		return bar;
	}


	/**
     * returns tag
     * @return tag
     */
	public byte getTag() {
		return bar[0];
	}


	/**
     * returns the value
     * @return value contained in bar
     */
	public byte[] getValue() {
		// In long form, every byte after the length field is taken as the value.
		int index = 2;
		int len = 0;
		if ((bar[1]&0x80) == 0) {
			len = bar[1];
		}
		else {
			index += (bar[1]&0x7f);
			len = bar.length - index;
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		baos.write(bar, index, len);
		return baos.toByteArray();
	}


	/**
     * returns the value as integer
     * @return value as integer
     */
	public int getIntValue() {
		// Reads at most the first four value bytes big-endian without sign extension, so a single
		// byte FF gives 255.
		int val = 0;
		int len = getLength();
		int p = getOffset();

		if (len > 4) { len = 4; }
		for (int i=0; i<len; val |= ((bar[p]&0xff) << (8*(len-i-1))), i++, p++);
		return val;
	}


	/**
     * returns the value as long
     * @return value as long
     */
	public long getLongValue() {
		long val = 0;
		int len = getLength();
		int p = getOffset();
		if (len > 8) len = 8;
		for (int i=0; i<len; val |= (((long)(bar[p]&0xff) << (8*(len-i-1)))), i++, p++);
		return val;
	}


	/**
     * returns the value as String
     * @return value as String
     */
	public String getStringValue() {
		return new String(getValue());
	}


	/**
     * returns the length
     * @return length
     */
	public int getLength() {
		return getValueLength(bar, 0);
	}


	/**
     * returns the offset
     * @return offset
     */
	public int getOffset() {
		if ((bar[1]&0x80) == 0) {
			return 2;
		}
		else {
			return 2+(bar[1]&0x7f);
		}
	}


	/**
	 * A null value encodes as the tag with zero length.
	 */
	private void setBar(byte tag, byte[] val) {
		if (val == null) {
			bar = new byte[2];
			bar[0] = tag;
			bar[1] = 0;
		}
		else {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			baos.write(tag);
			byte[] tmp = getLen(val.length);
			baos.write(tmp,0,tmp.length);
			baos.write(val,0,val.length);
			bar = baos.toByteArray();
		}
	}


	/**
	 * Lengths under 128 take one byte. Larger ones take 0x80 ORed with the byte count, then the
	 * minimal big-endian bytes: 300 gives 82 01 2C.
	 */
	private byte[] getLen(int len) {
		byte[] tmp = null;

		if (len < 128) {
			tmp = new byte[1];
			tmp[0] = (byte)len;
		}
		else {
			int ilen = 0;
			byte[] btmp = new byte[4];
			btmp[0] = (byte)((0xff<<24&len)>>24);
			btmp[1] = (byte)((0xff<<16&len)>>16);
			btmp[2] = (byte)((0xff<<8&len)>>8);
			btmp[3] = (byte)(0xff&len);

			ilen = 4;

			for (int i=0; i<3; i++) {
				if (btmp[i] == 0)
					ilen--;
				else
					break;
			}

			tmp = new byte[1+ilen];
			int cnt = 0;
			tmp[cnt++] = (byte)(0x80|ilen);
			if (ilen>3) tmp[cnt++] = btmp[0];
			if (ilen>2) tmp[cnt++] = btmp[1];
			if (ilen>1) tmp[cnt++] = btmp[2];
			tmp[cnt] = btmp[3];
		}
		return tmp;
	}
}
