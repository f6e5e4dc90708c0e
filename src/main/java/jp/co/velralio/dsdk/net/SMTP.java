/*
 * Composes one plain-text email, optionally with file attachments, and delivers it in a single
 * SMTP conversation. Callers fill in the sender, recipients, subject, body, extra headers and
 * attachments through the setter methods, then call send(). send() opens a socket to the
 * configured server, walks the HELO, MAIL FROM, RCPT TO, DATA and QUIT exchange, and checks each
 * reply code. The composed state stays in the fields after sending, so the same object can send
 * again after its parts are cleared or changed. Addresses, subject and header text pass through
 * stripLineBreaks, and body lines are dot-stuffed before transmission.
 */
package jp.co.velralio.dsdk.net;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

/**
 *
 * message sender by SMTP protocol
 *
 */
public class SMTP {
	private String m_mailserver;
	private String m_senderHost;
	private String m_from;
	private String m_subject;
	/**
	 * Addresses are kept as Strings. Every entry in both lists gets its own RCPT TO command, and
	 * list order is the order used in the To and CC headers.
	 */
	private Vector m_to;
	private Vector m_cc;
	private Hashtable m_extraheaders;
	private StringBuffer m_contents;
	private Vector m_attachments;
	private String m_username;
	private String m_password;

	private final static int DEFAULT_PORT = 25;

	/**
 	 * CRLF
 	 */
	public static final String EOL = "\r\n";


	/**
 	 * Constructor
 	 */
	public SMTP() {
		m_mailserver = "localhost";
		// Used as the HELO argument. It falls back to "localhost" when the local name cannot be
		// resolved.
		m_senderHost = getLocalHostName();
		m_to = new Vector();
		m_cc = new Vector();
		m_extraheaders = new Hashtable();
		m_contents = new StringBuffer();
		m_attachments = new Vector();
	}


	/**
 	 * Constructor
 	 * @param mailserver mail server to send mails
 	 * @param username user name to send mail
 	 * @param password password of the user name
 	 */
	public SMTP(String mailserver, String username, String password) {
		m_mailserver = mailserver;
		m_senderHost = getLocalHostName();
		m_to = new Vector();
		m_cc = new Vector();
		m_extraheaders = new Hashtable();
		m_contents = new StringBuffer();
		m_attachments = new Vector();
		m_username = username;
		m_password = password;
	}


	/**
  	 * Set subject to the message.
  	 * @param sbj subject
  	 */
	public void subject(String sbj) {
		m_subject = sbj;
	}


	/**
  	 * Set to to the message.
  	 * @param to to
  	 */
	public void to(String to) {
		m_to.add(to);
	}


	/**
  	 * Set cc to the message.
  	 * @param cc cc
  	 */
	public void cc(String cc) {
		m_cc.add(cc);
	}


	/**
  	 * Set from to the message.
  	 * @param from from
  	 */
	public void from(String from) {
		m_from = from;
	}


	/**
  	 * Append contents to the message.
  	 * @param text content to add.
  	 */
	public void appendContents(String text) {
		m_contents.append(text);
	}


	/**
  	 * Empty To list.
  	 */
	public void clearTo() {
		m_to.clear();
	}


	/**
  	 * Empty contents.
  	 */
	public void clearContents() {
		m_contents = new StringBuffer();
	}


	/**
  	 * Add extra headers.
  	 * @param key key
  	 * @param value value
  	 */
	public void addHeader(String key, String value) {
		// Hashtable replaces the value for a repeated key and throws NullPointerException for a
		// null key or value.
		m_extraheaders.put(key, value);
	}


	/**
  	 * Delete extra headers.
  	 * @param key key
  	 */
	public void removeHeader(String key) {
		m_extraheaders.remove(key);
	}


	/**
  	 * Add attachments.
  	 * @param fileName name of the file to attach
  	 */
	public void attach(String fileName) throws FileNotFoundException {
		// Existence and readability are checked only here; the file is opened again and read
		// during send().
		File file = new File(fileName);
		if (file.exists() == false)
			throw new FileNotFoundException();

		if (file.canRead() == false)
			throw new FileNotFoundException("file not readable");
		m_attachments.addElement(file);
	}


	/**
  	 * Send the mail being composed.
  	 */
	public void send()
		throws UnknownHostException, FileNotFoundException, ProtocolException, IOException {

		Socket socket = null;
		try {
			socket = new Socket(m_mailserver, DEFAULT_PORT);
	
			PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream()), true);
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));

			// The server speaks first with a 220 greeting, which must be read before HELO is sent.
			checkResponse(readResponse(in), "220");

			sendCmd(out, "HELO "+m_senderHost);
			checkResponse(readResponse(in), "250");
			sendCmd(out, "MAIL FROM:<"+stripLineBreaks(m_from)+">");
			checkResponse(readResponse(in), "250");

			// Each To and CC address is a separate envelope recipient, and the first rejection
			// stops the whole send with a ProtocolException.
			for (int i=0; i<m_to.size(); i++) {
				String tmp = stripLineBreaks((String)m_to.elementAt(i));
				sendCmd(out, "RCPT TO:<"+tmp+">");
				checkResponse(readResponse(in), "250");
			}

			for (int i=0; i<m_cc.size(); i++) {
				String tmp = stripLineBreaks((String)m_cc.elementAt(i));
				sendCmd(out, "RCPT TO:<"+tmp+">");
				checkResponse(readResponse(in), "250");
			}

			sendCmd(out, "DATA");
			// 354 means the server now takes message text until a line holding only a dot.
			checkResponse(readResponse(in), "354");

			StringBuffer headers = new StringBuffer();
			// The Date header starts the text with no line break before it, while each later
			// header begins with CRLF. The last header line therefore stays open until the blank
			// line written before the body.
			headers.append("Date: "+getCurrentTimeAsInternetMessageFormat());
			headers.append("\r\nTo: ");

			for (int i=0; i<m_to.size(); i++) {
				if (i>0) headers.append(", ");
				headers.append(stripLineBreaks((String)m_to.elementAt(i)));
			}
			headers.append("\r\nCC: ");
			for (int i=0; i<m_cc.size(); i++) {
				if (i>0) headers.append(", ");
				headers.append(stripLineBreaks((String)m_cc.elementAt(i)));
			}
			headers.append("\r\nFrom: "+stripLineBreaks(m_from));

			headers.append("\r\nSubject: "+stripLineBreaks(m_subject));
			out.write(headers.toString());

			if (m_extraheaders.size() > 0) {
				// Hashtable gives no key order, so extra headers may appear in any order.
				for (String k : (Set<String>) m_extraheaders.keySet()) {
					String v = (String)m_extraheaders.get(k);
					out.write("\r\n"+stripLineBreaks(k)+": "+stripLineBreaks(v));
				}
			}
			out.flush();

			out.write("\r\nMime-Version: 1.0");

			//writes the attachments
			if (m_attachments.size() > 0) {
				Date date = new Date();
				// The current time in milliseconds makes the boundary differ between sends.
				String boundary = "=====================_"+date.getTime()+"==_";

				out.write("\r\nContent-Type: multipart/mixed; boundary=\""+boundary+"\"");
				out.write("\r\n");
				out.write("\r\n--"+boundary);
				out.write("\r\nContent-Type: text/plain; charset=\"us-ascii\"");
				out.write("\r\n");
				// The leading CRLF, together with the CRLF written just before it, leaves the
				// blank line that starts the body. Turning every "\n." into "\n.." keeps a body
				// line that starts with a dot from being read as the end of data.
				out.write(("\r\n"+m_contents.toString()).replace("\n.", "\n.."));
				out.flush();

				//sends each part
				for (int i=0; i<m_attachments.size(); i++) {
					File file = (File)m_attachments.elementAt(i);
					out.write("\r\n--"+boundary);

					String mimetype = Utils.getMimeType(file.getName());
					String attachName = stripLineBreaks(file.getName());
					out.write("\r\nContent-Type: "+mimetype+"; name=\""+attachName+"\"");
					out.write("\r\nContent-Transfer-Encoding: base64");
					out.write("\r\nContent-Disposition: attachment; filename=\""+attachName+"\"");
					out.write("\r\n");
					out.write("\r\n");

					//sends files
					byte[] buf = new byte[462];
					int readlen = 0;
					FileInputStream fis = new FileInputStream(file);

					try {
						// 462 bytes is a multiple of three, so each full chunk base64-encodes to a
						// 616-character line with no padding. For example, a 1000-byte file goes
						// out as chunks of 462, 462 and 76 bytes.
						while ((readlen =fis.read(buf)) > 0) {
							String tmp;
							// A short final read is copied to an exact-length array so leftover
							// bytes from the previous chunk are not encoded.
							if (readlen < buf.length) {
								byte[] buftmp = new byte[readlen];
								for (int k=0; k<readlen; buftmp[k]=buf[k++]);
								tmp = Utils.encodeBase64(buftmp);
							}
							else {
								tmp = Utils.encodeBase64(buf);
							}
							out.write(tmp+"\r\n");
						}
					} finally {
						fis.close();
					}
					out.flush();
				}
				// The closing boundary carries two trailing dashes to end the multipart body.
				out.write("\r\n--"+boundary+"--");
			}
			else {
				out.write("\r\nContent-Type: text/plain; charset=\"us-ascii\"");
				out.write("\r\n");
				out.write(("\r\n"+m_contents.toString()).replace("\n.", "\n.."));
			}

			// The first CRLF ends the last body line, and the lone dot then ends DATA.
			out.write("\r\n.\r\n");
			out.flush();

			//verifies
			checkResponse(readResponse(in), "250");

			//quits
			sendCmd(out, "QUIT");
			checkResponse(readResponse(in), "221");

		} finally {
			try {
				// Close errors are swallowed so that an exception from the exchange above is the
				// one the caller sees.
				if (socket != null) socket.close();
			} catch (IOException ioe) {
				// ignore
			}
		}
	}


	/**
	 * Drops every CR and LF so a value cannot start a new header or command line. Null stays null.
	 */
	private static String stripLineBreaks(String s) {
		if (s == null) return null;
		StringBuffer sb = new StringBuffer(s.length());
		for (int i=0; i<s.length(); i++) {
			char c = s.charAt(i);
			if (c != '\r' && c != '\n') sb.append(c);
		}
		return sb.toString();
	}


	/**
	 * The writer's autoflush reacts only to println, printf and format, so write needs this
	 * explicit flush to put the command on the wire before the reply is read.
	 */
	private void sendCmd(PrintWriter out, String command) throws IOException {
		out.write(command+EOL);
		out.flush();
	}


	/**
	 * Returns a reply joined into one line. A multi-line reply continues until a line with the
	 * same code followed by a space; lines in between are appended after a space. For example,
	 * "250-host" then "250 OK" gives "250-host OK". A closed connection raises ProtocolException.
	 */
	private String readResponse(BufferedReader in) throws IOException {
		String line = in.readLine();
		if (line == null) throw new ProtocolException("connection closed by the server");
		StringBuffer res = new StringBuffer(line);
		String code = line.substring(0, 3);

		if (res.charAt(3) == '-') {
			boolean fin = false;
			while (fin == false) {
				line = in.readLine();
				if (line == null) throw new ProtocolException("connection closed by the server");
				if ((line.length() > 3) &&
					(line.substring(0, 3).equals(code)) &&
					(line.charAt(3) == ' ')) {
					res.append(line.substring(3));
					fin = true;
				}
				else
					res.append(" ").append(line);
			}
		}
		return res.toString();
	}


	/**
	 * Only the three-digit code is compared, and on a mismatch the whole reply text becomes the
	 * exception message.
	 */
	private void checkResponse(String res, String expected) throws ProtocolException {
		if (res.substring(0, 3).equals(expected) == false) {
			throw new ProtocolException(res);
		}
	}


	private static String getLocalHostName() {
		InetAddress addr=null;
		try {
			addr = java.net.InetAddress.getLocalHost();
		}
		catch (UnknownHostException uhe) {
			return "localhost";
		}
		return addr.getHostName();
	}


	/**
	 * Builds the Date header value as day name, day of month, month name, year, time and numeric
	 * zone. The day of month is not zero-padded.
	 */
	private String getCurrentTimeAsInternetMessageFormat() {
		StringBuffer sb = new StringBuffer();

		String wday = null;
		Calendar cals = Calendar.getInstance();

		switch (cals.get(Calendar.DAY_OF_WEEK)) {
		case Calendar.SUNDAY:
			wday = "Sun";
			break;
		case Calendar.MONDAY:
			wday = "Mon";
			break;
		case Calendar.TUESDAY:
			wday = "Tue";
			break;
		case Calendar.WEDNESDAY:
			wday = "Wed";
			break;
		case Calendar.THURSDAY:
			wday = "Thu";
			break;
		case Calendar.FRIDAY:
			wday = "Fri";
			break;
		case Calendar.SATURDAY:
			wday = "Sat";
			break;
		}
		sb.append(wday);
		sb.append(", ");
		sb.append(cals.get(Calendar.DAY_OF_MONTH));
		sb.append(' ');

		String month = null;
		switch (cals.get(Calendar.MONTH)) {
		case Calendar.JANUARY:
			month = "Jan";
			break;
		case Calendar.FEBRUARY:
			month = "Feb";
			break;
		case Calendar.MARCH:
			month = "Mar";
			break;
		case Calendar.APRIL:
			month = "Apr";
			break;
		case Calendar.MAY:
			month = "May";
			break;
		case Calendar.JUNE:
			month = "Jun";
			break;
		case Calendar.JULY:
			month = "Jul";
			break;
		case Calendar.AUGUST:
			month = "Aug";
			break;
		case Calendar.SEPTEMBER:
			month = "Sep";
			break;
		case Calendar.OCTOBER:
			month = "Oct";
			break;
		case Calendar.NOVEMBER:
			month = "Nov";
			break;
		case Calendar.DECEMBER:
			month = "Dec";
			break;
		}
		sb.append(month);
		sb.append(' ');

		sb.append(cals.get(Calendar.YEAR));
		sb.append(' ');

		int hour = cals.get(Calendar.HOUR_OF_DAY);
		int minute = cals.get(Calendar.MINUTE);
		int sec = cals.get(Calendar.SECOND);
		// Hour, minute and second are each padded to two digits.
		if (hour < 10)
			sb.append('0');
		sb.append(hour);

		sb.append(':');
		if (minute < 10)
			sb.append('0');
		sb.append(minute);

		sb.append(':');
		if (sec < 10)
			sb.append('0');
		sb.append(sec);

		sb.append(' ');

		// Zone and daylight-saving offsets are in milliseconds; they are summed and turned into
		// seconds. For example, 32400 gives 9 hours 0 minutes and "+0900", and -16200 gives
		// "-0430".
		int offset = (cals.get(Calendar.ZONE_OFFSET) +
			cals.get(Calendar.DST_OFFSET)) / 1000;
		int safeOffset = Math.abs(offset);
		int zoneHours = safeOffset / 3600;
		int zoneMinutes = (safeOffset / 60) % 60;
		if (offset >= 0)
			sb.append('+');
		else
			sb.append('-');
		if (zoneHours < 10)
			sb.append('0');
		sb.append(zoneHours);
		if (zoneMinutes < 10)
			sb.append('0');
		sb.append(zoneMinutes);

		return (sb.toString());
	}


}
