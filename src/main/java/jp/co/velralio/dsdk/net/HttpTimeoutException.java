/*
 * Package-private HttpException subtype with the same two constructors as its siblings.
 */
package jp.co.velralio.dsdk.net;

class HttpTimeoutException extends HttpException
{
	// constructors
	public HttpTimeoutException()
	{
		super();
	}

	public HttpTimeoutException(String message)
	{
		super(message);
	}
}
