/*
 * Stand-in for the device SDK core's CommunityInfo, which exists only on the device:
 * one SNMP community configured on the device. Not packaged with this library.
 */
package jp.co.velralio.dsdk.core.common;

public class CommunityInfo
{
	private String mName;
	private int mType;
	private int mProtocol;

	public CommunityInfo(String name, int type, int protocol)
	{
		mName = name;
		mType = type;
		mProtocol = protocol;
	}

	public String getName()
	{
		return mName;
	}

	public int getType()
	{
		return mType;
	}

	public int getProtocol()
	{
		return mProtocol;
	}
}
