/*
 * FTP protocol error holding the server's three-digit reply code when one was parsed, otherwise 0.
 */
package jp.co.velralio.dsdk.net;

import java.net.ProtocolException;

public class FtpException extends ProtocolException {

	private int mReplyCode;

	public FtpException() {
		super();
		mReplyCode = 0;
	}

	public FtpException(String message) {
		super(message);
		mReplyCode = 0;
	}

    public FtpException(String message, int code) {
		super(message);
		this.mReplyCode = code;
    }

	public int getReplyCode() {
		return mReplyCode;
	}
}
