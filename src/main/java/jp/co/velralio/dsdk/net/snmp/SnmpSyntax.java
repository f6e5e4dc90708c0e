/*
 * A small BER encoder and decoder for SNMP, in which each node holds a one-byte tag. Base holds a
 * leaf value, and Sequence holds an ordered list of child nodes. getData encodes recursively as
 * tag, length, then content. The byte[] constructors parse the other way: Sequence cuts its
 * content into children at the offsets from Bar.getNextOffset and picks Sequence or Base for each
 * child by its tag. Conversion of values to and from content bytes is done by Bar.
 */
package jp.co.velralio.dsdk.net.snmp;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

public abstract class SnmpSyntax {

	/**
	 * ASN.1 universal tags.
	 */
	public final static byte VAR_BOOL = 0x01;
	public final static byte VAR_INTEGER = 0x02;
	public final static byte VAR_BITSTRING = 0x03;
	public final static byte VAR_OCTEDSTRING = 0x04;
	public final static byte VAR_NULL = 0x05;
	public final static byte VAR_OID = 0x06;
	public final static byte VAR_SEQUENCE = 0x30;

	/**
	 * SNMP application-class tags.
	 */
	public final static byte VAR_IPADDRESS = 0x40;
	public final static byte VAR_GAUGE = 0x41;
	public final static byte VAR_UNSINED = 0x42;
	public final static byte VAR_TIMETICKS = 0x43;
	public final static byte VAR_OPAQUE = 0x44;
	public final static byte VAR_NSAP = 0x45;
	public final static byte VAR_COUNTER64 = 0x46;
	public final static byte VAR_UINTEGER = 0x47;
	public final static byte VAR_FLOAT = 0x48;
	public final static byte VAR_DOUBE = 0x49;

	/**
	 * PDU tags; they have the same values as SnmpPacket's message-type constants.
	 */
	public final static byte MSG_GET = (byte) 0xa0;
	public final static byte MSG_GETNEXT = (byte) 0xa1;
	public final static byte MSG_GETRESPONSE = (byte) 0xa2;
	public final static byte MSG_SET = (byte) 0xa3;
	public final static byte MSG_TRAP = (byte) 0xa4;

	protected byte tag;

	protected SnmpSyntax(byte type) {
		tag = type;
	}

	protected SnmpSyntax(byte[] data) {
		// Only the tag byte is read here; each subclass parses the length and content itself.
		tag = data[0];
	}

	public byte getTag() {
		return tag;
	}

	/**
	 * Prefixes the value with this node's tag and length. For example, a 200-byte value gets the
	 * length bytes 0x81 0xC8, and a 300-byte value gets 0x82 0x01 0x2C.
	 */
	protected byte[] getData(byte[] value) {
		byte[] tagData = new byte[1];

		// BER length: short form below 0x80, otherwise 0x80 | byte count followed by the big-endian length
		byte[] lengthData;
		if (value.length < 0x80) {
			lengthData = new byte[1];
			lengthData[0] = (byte) value.length;
		} else if (value.length > 0xffffff) {
			lengthData = new byte[5];
			lengthData[0] = (byte) 0x84;
			lengthData[1] = (byte) ((value.length & 0xff000000) >>> 24);
			lengthData[2] = (byte) ((value.length & 0x00ff0000) >>> 16);
			lengthData[3] = (byte) ((value.length & 0x0000ff00) >>> 8);
			lengthData[4] = (byte) (value.length & 0x000000ff);
		} else if (value.length > 0xffff) {
			lengthData = new byte[4];
			lengthData[0] = (byte) 0x83;
			lengthData[1] = (byte) ((value.length & 0x00ff0000) >>> 16);
			lengthData[2] = (byte) ((value.length & 0x0000ff00) >>> 8);
			lengthData[3] = (byte) (value.length & 0x000000ff);
		} else if (value.length > 0xff) {
			lengthData = new byte[3];
			lengthData[0] = (byte) 0x82;
			lengthData[1] = (byte) ((value.length & 0x0000ff00) >>> 8);
			lengthData[2] = (byte) (value.length & 0x000000ff);
		} else {
			lengthData = new byte[2];
			lengthData[0] = (byte) 0x81;
			lengthData[1] = (byte) (value.length & 0x000000ff);
		}

		tagData[0] = tag;

		// ByteArrayOutputStream writes to memory, and its close has no effect, so these catch
		// blocks only meet the checked-exception signature.
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		try {
			outputStream.write(tagData);
			outputStream.write(lengthData);
			outputStream.write(value);
		} catch (Exception error) {
		}
		try {
			outputStream.close();
		} catch (Exception error) {
		}

		return outputStream.toByteArray();
	}

	public abstract byte[] getData();

	public static class Base extends SnmpSyntax {
		private byte[] value;

		public Base(byte type, int value) {
			super(type);
			// Numbers are turned into content bytes by Bar, which is given the tag.
			this.value = new Bar(type, value).getValue();
		}

		public Base(byte type, long value) {
			super(type);
			this.value = new Bar(type, value).getValue();
		}

		public Base(byte type, String value) {
			super(type);
			// String.getBytes() uses the platform default charset.
			this.value = value.getBytes();
		}

		public Base(byte type, byte[] value) {
			super(type);
			this.value = value;
		}

		/**
		 * The argument is a whole encoded element (tag, length and content); the tag is read from
		 * byte 0, and Bar extracts the content.
		 */
		public Base(byte[] value) {
			super(value[0]);
			this.value = new Bar(value).getValue();
		}

		public byte[] getValue() {
			return value;
		}

		public int getIntValue() {
			return new Bar(tag, value).getIntValue();
		}

		public long getLongValue() {
			return new Bar(tag, value).getLongValue();
		}

		public String getStringValue() {
			return new Bar(tag, value).getStringValue();
		}

		public byte[] getData() {
			return new Bar(tag, value).getBar();
		}
	}

	public static class Sequence extends SnmpSyntax {

		/**
		 * Children are kept in encoding order, and SnmpPacket reads them by fixed index.
		 */
		protected Vector values = new Vector();

		protected Sequence(byte type) {
			super(type);
		}

		/**
		 * Content starts after the tag and the length bytes. For example, a length byte of 0x82
		 * adds two more bytes, so the content starts at offset 4.
		 */
		protected Sequence(byte[] data) {
			super(data[0]);
			// Skip tag and length; a long-form length carries its byte count in the low 7 bits
			int startOffset = 2;
			if ((data[1] & 0x80) != 0) {
				startOffset += (data[1] & 0x7f);
			}

			int offset = startOffset;
			// Each pass slices one child from startOffset to the next offset; when getNextOffset
			// returns -1, the rest of the array is taken as the last child and the loop ends.
			while (offset != -1) {
				offset = Bar.getNextOffset(data, offset);

				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

				if (offset == -1) {
					outputStream.write(data, startOffset, data.length - startOffset);
				} else {
					outputStream.write(data, startOffset, offset - startOffset);
				}
				startOffset = offset;

				byte[] copy = outputStream.toByteArray();
				// Constructed tags (SEQUENCE and the five PDU tags) are parsed recursively; every
				// other tag becomes a Base leaf.
				if ((copy[0] == SnmpSyntax.VAR_SEQUENCE) || (copy[0] == SnmpSyntax.MSG_GET)
						|| (copy[0] == SnmpSyntax.MSG_GETNEXT) || (copy[0] == SnmpSyntax.MSG_GETRESPONSE)
						|| (copy[0] == SnmpSyntax.MSG_SET) || (copy[0] == SnmpSyntax.MSG_TRAP)) {
					add(new Sequence(copy));
				} else {
					add(new Base(copy));
				}
			}
		}

		public void add(SnmpSyntax data) {
			values.add(data);
		}

		public SnmpSyntax getItem(int index) {
			return (SnmpSyntax) values.get(index);
		}

		public int getItemCount() {
			return values.size();
		}

		/**
		 * Encodes each child in order, joins the results and wraps them in this node's tag and
		 * length.
		 */
		public byte[] getData() {
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

			for (int i = 0; i < values.size(); i++) {
				Object data = values.get(i);

				byte[] copy;
				// The check compares exact classes: only a plain Base uses the Base path, and
				// every other child, including an SnmpPacket, is cast to Sequence.
				if (data.getClass() == SnmpSyntax.Base.class) {
					copy = ((SnmpSyntax.Base) data).getData();
				} else {
					copy = ((SnmpSyntax.Sequence) data).getData();
				}
				outputStream.write(copy, 0, copy.length);
			}

			return (new Bar(tag, outputStream.toByteArray())).getBar();
		}
	}
}
