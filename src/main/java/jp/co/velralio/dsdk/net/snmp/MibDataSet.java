package jp.co.velralio.dsdk.net.snmp;

/**
 *
 * a set of MibData items
 *
 */
public class MibDataSet extends SnmpSyntax.Sequence {

	/**
	 * Constructor
	 */
	public MibDataSet() {
		super(SnmpSyntax.VAR_SEQUENCE);
	}


	/**
     * adds MibData item
     * @param data data to be added
     */
	public void add(MibData data) {
		super.add(data);
	}


	/**
     * returns MibData item
     * @param idx index to the item
     */
	public MibData getMibData(int idx) {
		// Throws ClassCastException if the item at idx is not a MibData.
		return (MibData)super.getItem(idx);
	}

}
