package jp.co.velralio.dsdk.net;

import java.net.ProtocolException;

/**
 * Carries the HTTP reply code when the server returned one.
 */
public class HttpException extends ProtocolException
{
	/**
	 * <p>リプライコード<br>
	 * サーバーから HTTP リプライが返されたときのリプライコード<br>
	 * リプライコードが指定されない場合、0が設定される。
	 */
	private int mReplyCode = 0;

	public HttpException()
	{
		super();
	}

	/**
	 * 
	 * @param message 例外メッセージ 
	 */
	public HttpException(String message)
	{
		super(message);
	}

	/**
	 * 例外クラスの新しいインスタンスを初期化します。
	 * @param message 存在する例外についての情報を提供するメッセージ
	 * @param replyCode   サーバーから HTTP リプライが返されたときのリプライコード
	 */
	public HttpException(String message, int replyCode)
	{
		// The code is also appended to the message, e.g. "HTTP error. Check the reply code.:404".
		super(message + ":" + replyCode);
		mReplyCode = replyCode;
	}

	/**
	 * <p>HTTPリプライコードを取得します。
	 * @return    HTTPリプライコード<br>
	 *               リプライコードが指定されていない場合は0。
	 */
	public int getReplyCode()
	{
		return mReplyCode;
	}
}
