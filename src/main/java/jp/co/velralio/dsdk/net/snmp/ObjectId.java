package jp.co.velralio.dsdk.net.snmp;

import java.io.ByteArrayOutputStream;

/**
 *
 * ID of the object
 *
 */
public class ObjectId {
	private byte[] oid;

	/**
	 * Constructor
	 *
	 * @param obj byte data
	 */
	public ObjectId(byte[] obj) {
		oid = obj;
	}


	/**
	 * Constructor
	 *
	 * @param obj string data
	 */
	public ObjectId(String obj) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] tmp = string2ByteArray(obj);

		if (tmp.length >= 2) {
			if (tmp[0] == 1) {
				baos.write(40+tmp[1]);
				for (int i=2; i<tmp.length; i++)
					baos.write(tmp,i,1);
				oid = baos.toByteArray();
			}
			else
				oid = tmp;
		}
		else
			oid = tmp;
	}


	/**
	 * returns byte data for the object id
	 * @return byte data
	 */
	public byte[] toByteArray() {
		return oid;
	}


	/**
	 * returns the object id in string format
	 * @return object id in string format
	 */
	public String toString() {
		String ret = "";

		// A first byte under 40 reads as arc 0; otherwise it reads as 1 with 40 subtracted.
		if (oid[0] < 40) {
			ret += "0";
		}
		else {
			ret += "1";
		}

		ret += ".";
		ret += (oid[0]-40)&0xff;

		for (int i=1; i<oid.length; i++) {
			if ((oid[i]&0x80) == 0x80) {
				if ((i+1)<oid.length) {
					int num = 0;
					// A multi-byte arc carries 7 bits per byte, with the high bit set on all but
					// the last byte; 86 48 gives 840.
					for (; (oid[i]&0x80) == 0x80 && (i+1)<oid.length; i++)
						num = num*128+(oid[i]&0x7f);
					ret += ".";
					ret += num*128+(oid[i]&0xff);
				}
			}
			else {
				ret += ".";
				ret += oid[i]&0xff;
			}
		}
		return ret;
	}


	private byte[] string2ByteArray(String str) {
		int on = 0;
		int dot = 0;
		int num = 0;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			while (true) {
				if ((dot = str.indexOf('.',on)) == -1) {
					num = Integer.parseInt(str.substring(on));
				}
				else {
					num = Integer.parseInt(str.substring(on,dot),10);
					on = dot+1;
				}

				// Arcs under 128 take one byte; larger ones are base-128 with the high bit set on
				// each leading byte. Any unparsable arc, including an empty string, raises
				// IllegalArgumentException.
				if (num < 128) {
					baos.write(num);
				}
				else {
					for (int shift=28; shift>0; shift-=7)
						if ((num>>>shift) != 0) baos.write(0x80|((num>>>shift)&0x7f));
					baos.write(num%128);
				}
				if (dot == -1) break; // for the last number
			}
		} catch (Exception ex) {
			throw new IllegalArgumentException("bad object id: "+str);
		}
		return baos.toByteArray();
	}
}
