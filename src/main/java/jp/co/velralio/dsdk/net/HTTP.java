/*
 * Implements a small HTTP client with two modes, chosen by which connect overload ran. The public
 * connect opens a raw Socket and writes HTTP/1.0 itself. The private connect sets mLibNet and
 * hands requests to an HttpNet session that accepts only https URLs. Callers go connect,
 * openRequest, optionally addHeaderToRequest and setBodyForRequest, then sendRequest, then
 * getResponseHeaderValue and readResponseBody, and finally disconnect. Socket mode keeps its state
 * in sentinel IDs, the buffered reader and the stored response headers, and follows redirects by
 * disconnecting, reconnecting and resending recursively; library mode buffers the whole response
 * body in mBuffer.
 */
package jp.co.velralio.dsdk.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;

import jp.co.velralio.dsdk.core.net.Network.HttpNet;
import jp.co.velralio.dsdk.core.net.Network.HttpNetException;
import jp.co.velralio.dsdk.net.handler.http.Handler;

public class HTTP
{
	public static final int DEFAULT_HTTP_PORT = 80;
	/**
	 * デフォルトタイムアウト時間。
	 */
	private static final int DEFAULT_TIMEOUT = 15;
	/**
	 * Sentinels: mConnectionID and mRequestID hold -1 until the public connect and openRequest set
	 * them to 1, and resetState puts them back to -1.
	 */
	private static final int BAD_CONNECTION_ID = -1;
	private static final int BAD_REQUEST_ID = -1;
	private static final String CRLF = "\r\n";
	/* 最大リダイレクト回数 */
	private static final int MAX_REDIRECTS = 5;
	private static final String PROTOCOL_HTTP = "http";
	private static final String PROTOCOL_HTTPS = "https";
	private static final String METHOD_GET = "GET";
	private static final String METHOD_POST = "POST";

	/**
	 * Compared against BAD_CONNECTION_ID in finalize, disconnect and openRequest to decide whether
	 * a socket-mode connection exists.
	 */
	private int mConnectionID;
	private int mRequestID;
	private String mHostname;
	private int mPort;
	private String mUsername;
	private String mPassword;
	private String mRequestVerb;
	private String mRequestURL;
	/**
	 * Preformatted header lines, each ending in CRLF, written verbatim after the request line and
	 * carried over to the request sent after a redirect.
	 */
	private StringBuffer mRequestHeaders;
	private String mRequestBody;
	/**
	 * Raw response header block with CRLF appended to each line and the blank separator line left
	 * out; getResponseHeaderValue rewrites tabs and folded line breaks in it in place.
	 */
	private StringBuffer mResponseHeaders;
	private Socket mConnection;
	private BufferedReader mBufferedReader;
	/**
	 * Counts redirects in the current chain; resetState does not touch it, so the count survives
	 * the disconnect and connect done for each redirect.
	 */
	private int mRedirectCount = 0;
	private HttpNet mHttpNet;
	/**
	 * Set only by the private connect; most public methods branch on it to use mHttpNet instead of
	 * the socket.
	 */
	private boolean mLibNet;
	/**
	 * Whole response body fetched from HttpNet, consumed by readResponseBody starting at mPointer.
	 */
	private byte mBuffer[];
	private int mPointer;

	public HTTP()
	{
		resetState();
		// Needed because resetState leaves the redirect counter alone.
		mRedirectCount = 0;
	}

	/**
	 * Returns every field except mRedirectCount to the unconnected state, which also switches the
	 * object back to socket mode by clearing mLibNet.
	 */
	private void resetState()
	{
		mConnectionID = BAD_CONNECTION_ID;
		mRequestID = BAD_REQUEST_ID;
		mHostname = null;
		mPort = DEFAULT_HTTP_PORT;
		mUsername = null;
		mPassword = null;
		mRequestVerb = null;
		mRequestURL = null;
		mRequestHeaders = null;
		mRequestBody = null;
		mResponseHeaders = null;
		mConnection = null;
		mBufferedReader = null;
		mHttpNet = null;
		mLibNet = false;
		mBuffer = null;
		mPointer = 0;
	}

	/**
	 * Closes any HttpNet session, ignoring its errors, then calls disconnect only when a
	 * socket-mode connection is still marked, since disconnect throws otherwise.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		if (mHttpNet != null) {
			try {
				mHttpNet.sessionClose();
			} catch (HttpNetException e) {
			}
		}
		if (mConnectionID != BAD_CONNECTION_ID) {
			disconnect();
		}

		super.finalize();
	}

	/**
	 * Port 80 and empty credentials; an empty username means writeRequestHeaders sends no
	 * Authorization header.
	 */
	public void connect(String hostname) throws HttpException, UnknownHostException,
			SocketException
	{
		connect(hostname, DEFAULT_HTTP_PORT, "", "");
	}

	public void connect(String hostname, String username, String password)
			throws HttpException, UnknownHostException, SocketException
	{
		connect(hostname, DEFAULT_HTTP_PORT, username, password);
	}

	public void connect(String hostname,
	                    int port,
	                    String username,
	                    String password)
			throws HttpException, UnknownHostException, SocketException
	{
		mHostname = hostname;
		mPort = port;
		mUsername = username;
		mPassword = password;

		// Marked as connected before the socket is opened, so a later disconnect still resets
		// state instead of throwing HttpNotConnectedException.
		mConnectionID = 1;
		if (mHostname.equals("")) {
			mHostname = "localhost";
		}
		try {
			mConnection = new Socket(mHostname, mPort);
		} catch (UnknownHostException e) {
			throw e;
		} catch (SocketException se) {
			throw se;
		} catch (IOException e) {
		}
	}

	/**
	 * Library-mode setup: only builds the HttpNet object, with the sid flag passed as 1 when sid
	 * is non-empty; no session is opened until openRequest.
	 */
	private void connect(String hostname,
			   int port,
			   String sid,
			   int encrypt,
			   String keyStore,
			   String keyStorePass,
			   String trustStore,
			   String trustStorePass,
			   int timeout)
	{
		mLibNet = true;
		boolean useSid = false;
		if (sid != null && !"".equals(sid))
			useSid = true;
		mHttpNet = new HttpNet(hostname, keyStore, keyStorePass, port, 1, useSid ? 1 : 0, sid,
								trustStore, trustStorePass, encrypt, timeout);
	}

	/**
	 * In library mode the session is closed and state reset unconditionally; in socket mode a
	 * never-connected object gets HttpNotConnectedException.
	 */
	public void disconnect() throws HttpException
	{
		if (mHttpNet != null) {
			try {
				mHttpNet.sessionClose();
			} catch (HttpNetException e) {
			}
			resetState();
		} else {
			if (mConnectionID != BAD_CONNECTION_ID) {
				try {
					if (mConnection != null) {
						mConnection.close();
					}
				} catch (IOException e) {
				}
				resetState();
			} else {
				throw new HttpNotConnectedException();
			}
		}
	}

	/**
	 * The verb is upper-cased and trimmed, so " get" becomes "GET", which is what sendRequest
	 * compares against.
	 */
	public void openRequest(String verb, String requestURL)
			throws HttpException
	{
		if (mLibNet) {
			mRequestVerb = verb.toUpperCase().trim();
			mRequestURL = requestURL;
			String protocol = getProtocol(mRequestURL);
			System.out.println("protocol = " + protocol);
			if (!PROTOCOL_HTTPS.equals(protocol)) {
				throw new HttpException("Https must be specified on requestURL.");
			}
			try {
				mHttpNet.sessionOpen();
			} catch (HttpNetException e) {
				throw new HttpNotConnectedException();
			}
		} else {
			if (mConnectionID != BAD_CONNECTION_ID) {
				mRequestVerb = verb.toUpperCase().trim();
				mRequestURL = requestURL;
				mRequestID = 1;
				// A null or empty path becomes "/" so the request line always has a target.
				if (mRequestURL == null || mRequestURL.equals("")) {
					mRequestURL = "/";
				}
			} else {
				throw new HttpNotConnectedException();
			}
		}
	}

	private static String getProtocol(String url)
	{
		if (url == null) {
			return null;
		}

		int i = url.indexOf(':');
		if (i == -1) {
			return null;
		}
		return url.substring(0, i);
	}

	public void addHeaderToRequest(String field, String value)
			throws HttpNoRequestOpenException
	{
		// In library mode headers are silently dropped; in socket mode each call appends one
		// "field: value" line, and repeated fields are kept as duplicates.
		if (!mLibNet) {
			if (mRequestID == BAD_REQUEST_ID) {
				throw new HttpNoRequestOpenException();
			}
			if (mRequestHeaders == null) {
				mRequestHeaders = new StringBuffer();
			}
			mRequestHeaders.append(field);
			mRequestHeaders.append(": ");
			mRequestHeaders.append(value);
			mRequestHeaders.append(CRLF);
		}
	}

	/**
	 * 新しい HTTP リクエストで使用される HTTP ヘッダを設定します。
	 * @param requestHeaders 設定する HTTP ヘッダ （各行の最後に "CRLF" を付けて下さい。）
	 * @throws HttpNoRequestOpenException
	 */
	private void setHeadersForRequest(StringBuffer requestHeaders)
			throws HttpNoRequestOpenException
	{
		// Replaces the whole header buffer rather than appending; sendRequest uses it to restore
		// saved headers after reconnecting for a redirect.
		if (mRequestID != BAD_REQUEST_ID) {
			mRequestHeaders = requestHeaders;
		} else {
			throw new HttpNoRequestOpenException();
		}
	}

	public void setBodyForRequest(String body)
			throws HttpNoRequestOpenException
	{
		// Library mode stores the body without checking for an open request, because openRequest
		// never sets mRequestID there.
		if (mLibNet) {
			mRequestBody = body;
		} else {
			if (mRequestID == BAD_REQUEST_ID) {
				throw new HttpNoRequestOpenException();
			}
			mRequestBody = body;
		}
	}

	public void sendRequest() throws HttpException, UnknownHostException
	{
		if (mLibNet) {
			try {
				int replyCode;

				// Library mode sends only GET; the full response is fetched into mBuffer before
				// the status code is checked.
				if (!METHOD_GET.equals(mRequestVerb)) {
					throw new HttpException(mRequestVerb + " method is not supported.");
				}
				try {
					mHttpNet.requestGet(mRequestURL);
					mBuffer = mHttpNet.getResponseData();
				} catch (HttpNetException e) {
					throw new HttpException(e.getMessage());
				}
				// Only 100, 101 and 200 through 206 pass; anything else, redirects included,
				// throws with the code, e.g. 404 gives message "HTTP error. Check the reply
				// code.:404" and getReplyCode 404.
				replyCode = mHttpNet.getStatusCode();
				switch (replyCode) {
				case HttpURLConnection.HTTP_ACCEPTED:
				case 100: // CONTINUE
				case HttpURLConnection.HTTP_CREATED:
				case HttpURLConnection.HTTP_NOT_AUTHORITATIVE:
				case HttpURLConnection.HTTP_NO_CONTENT:
				case HttpURLConnection.HTTP_OK:
				case HttpURLConnection.HTTP_PARTIAL:
				case HttpURLConnection.HTTP_RESET:
				case 101: // UPGRADING
					// Request successfully received, understood, and accepted
					break;

				default:
					// All other codes are unsupported or error conditions 
					throw new HttpException(
							"HTTP error. Check the reply code.", replyCode);
				}
			} finally {
				// Reset redirect counter for multiple requests
				mRedirectCount = 0;
			}
		} else {
			try {
				int replyCode;
				boolean doRedirect = false;
				// Local copy so a 303 can switch the redirected request to GET without altering
				// mRequestVerb, which the 301/302/307 and HEAD checks still read.
				String verb = mRequestVerb;

				/* Send the request */
				writeRequestHeaders();

				/* Initialize a buffered reader */
				setupBufferedReader();

				/* Obtain the response status code */
				replyCode = getResponseStatusCode();

				/* Handle the reply */
				switch (replyCode) {
				case HttpURLConnection.HTTP_ACCEPTED:
				case 100: // CONTINUE
				case HttpURLConnection.HTTP_CREATED:
				case HttpURLConnection.HTTP_NOT_AUTHORITATIVE:
				case HttpURLConnection.HTTP_NO_CONTENT:
				case HttpURLConnection.HTTP_OK:
				case HttpURLConnection.HTTP_PARTIAL:
				case HttpURLConnection.HTTP_RESET:
				case 101: // UPGRADING
					// Request successfully received, understood, and accepted
					doRedirect = false;
					break;

				// These are followed only for GET or HEAD; for any other verb the caller receives
				// the reply code and must redirect itself.
				case HttpURLConnection.HTTP_MOVED_PERM:
				case HttpURLConnection.HTTP_MOVED_TEMP:
				case 307: // TEMPORARY_REDIRECT
					if ("GET".equals(mRequestVerb) || "HEAD".equals(mRequestVerb)) {
						// Reissue the request using the new URL, assuming
						// the same verb
						doRedirect = true;
					} else {
						throw new HttpException("Caller must handle the redirect. Check the reply code.", replyCode);
					}
					break;

				case HttpURLConnection.HTTP_SEE_OTHER:
					// Reissue with the new URL as a GET
					doRedirect = true;

					// For example, POST becomes GET, and GET stays GET.
					verb = verb.equals(METHOD_GET) ? verb : METHOD_GET;

					break;

				case HttpURLConnection.HTTP_USE_PROXY:
					// Reissue with the new URL, assuming the same verb
					doRedirect = true;
					break;

				default:
					// All other codes are unsupported or error conditions 
					throw new HttpException(
							"HTTP error. Check the reply code.", replyCode);
				}

				/* Obtain the response headers */
				mResponseHeaders = getResponseHeaders();

				// Headers are read before this point because the redirect target comes from their
				// Location field.
				if (doRedirect) {
					// Checked before the increment with >, so counts 0 through 5 pass: six
					// redirects are followed and the seventh throws.
					if (mRedirectCount > MAX_REDIRECTS) {
						throw new HttpException(
								"Maximum recursive redirection reached.");
					}

					/* Obtain redirect URL */
					String url = getResponseHeaderValue("Location");
					if (url != null) {
						URL refURL = new URL("http://" + mHostname + ":" + mPort
								+ mRequestURL);
						URL redirectURL = new URL(refURL, url, new Handler());
						// A Location without an explicit port is treated as port 80.
						int port = redirectURL.getPort() == -1 ? DEFAULT_HTTP_PORT : redirectURL.getPort();
						/* Credentials go only to the server they were given for */
						boolean sameServer = redirectURL.getHost().equalsIgnoreCase(mHostname) && port == mPort;
						// Host names compare case-insensitively, so "HOST" and "host" on the same
						// port count as the same server.
						String user = sameServer ? mUsername : null;
						String password = sameServer ? mPassword : null;

						/* Save current state to issue a new request */
						StringBuffer headers = mRequestHeaders;
						// Saved because disconnect calls resetState, which nulls the request
						// headers and body.
						String body = mRequestBody;

						// Incremented before recursing so the nested sendRequest sees the new
						// count at its limit check.
						mRedirectCount++;
						disconnect();
						connect(redirectURL.getHost(), port,
								user, password);
						// getFile keeps both path and query of the redirect target.
						openRequest(verb,
								redirectURL.getFile());
						setHeadersForRequest(headers);
						setBodyForRequest(body);
						// The nested call's response state replaces this one, and its exceptions
						// propagate to the original caller.
						sendRequest();
					} else if (!"HEAD".equals(mRequestVerb)
							|| replyCode == HttpURLConnection.HTTP_USE_PROXY) {
						/* A HEAD redirect without a Location header is accepted as is */
						throw new HttpException(
								"Malformed redirect response. Check the reply code.", replyCode);
					}
				} else {
					// Reset redirect counter for multiple requests
					mRedirectCount = 0;
				}
			} catch (UnknownHostException e) {
				throw e;
			} catch (HttpException e) {
				// HttpException is an IOException through ProtocolException, so this catch must
				// come before the IOException one or the reply code would be lost by rewrapping.
				throw e;
			} catch (IOException e) {
				// Other I/O failures become an HttpException whose reply code is 0.
				throw new HttpException(e.getMessage());
			}
		}
	}

	/**
	 * Library-mode POST: sends mRequestBody together with sk and skversion through HttpNet; unlike
	 * the GET path it does not store response data in mBuffer.
	 */
	private void sendRequest(String sk, String skversion) throws HttpException, IOException
	{
		if (!mLibNet)
			throw new HttpException("Https must be specified on requestURL.");

		try {
			int replyCode;
			if (!METHOD_POST.equals(mRequestVerb)) {
				throw new HttpException(mRequestVerb + " method is not supported.");
			}
			try {
				mHttpNet.requestPost(mRequestURL, sk, mRequestBody, skversion);
			} catch (HttpNetException e) {
				throw new HttpException(e.getMessage());
			}
			replyCode = mHttpNet.getStatusCode();

			switch (replyCode) {
			case HttpURLConnection.HTTP_ACCEPTED:
			case 100: // CONTINUE
			case HttpURLConnection.HTTP_CREATED:
			case HttpURLConnection.HTTP_NOT_AUTHORITATIVE:
			case HttpURLConnection.HTTP_NO_CONTENT:
			case HttpURLConnection.HTTP_OK:
			case HttpURLConnection.HTTP_PARTIAL:
			case HttpURLConnection.HTTP_RESET:
			case 101: // UPGRADING
				// Request successfully received, understood, and accepted
				break;

			default:
				// All other codes are unsupported or error conditions 
				throw new HttpException(
						"HTTP error. Check the reply code.", replyCode);
			}
		} finally {
			// Reset redirect counter for multiple requests
			mRedirectCount = 0;
		}
	}

	public String getResponseHeaderValue(String fieldname) throws HttpException
	{
		if (mLibNet) {
			try {
				// Library mode delegates the lookup, passing the field name together with its
				// length.
				return mHttpNet.getResponseHeaderValue(fieldname, fieldname.length());
			} catch (HttpNetException e) {
				throw new HttpException(e.getMessage());
			}
		}

		String value = null;

		/* Get the start of the field */
		int start = (CRLF + mResponseHeaders.toString()).toLowerCase().indexOf(CRLF + fieldname.toLowerCase() + ":");
		if (start != -1) {

			/* Get the end of the field name and the start of the value */
			int offset = mResponseHeaders.toString().indexOf(":", start + fieldname.length());
			if (offset != -1) {

				/* Parse for the end of the header by accounting
				   for whitespace in between values */
				offset++;
				// Skips the spaces after the colon so the value starts at its first visible
				// character.
				while (offset < mResponseHeaders.length()
						&& Character.isWhitespace(mResponseHeaders.charAt(offset))) {
					offset++;
				}
				if (offset < mResponseHeaders.length()) {
					boolean found = false;
					int val_start = offset;
					int val_end = -1;
					// A CR or LF followed by another CR or LF ends the value just before it, as in
					// "/a\r\n" giving "/a"; a break followed by any other character is folded into
					// a space.
					while (offset < mResponseHeaders.length() && found == false) {
						char c = mResponseHeaders.charAt(offset);
						if (c == '\t') {
							/* Turn tabs into spaces */
							mResponseHeaders.setCharAt(offset, ' ');
						} else if (c == '\r' || c == '\n') {
							/* Check to see if we have \n\r* */
							if ((offset + 1) < mResponseHeaders.length()) {
								char d = mResponseHeaders.charAt(offset + 1);
								if (d == '\n' || d == '\r') {
									/* Line is over so exit */
									found = true;
									val_end = offset - 1;
								} else {
									/* Fold the line break into a space */
									mResponseHeaders.setCharAt(offset, ' ');
								}
							}
						}
						offset++;
					}
					// When the scan runs to the end of the buffer, the value extends to the last
					// character.
					if (offset == mResponseHeaders.length()) {
						val_end = offset - 1;
					}
					/* Extract the value */
					value = mResponseHeaders.substring(val_start, val_end + 1);
				}
			}
		}
		return value;
	}

	/**
	 * Writes the request in latin1, where each char is one byte, so the Content-length from the
	 * body's char count equals its byte count.
	 */
	private void writeRequestHeaders() throws IOException
	{

		/* Get output stream */
		OutputStream outStream = mConnection.getOutputStream();
		Writer outStreamWriter = new OutputStreamWriter(outStream, "latin1");

		/* Send request line */
		outStreamWriter.write(mRequestVerb + " " + mRequestURL + " "
				+ "HTTP/1.0");
		outStreamWriter.write(CRLF);

		/* Send Authorization header, if any */
		if (mUsername != null && !mUsername.equals("")) {
			// A null password is sent as empty, giving "user:" before the Basic encoding.
			String password = (mPassword == null) ? "" : mPassword;
			String credentials = mUsername + ":" + password;
			credentials = Utils.encodeBase64(credentials);
			outStreamWriter.write("Authorization: Basic " + credentials
					+ "\r\n");
		}

		/* Send headers, if any */
		if (mRequestHeaders != null) {
			outStreamWriter.write(mRequestHeaders.toString());
		}

		/* Send body, if any */
		if (mRequestBody != null) {
			/* Send equivalent content headers */
			outStreamWriter.write("Content-length: " + mRequestBody.length()
					+ "\r\n");
		}

		/* Send blank line */
		outStreamWriter.write("\r\n");

		/* Send body, if any */
		if (mRequestBody != null) {
			outStreamWriter.write(mRequestBody);
			outStreamWriter.write("\r\n");
		}

		/* Send final blank line */
		outStreamWriter.write("\r\n");

		/* Flush the stream */
		outStreamWriter.flush();
	}

	private void setupBufferedReader() throws IOException
	{
		InputStream inStream = mConnection.getInputStream();
		// latin1 maps each byte to one char, so readResponseBody can turn chars back into the same
		// bytes.
		InputStreamReader inStreamReader = new InputStreamReader(inStream, "latin1");
		mBufferedReader = new BufferedReader(inStreamReader);
	}

	private int getResponseStatusCode() throws IOException
	{
		int status = -1;
		String line;

		/* Read the status line */
		line = mBufferedReader.readLine();
		if (line == null) {
			throw new HttpException("No response from the server.");
		}
		// Takes characters 9 to 11 of the status line, e.g. "HTTP/1.0 200 OK" gives 200.
		status = Integer.parseInt(line.substring(9, 12));

		return status;
	}

	/**
	 * Reads up to the blank line or end of stream, leaving the shared reader at the start of the
	 * body for readResponseBody.
	 */
	private StringBuffer getResponseHeaders() throws IOException
	{
		StringBuffer headers = new StringBuffer();
		String line;

		/* Read header lines up to the blank line */
		line = mBufferedReader.readLine();
		while (line != null && !line.equals("")) {
			headers.append(line).append(CRLF);
			line = mBufferedReader.readLine();
		}

		return headers;
	}

	/**
	 * Returns 0 rather than -1 when nothing is left, e.g. a 10-byte library buffer read with max 4
	 * returns 4, 4, 2, then 0.
	 */
	public int readResponseBody(byte[] data, int maxNumberToRead)
			throws HttpException
	{
		int i;
		int read = 0;

		if (mLibNet) {
			if (mBuffer == null)
				return 0;

			for (i = 0; mPointer < mBuffer.length && i < maxNumberToRead; i++) {
				data[i] = mBuffer[mPointer];
				mPointer++;
			}
			return i;
		}

		try {
			char[] cData = new char[maxNumberToRead];

			read = mBufferedReader.read(cData, 0, maxNumberToRead);
			if (read != -1) {
				String tmp = new String(cData);
				// Only the first read bytes are copied, so the unfilled tail of cData never
				// reaches data.
				System.arraycopy(tmp.getBytes("latin1"), 0, data, 0, read);
			} else {
				read = 0;
			}
		} catch (IOException e) {
			throw new HttpException(e.getMessage());
		}
		return read;
	}
}
