/*
 * Returns the name of the first non-null entry from Send.getCommunity whose type and protocol are
 * both 3, or defaultCommunity when there is no such entry or no list.
 */
package jp.co.velralio.dsdk.net.snmp;

import jp.co.velralio.dsdk.core.common.CommunityInfo;
import jp.co.velralio.dsdk.core.common.Send;

public class SnmpUtils {
	protected static String defaultCommunity = "examplecommunity";

	public String getCommunity() {
		CommunityInfo[] allCommunities = Send.getCommunity();
		if (allCommunities != null) {
			for (int i = 0; i < allCommunities.length; i++) {
				if (allCommunities[i] != null && allCommunities[i].getType() == 3
						&& allCommunities[i].getProtocol() == 3) {
					return allCommunities[i].getName();
				}
			}
		}
		return defaultCommunity;
	}
}
