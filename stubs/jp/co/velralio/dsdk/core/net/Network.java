/*
 * Stand-in for the device SDK core's network library (Network.HttpNet), which exists only
 * on the device: every call signals that. Not packaged with this library.
 */
package jp.co.velralio.dsdk.core.net;

public class Network
{
	private static final String ONLY_ON_DEVICE = "The device network library is available only on the device.";

	public static class HttpNetException extends Exception
	{
		public HttpNetException(String message)
		{
			super(message);
		}
	}

	public static class HttpNet
	{
		public HttpNet(String hostname, String keyStore, String keyStorePass, int port, int mode,
				int useSid, String sid, String trustStore, String trustStorePass, int encrypt, int timeout)
		{
		}

		public void sessionOpen() throws HttpNetException
		{
			throw new HttpNetException(ONLY_ON_DEVICE);
		}

		public void sessionClose() throws HttpNetException
		{
			throw new HttpNetException(ONLY_ON_DEVICE);
		}

		public void requestGet(String url) throws HttpNetException
		{
			throw new HttpNetException(ONLY_ON_DEVICE);
		}

		public void requestPost(String url, String sk, String body, String skVersion) throws HttpNetException
		{
			throw new HttpNetException(ONLY_ON_DEVICE);
		}

		public byte[] getResponseData() throws HttpNetException
		{
			throw new HttpNetException(ONLY_ON_DEVICE);
		}

		public String getResponseHeaderValue(String fieldName, int length) throws HttpNetException
		{
			throw new HttpNetException(ONLY_ON_DEVICE);
		}

		public int getStatusCode()
		{
			throw new UnsupportedOperationException(ONLY_ON_DEVICE);
		}
	}
}
