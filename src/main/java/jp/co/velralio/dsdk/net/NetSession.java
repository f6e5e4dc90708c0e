/*
 * One-time guard: the first init sets a shared flag under a lock, and later calls return at once.
 */
package jp.co.velralio.dsdk.net;

class NetSession
{
	private static Object sLock = new Object();
	private static boolean sInitializing = false;

	public static void init()
	{
		synchronized (sLock)
		{
			if (sInitializing)
				return;

			sInitializing = true;
		}
	}
}
