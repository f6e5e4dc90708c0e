/*
 * Feeds community tables to SnmpUtils through the property that the stub Send reads; the first
 * entry with type 3 and protocol 3 wins, otherwise examplecommunity.
 */
package jp.co.velralio.dsdk.net.snmp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SnmpUtilsTest
{
	@AfterEach
	void clearSetting()
	{
		// Cleared so that one test's table never reaches another test.
		System.clearProperty("dsdk.snmp.communities");
	}

	@Test
	void picksTheCommunityOfType3AndProtocol3()
	{
		System.setProperty("dsdk.snmp.communities", "public:1:3,trapsink:3:1,device:3:3,other:3:3");
		assertEquals("device", new SnmpUtils().getCommunity());
	}

	@Test
	void fallsBackToTheDefaultCommunity()
	{
		System.setProperty("dsdk.snmp.communities", "public:1:3,trapsink:3:1");
		assertEquals("examplecommunity", new SnmpUtils().getCommunity());
		System.clearProperty("dsdk.snmp.communities");
		assertEquals("examplecommunity", new SnmpUtils().getCommunity());
	}
}
