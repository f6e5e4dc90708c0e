package jp.co.velralio.dsdk.net.snmp;

import java.io.ByteArrayOutputStream;

/**
 *
 * Data stored in MIB files. This is a combination of OID and value.
 *
 */
public class MibData extends SnmpSyntax.Sequence {

	/**
	 * Constructor
	 * @param obj byte data
	 */
	public MibData(byte[] obj) {
		super(obj);
	}


	/**
	 * Constructor
	 * @param obj ID of the object
	 */
	public MibData(String obj) {
		// Pairs the OID with a NULL item as a placeholder for the value.
		super(SnmpSyntax.VAR_SEQUENCE);
		add(new SnmpSyntax.Base(SnmpSyntax.VAR_OID, new ObjectId(obj).toByteArray()));
		add(new SnmpSyntax.Base(SnmpSyntax.VAR_NULL, (byte[])null));
	}


	/**
	 * Constructor
	 * @param obj ID of the object
	 * @param v value
	 */
	public MibData(String obj, SnmpSyntax v) {
		super(SnmpSyntax.VAR_SEQUENCE);
		add(new SnmpSyntax.Base(SnmpSyntax.VAR_OID, new ObjectId(obj).toByteArray()));
		add(v);
	}


	/**
	 * returns object id
	 * @return object id
	 */
	public ObjectId getObjectId() {
		// Index 0 holds the OID and index 1 the value, as the constructors add them.
		return new ObjectId(((SnmpSyntax.Base)values.get(0)).getValue());
	}


	/**
	 * returns value
	 * @return value as SnmpSyntax.Base
	 */
	public SnmpSyntax.Base getValue() {
		return (SnmpSyntax.Base)values.get(1);
	}


	private byte[] string2ByteArray(String str) {
		int on = 0;
		int dot = 0;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] tmp = new byte[1];
		try {
			while ((dot = str.indexOf('.',on)) != -1) {
				tmp[0] = (byte)Integer.parseInt(str.substring(on,dot),10);
				baos.write(tmp);
				on = dot+1;
			}
			tmp[0] = (byte)Integer.parseInt(str.substring(on));
			baos.write(tmp);
		} catch (Exception ex) {}
		return baos.toByteArray();
	}
}
