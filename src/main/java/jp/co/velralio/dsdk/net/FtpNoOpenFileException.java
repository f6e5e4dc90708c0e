/*
 * Signals a file operation attempted with no open data transfer.
 */
package jp.co.velralio.dsdk.net;

public class FtpNoOpenFileException extends FtpException {

	public FtpNoOpenFileException() {
		super();
	}

	public FtpNoOpenFileException(String message) {
		super(message);
	}
}
