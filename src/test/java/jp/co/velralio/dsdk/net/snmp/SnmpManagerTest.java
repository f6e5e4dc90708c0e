/*
 * Runs SnmpManager against TestAgent, an in-process snmp4j agent on a loopback UDP port seeded
 * with four system-group objects. It checks the decoded replies and, for SETs, the values the
 * agent stored. Each test gets a fresh agent and manager, so a SET never leaks into another test.
 */
package jp.co.velralio.dsdk.net.snmp;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;

class SnmpManagerTest
{
	private static final String SYS_DESCR = "1.3.6.1.2.1.1.1.0";
	private static final String SYS_CONTACT = "1.3.6.1.2.1.1.4.0";
	private static final String SYS_NAME = "1.3.6.1.2.1.1.5.0";
	private static final String SYS_SERVICES = "1.3.6.1.2.1.1.7.0";
	/**
	 * 34 characters repeated 9 times give 306, so the reply exceeds 255 bytes and its lengths need
	 * the two-byte long form.
	 */
	private static final String LONG_TEXT = "A long description of the device. ".repeat(9);

	private TestAgent mAgent;
	private SnmpManager mManager;

	@BeforeEach
	void start() throws Exception
	{
		mAgent = new TestAgent("public");
		mAgent.mObjects.put(new OID(SYS_DESCR), new OctetString(LONG_TEXT));
		mAgent.mObjects.put(new OID(SYS_CONTACT), new OctetString("root"));
		mAgent.mObjects.put(new OID(SYS_NAME), new OctetString("printer"));
		mAgent.mObjects.put(new OID(SYS_SERVICES), new Integer32(72));
		mManager = new SnmpManager("127.0.0.1", "public", 2048, 3000);
		mManager.bind(0);
	}

	@AfterEach
	void stop() throws Exception
	{
		mManager.close();
		mAgent.close();
	}

	private static MibDataSet request(String... oids)
	{
		MibDataSet set = new MibDataSet();
		for (String oid : oids) {
			set.add(new MibData(oid));
		}
		return set;
	}

	@Test
	void getsSeveralObjects() throws Exception
	{
		SnmpPacket reply = mManager.get(request(SYS_NAME, SYS_SERVICES), mAgent.port());
		assertEquals(SnmpPacket.GET_RESPONSE, reply.getMessageType());
		assertEquals(0, reply.getErrorStatus());
		MibDataSet data = reply.getMibDataSet();
		assertEquals(SYS_NAME, data.getMibData(0).getObjectId().toString());
		assertEquals("printer", data.getMibData(0).getValue().getStringValue());
		assertEquals(SYS_SERVICES, data.getMibData(1).getObjectId().toString());
		assertEquals(72, data.getMibData(1).getValue().getIntValue());
	}

	@Test
	void getsTheNextObject() throws Exception
	{
		// The agent keeps its objects in OID order, so the successor of sysContact (ending 4.0) is
		// sysName (ending 5.0).
		MibData next = mManager.getNext(request(SYS_CONTACT), mAgent.port()).getMibDataSet().getMibData(0);
		assertEquals(SYS_NAME, next.getObjectId().toString());
		assertEquals("printer", next.getValue().getStringValue());
	}

	@Test
	void setsAString() throws Exception
	{
		MibDataSet set = new MibDataSet();
		set.add(new MibData(SYS_CONTACT, new SnmpSyntax.Base(SnmpSyntax.VAR_OCTEDSTRING, "ops@example.com")));
		assertEquals(0, mManager.set(set, mAgent.port()).getErrorStatus());
		MibData contact = mManager.get(request(SYS_CONTACT), mAgent.port()).getMibDataSet().getMibData(0);
		assertEquals("ops@example.com", contact.getValue().getStringValue());
	}

	@Test
	void carriesValuesAndPacketsOf128BytesOrMore() throws Exception
	{
		SnmpPacket reply = mManager.get(request(SYS_DESCR), mAgent.port());
		assertTrue(reply.getData().length > 255);
		assertEquals(LONG_TEXT, reply.getMibDataSet().getMibData(0).getValue().getStringValue());

		// 150 characters pass 127, so the SET request needs a long-form length as well.
		String contact = "c".repeat(150);
		MibDataSet set = new MibDataSet();
		set.add(new MibData(SYS_CONTACT, new SnmpSyntax.Base(SnmpSyntax.VAR_OCTEDSTRING, contact)));
		assertNotNull(mManager.set(set, mAgent.port()));
		assertEquals(new OctetString(contact), mAgent.mObjects.get(new OID(SYS_CONTACT)));
	}

	@Test
	void setsAnIntegerWhoseTopByteHasTheHighBitSet() throws Exception
	{
		MibDataSet set = new MibDataSet();
		// 200 is 0xC8, whose top bit would read as a negative sign, so the encoding needs a
		// leading zero byte for the value to stay 200.
		set.add(new MibData(SYS_SERVICES, new SnmpSyntax.Base(SnmpSyntax.VAR_INTEGER, 200)));
		assertEquals(0, mManager.set(set, mAgent.port()).getErrorStatus());
		assertEquals(new Integer32(200), mAgent.mObjects.get(new OID(SYS_SERVICES)));
	}

	@Test
	void namesObjectsWithSubIdentifiersOf16384OrMore() throws Exception
	{
		// 41112 = 2*16384 + 65*128 + 24, so this sub-identifier takes three base-128 bytes.
		String enterprise = "1.3.6.1.4.1.41112.1.0";
		MibDataSet set = new MibDataSet();
		set.add(new MibData(enterprise, new SnmpSyntax.Base(SnmpSyntax.VAR_OCTEDSTRING, "x")));
		mManager.set(set, mAgent.port());
		assertEquals(new OctetString("x"), mAgent.mObjects.get(new OID(enterprise)));
		// Every other seeded id sorts below 1.3.6.1.4.1, so the object just set is the next one
		// after the bare prefix.
		MibData next = mManager.getNext(request("1.3.6.1.4.1.41112"), mAgent.port()).getMibDataSet().getMibData(0);
		assertEquals(enterprise, next.getObjectId().toString());
	}

	@Test
	void getsNoAnswerWithAWrongCommunity() throws Exception
	{
		SnmpManager manager = new SnmpManager("127.0.0.1", "wrong", 2048, 300);
		manager.bind(0);
		// The agent drops requests with another community without replying, so get is expected to
		// return null.
		assertNull(manager.get(request(SYS_NAME), mAgent.port()));
		manager.close();
	}
}
