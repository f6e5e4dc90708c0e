/*
 * Signals an operation attempted before any control connection exists.
 */
package jp.co.velralio.dsdk.net;

public class FtpNotConnectedException extends FtpException {

	public FtpNotConnectedException() {
		super();
	}

	public FtpNotConnectedException(String message) {
		super(message);
	}
}
