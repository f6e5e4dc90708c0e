/*
 * Checks the BER classes by round trip: an object id against hand-computed bytes, and a whole SET
 * packet rebuilt from its own bytes.
 */
package jp.co.velralio.dsdk.net.snmp;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class BerTest
{
	@Test
	void objectIdWithLargeSubIdentifiersRoundTrips()
	{
		String oid = "1.3.6.1.4.1.8072.3.2.10";
		byte[] bytes = new ObjectId(oid).toByteArray();
		// 1*40+3 = 43 = 0x2b packs the first two arcs into one byte; 8072 = 63*128+8 becomes
		// 0x80|63 = 0xbf, then 0x08.
		assertArrayEquals(new byte[] {0x2b, 6, 1, 4, 1, (byte) 0xbf, 0x08, 3, 2, 10}, bytes);
		assertEquals(oid, new ObjectId(bytes).toString());
	}

	@Test
	void packetParsesBackFromItsBytes()
	{
		MibDataSet set = new MibDataSet();
		set.add(new MibData("1.3.6.1.2.1.1.5.0"));
		// 300 characters exceed 127, so this value needs a multi-byte long-form length.
		set.add(new MibData("1.3.6.1.2.1.1.4.0", new SnmpSyntax.Base(SnmpSyntax.VAR_OCTEDSTRING, "x".repeat(300))));
		SnmpPacket packet = new SnmpPacket("private", SnmpPacket.SET, set);

		SnmpPacket parsed = new SnmpPacket(packet.getData());
		assertEquals("private", parsed.getCommunity());
		assertEquals(packet.getRequestId(), parsed.getRequestId());
		assertEquals(SnmpPacket.SET, parsed.getMessageType());
		MibDataSet data = parsed.getMibDataSet();
		assertEquals(2, data.getItemCount());
		assertEquals("1.3.6.1.2.1.1.5.0", data.getMibData(0).getObjectId().toString());
		assertEquals(SnmpSyntax.VAR_NULL, data.getMibData(0).getValue().getTag());
		assertEquals("x".repeat(300), data.getMibData(1).getValue().getStringValue());
	}
}
