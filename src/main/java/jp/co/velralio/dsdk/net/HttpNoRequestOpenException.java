/*
 * HttpException that HTTP throws when request headers or body are set before openRequest.
 */
package jp.co.velralio.dsdk.net;

public class HttpNoRequestOpenException extends HttpException
{
	// constructors
	public HttpNoRequestOpenException()
	{
		super();
	}

	public HttpNoRequestOpenException(String message)
	{
		super(message);
	}
}
