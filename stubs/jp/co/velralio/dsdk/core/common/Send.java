/*
 * Stand-in for the device SDK core's Send, which exists only on the device.
 * getCommunity() reads the device's community table from the system property
 * dsdk.snmp.communities, as name:type:protocol entries separated by commas.
 * Not packaged with this library.
 */
package jp.co.velralio.dsdk.core.common;

public class Send
{
	public static CommunityInfo[] getCommunity()
	{
		String setting = System.getProperty("dsdk.snmp.communities");
		if (setting == null || setting.trim().equals("")) {
			return null;
		}
		String[] entries = setting.split(",");
		CommunityInfo[] communities = new CommunityInfo[entries.length];
		for (int i = 0; i < entries.length; i++) {
			String[] fields = entries[i].trim().split(":");
			communities[i] = new CommunityInfo(fields[0], Integer.parseInt(fields[1].trim()),
					Integer.parseInt(fields[2].trim()));
		}
		return communities;
	}
}
