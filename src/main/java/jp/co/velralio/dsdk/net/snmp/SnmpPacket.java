/*
 * Builds and reads an SNMP message as a BER sequence of version, community and a PDU sequence. The
 * PDU's tag is the message type, and its children are the request ID, error status, error index
 * and variable bindings. The getters read these fixed positions, so they depend on that layout,
 * whether the packet was built here or parsed from received bytes.
 */
package jp.co.velralio.dsdk.net.snmp;

public class SnmpPacket extends SnmpSyntax.Sequence {

	/**
	 * This counter is shared by all packets; createRequestID is synchronized so concurrent
	 * builders get different IDs.
	 */
	private static int requestID = 0x100;

	public final static byte GET = (byte) 0xa0;
	public final static byte GET_NEXT = (byte) 0xa1;
	public final static byte GET_RESPONSE = (byte) 0xa2;
	public final static byte SET = (byte) 0xa3;
	public final static byte TRAP = (byte) 0xa4;

	/**
	 * Returns the current value, then increments it. For example, handing out 0xeff1 leaves
	 * 0xeff2, which is reset to 0x100, so IDs cycle through 0x100..0xeff1.
	 */
	private synchronized static int createRequestID() {
		int id = requestID++;
		if (requestID > 0xeff1) {
			requestID = 0x100;
		}
		return id;
	}

	public SnmpPacket(byte[] data) {
		super(data);
	}

	public SnmpPacket(String community, byte messageType, MibDataSet mibDataSet) {
		super(SnmpSyntax.VAR_SEQUENCE);

		Sequence message = new Sequence(messageType);

		// Version 0 is SNMPv1.
		add(new SnmpSyntax.Base(SnmpSyntax.VAR_INTEGER, 0));
		add(new SnmpSyntax.Base(SnmpSyntax.VAR_OCTEDSTRING, community));

		message.add(new SnmpSyntax.Base(SnmpSyntax.VAR_INTEGER, createRequestID()));
		// A request carries zero for both error status and error index.
		message.add(new SnmpSyntax.Base(SnmpSyntax.VAR_INTEGER, 0));
		message.add(new SnmpSyntax.Base(SnmpSyntax.VAR_INTEGER, 0));
		message.add(mibDataSet);

		add(message);
	}

	public int getVer() {
		return ((SnmpSyntax.Base) values.get(0)).getIntValue();
	}

	public String getCommunity() {
		return ((SnmpSyntax.Base) values.get(1)).getStringValue();
	}

	public int getRequestId() {
		return ((SnmpSyntax.Base) getMessage().values.get(0)).getIntValue();
	}

	public int getErrorStatus() {
		return ((SnmpSyntax.Base) getMessage().values.get(1)).getIntValue();
	}

	public int getErrorIndex() {
		return ((SnmpSyntax.Base) getMessage().values.get(2)).getIntValue();
	}

	public byte getMessageType() {
		return getMessage().getTag();
	}

	public SnmpSyntax.Sequence getMessage() {
		return (SnmpSyntax.Sequence) values.get(2);
	}

	public MibDataSet getMibDataSet() {
		// Child 3 of the PDU is the varbind list; each item is encoded back to bytes and parsed
		// into a MibData.
		SnmpSyntax.Sequence sequence = (SnmpSyntax.Sequence) getMessage().values.get(3);

		int itemCount = sequence.getItemCount();
		MibDataSet mibDataSet = new MibDataSet();
		for (int i = 0; i < itemCount; i++) {
			mibDataSet.add(new MibData(sequence.getItem(i).getData()));
		}

		return mibDataSet;
	}
}
