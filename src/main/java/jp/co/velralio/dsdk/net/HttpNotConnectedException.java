/*
 * HttpException that HTTP throws when disconnecting or opening a request without a connection.
 */
package jp.co.velralio.dsdk.net;

public class HttpNotConnectedException extends HttpException
{
	// constructors
	public HttpNotConnectedException()
	{
		super();
	}

	public HttpNotConnectedException(String message)
	{
		super(message);
	}
}
