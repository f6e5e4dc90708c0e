/*
 * Answers SNMP requests from mObjects, which tests seed and inspect directly. processPdu copies
 * the request, fills in or stores each binding in turn, and returns the copy as the response.
 * Keeping the objects in a TreeMap orders them by OID, which gives GETNEXT its successor.
 */
package jp.co.velralio.dsdk.net.snmp;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageException;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/** SNMP agent on a free loopback UDP port (snmp4j): answers GET, GETNEXT and SET from the objects it holds. */
class TestAgent implements CommandResponder, AutoCloseable
{
	final Map<OID, Variable> mObjects = new TreeMap<>();
	private final String mCommunity;
	private final DefaultUdpTransportMapping mTransport;
	private final Snmp mSnmp;

	TestAgent(String community) throws IOException
	{
		mCommunity = community;
		// Port 0 picks a free UDP port; port() reads it back after binding.
		mTransport = new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/0"));
		mSnmp = new Snmp(mTransport);
		mSnmp.addCommandResponder(this);
		mSnmp.listen();
	}

	int port()
	{
		return mTransport.getListenAddress().getPort();
	}

	@Override
	public synchronized <A extends Address> void processPdu(CommandResponderEvent<A> event)
	{
		// A request with another community gets no reply at all, not an error response.
		if (!mCommunity.equals(new String(event.getSecurityName()))) {
			return;
		}
		PDU response = (PDU) event.getPDU().clone();
		response.setType(PDU.RESPONSE);
		// The loop stops at the first failed binding; its error index is 1-based, so a failure on
		// the first binding reports 1.
		for (int i = 0; i < response.size() && response.getErrorStatus() == 0; i++) {
			VariableBinding binding = response.get(i);
			Variable value = mObjects.get(binding.getOid());
			if (event.getPDU().getType() == PDU.SET) {
				// A SET stores every value, creating any missing object, and never reports an
				// error.
				mObjects.put(binding.getOid(), binding.getVariable());
				continue;
			}
			if (event.getPDU().getType() == PDU.GETNEXT) {
				OID next = ((TreeMap<OID, Variable>) mObjects).higherKey(binding.getOid());
				value = (next == null) ? null : mObjects.get(next);
				// With no successor, the OID is kept and the value stays null, which becomes
				// noSuchName below.
				binding.setOid(next == null ? binding.getOid() : next);
			}
			if (value == null) {
				response.setErrorStatus(PDU.noSuchName);
				response.setErrorIndex(i + 1);
			} else {
				binding.setVariable(value);
			}
		}
		try {
			event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(),
					event.getSecurityModel(), event.getSecurityName(), event.getSecurityLevel(), response,
					event.getMaxSizeResponsePDU(), event.getStateReference(), new StatusInformation());
		} catch (MessageException e) {
			throw new IllegalStateException(e);
		}
		// Marks the event as handled, so snmp4j treats the request as answered.
		event.setProcessed(true);
	}

	@Override
	public void close() throws IOException
	{
		mSnmp.close();
	}
}
