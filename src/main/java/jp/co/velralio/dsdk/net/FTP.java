/*
 * Implements a small passive-mode FTP client. A ControlSocket sends text commands and reads the
 * replies, joining multi-line replies into one string. For each transfer it sends PASV and opens a
 * PassiveDataSocket to the address the server returns. FTP logs in on connect, then streams one
 * file through openFile, read or write, and closeFile, or moves whole files with get and put, or
 * lists with listCurrentDir. A null m_control means not connected, and m_data holds the one open
 * data socket; when a transfer ends, m_data is closed and nulled and a 226 or 250 completion reply
 * is required.
 */
package jp.co.velralio.dsdk.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.util.StringTokenizer;
import java.util.Vector;

public class FTP {
	
	/**
	 * Data connection for a single transfer, connected at construction to the host and port taken
	 * from a PASV reply.
	 */
	private static class PassiveDataSocket extends java.net.Socket
	{
	    private final FTP owner;
	    
		public PassiveDataSocket (FTP owner, String host, int port) throws IOException 
		{
			super (host, port);
	        this.owner = owner;
		}
	}

	/**
	 * Control connection: commands go out through m_writer ending in CRLF, and replies come back
	 * line by line through m_reader, both using the platform default charset.
	 */
	private static class ControlSocket extends java.net.Socket
	{
		public static final int DEFAULT_PORT = 21;
		public static final String FTP_EOL = "\r\n";
		public static final String FTP_PORT_CMD = "PORT";
		public static final String FTP_PASSIVE_CMD = "PASV";
		public static final String FTP_USER_CMD = "USER";
		public static final String FTP_PWD_CMD = "PASS";
		public static final String FTP_CWD_CMD = "CWD";
		public static final String FTP_MKD_CMD = "MKD";
		public static final String FTP_RETR_CMD = "RETR";
		public static final String FTP_STOR_CMD = "STOR";
		public static final String FTP_LIST_CMD = "LIST";
		public static final String FTP_TYPE_CMD = "TYPE";
		
		private BufferedReader m_reader;
		private Writer m_writer;
	    private final FTP owner;
		
	    private String m_remoteHost;
	    
	    public ControlSocket (FTP owner, InetAddress host) throws IOException
		{
			this (owner, host, DEFAULT_PORT);
		}
	    
		public ControlSocket (FTP owner, InetAddress host, int port) throws IOException 
		{
			super (host, port);
	        this.owner = owner;
			m_reader = new BufferedReader (new InputStreamReader (getInputStream ()));
			m_writer = new OutputStreamWriter (getOutputStream ());
		}
	    
		public ControlSocket (FTP owner, String host) throws IOException
		{
			this (owner, host, DEFAULT_PORT);
		}
	    
		public ControlSocket (FTP owner, String host, int port) throws IOException 
		{
			super (host, port);
	        this.owner = owner;
			m_reader = new BufferedReader (new InputStreamReader (getInputStream ()));
			m_writer = new OutputStreamWriter (getOutputStream ());
		}

		/**
		 * Closes the reader and writer that wrap the socket streams, then the socket itself.
		 */
		public void disconnect () throws IOException
		{
			m_reader.close ();
			m_writer.close ();
			this.close ();
		}
	    
		/**
		 * Returns one whole reply starting with its three-digit code, or null if the stream ends
		 * before the reply is complete; a single-line reply is returned unchanged.
		 */
		public String readResponse () throws IOException
		{
			String s = m_reader.readLine ();
			if (s == null)
				return (null);
			StringBuffer sb = new StringBuffer (s);	
			String code = s.substring (0, 3);

			// "xyz-" starts a multi-line reply that ends with a line "xyz "
			if (sb.charAt (3) == '-') { 
				boolean done = false;
				while (!done) {
					s = m_reader.readLine ();
					if (s == null)
						return (null);
					// Lines are joined with a space until one has the same code followed by a
					// space, and that last line is added without its code, e.g. "211-Status" then
					// "211 End" gives "211-Status End".
					if (!(s.length () > 3 && s.substring (0, 3).equals (code) && s.charAt (3) == ' ')) { 
						sb.append (' ');
						sb.append (s);
					} else {
						sb.append (s.substring (3));
						done = true;
					}
				}
			}
			return (sb.toString ());
		}
	    
		/**
		 * Flushes so the server gets the command at once, then blocks until the full reply has
		 * been read.
		 */
		public String sendFTPCommand (String command) throws IOException
		{
			m_writer.write (command + FTP_EOL);
			m_writer.flush ();
			return (readResponse ());
		}
	    
		/**
		 * Passes only when the first three characters equal expectedCode; otherwise throws with
		 * the reply text and its parsed code. A null reply means the connection closed and throws
		 * with no code, so getReplyCode gives 0.
		 */
		public void checkResponse (String response, String expectedCode) throws FtpException
		{
			if (response != null) {
				String code = response.substring (0, 3);
				if (!code.equals (expectedCode)) {
					throw new FtpException (response, Integer.parseInt (code));
				}
			} else {
				throw new FtpException ("No response from the server.");
			}
		}
	    
		/**
		 * Same check against a set of accepted codes; an empty array rejects every reply.
		 */
		public void checkResponse (String response, String[] expectedCodes) throws FtpException
		{
			if (response != null) {
				String code = response.substring (0, 3);
				for (int i = 0; i < expectedCodes.length; i++) {
					if (expectedCodes[i].equals (code))
						return;
				}
				throw new FtpException (response, Integer.parseInt (code));
			} else {
				throw new FtpException ("No response from the server.");
			}
		}
	    
		private PassiveDataSocket createPasvDataSocket () throws IOException, FtpException
		{
			String response = sendFTPCommand (FTP_PASSIVE_CMD);
			checkResponse (response, "227");

			String ipAndPort = response.substring (response.indexOf ('(') + 1, response.indexOf (')'));
			StringTokenizer st = new StringTokenizer (ipAndPort, ",");
			int ipAndPortNumbers[] = new int[6];
			
			// Exactly six comma-separated fields are needed, four address octets and two port
			// bytes; a non-numeric field also throws FtpException.
			if (st.countTokens () != 6) {
				throw new FtpException ("PASV Response does not have correct form of ip and port: " + response);
			}
			int index = 0;
			while (index < 6) {
				String token = st.nextToken ();
				try {
					ipAndPortNumbers[index++] = Integer.parseInt (token);
				} catch (Exception e) {
					throw new FtpException ("PASV Response does not have correct form of ip and port: " + response);
				}
			}
			
			String ipAddress = ipAndPortNumbers[0] + "." + ipAndPortNumbers[1] + "." + ipAndPortNumbers[2] + "." + ipAndPortNumbers[3];
			// last two numbers are the high and low byte of the data port
			int port = (ipAndPortNumbers[4] << 8) + ipAndPortNumbers[5];
			return (new PassiveDataSocket (owner, ipAddress, port));
		}
	}
    
    public static final int DEFAULT_FTP_PORT = 21;
    /**
     * The two dataFlow values that openFile accepts.
     */
    public static final int FTP_READ = 0;
    public static final int FTP_WRITE = 1;
    /**
     * Arguments of the FTP TYPE command: "A" for ASCII text and "I" for image, meaning bytes sent
     * unchanged.
     */
    public static final String FTP_TYPE_ASCII = "A";
    public static final String FTP_TYPE_BINARY = "I";

	/**
	 * m_in and m_out are the data socket streams that read and write use for the file opened by
	 * openFile.
	 */
	private ControlSocket m_control;
	private PassiveDataSocket m_data;
    private InputStream m_in;
    private OutputStream m_out;
	    
	private String m_hostname;
	private String m_username = "guest";
	private String m_password = "guest";
	private int m_port = DEFAULT_FTP_PORT;

	/**
	 * Chooses the ASCII or binary method in get and put; binary by default.
	 */
	private String m_type = FTP_TYPE_BINARY;

    public FTP ()
    {
    }
    
	/**
	 * Stores the settings and connects at once, so a failed login throws from the constructor.
	 */
	public FTP (String hostname, int port, String username, String password) throws FtpException, IOException
	{
		this.m_hostname = hostname;
		this.m_username = username;
		this.m_password = password;
		this.m_port = port;
		connect (hostname, port, username, password);
	}
    
	/**
	 * Uses the port and credentials stored earlier, which after the no-argument constructor are
	 * port 21 and the field defaults.
	 */
	public void connect (String hostname) throws FtpException, IOException
	{
		connect (hostname, m_port, m_username, m_password);
	}
    
	/**
	 * Login needs a 220 greeting, 331 after USER and 230 after PASS. FtpException is an
	 * IOException, so a wrong code also reaches the catch, and every failed login closes the
	 * control socket and leaves m_control null before rethrowing.
	 */
	public void connect (String hostname, int port, String username, String password) throws FtpException, IOException
	{
		this.m_hostname = hostname;
		this.m_port = port;
		this.m_username = username;
		this.m_password = password;
		m_control = new ControlSocket (this, hostname, port);

		try {
			String response = m_control.readResponse ();
			m_control.checkResponse (response, "220");
			response = m_control.sendFTPCommand (ControlSocket.FTP_USER_CMD + " " + username);
			m_control.checkResponse (response, "331");
			response = m_control.sendFTPCommand (ControlSocket.FTP_PWD_CMD + " " + password);
			m_control.checkResponse (response, "230");
		} catch (IOException e) {
			disconnect ();
			throw e;
		}
	}
    
	/**
	 * Accepts only "A" or "I"; anything else, null included, throws IllegalArgumentException and
	 * leaves the current type as it was.
	 */
	public void setTransferType (String type)
	{
		if(FTP_TYPE_ASCII.equals (type) || FTP_TYPE_BINARY.equals (type)) {
			this.m_type = type;
		} else {
			throw new java.lang.IllegalArgumentException ("Bad value for the transferType parameter.");
		}
	}
    
	public String getTransferType ()
	{
		return (this.m_type);
	}
    
	/**
	 * Starts a streamed transfer and keeps it open until closeFile, which must run before
	 * listCurrentDir will work; only the stream for the chosen direction is set.
	 */
	public void openFile (String filename, int dataFlow, String transferType) throws FtpNotConnectedException, FtpException, IOException
	{
		if (m_control == null) {
			throw new FtpNotConnectedException ();
	    }
		if ((dataFlow != FTP_READ) && (dataFlow != FTP_WRITE))
			throw new java.lang.IllegalArgumentException ("Bad value for the accessType parameter.");

		// The type is checked and stored first, so a bad value throws before anything is sent to
		// the server.
		this.setTransferType (transferType);
	
		String response = m_control.sendFTPCommand (ControlSocket.FTP_TYPE_CMD + " " + transferType);
		String[] expectedCodes = new String[]{"200"};
		m_control.checkResponse (response, expectedCodes);

		// PASV comes before RETR or STOR so that the server is already listening on the data port
		// when the transfer command arrives.
		m_data = m_control.createPasvDataSocket ();

		try {
		    if(dataFlow == FTP_READ) {
		    	response = m_control.sendFTPCommand (ControlSocket.FTP_RETR_CMD + " " + filename);
				expectedCodes = new String[]{"125", "150"};
				m_control.checkResponse (response, expectedCodes);
				m_in = m_data.getInputStream ();
		    } else { // dataflow == FTP_WRITE
		    	response = m_control.sendFTPCommand (ControlSocket.FTP_STOR_CMD + " " + filename);
				expectedCodes = new String[]{"125", "150"};
				m_control.checkResponse (response, expectedCodes);
				m_out = m_data.getOutputStream ();
		    }
		} catch (IOException e) {
			m_data.close ();
			m_data = null;
			throw e;
		}
	}
    
	/**
	 * Reads up to nbyte bytes into the start of buf and returns the count, giving 0 at end of
	 * stream instead of -1.
	 */
	public int read (byte[] buf, int nbyte) throws FtpNotConnectedException, FtpNoOpenFileException, IOException
	{
		if (m_control == null) {
			throw new FtpNotConnectedException ();
	    }	
		if (m_data == null) {
			throw new FtpNoOpenFileException ();
	    }
	    int nbRead = m_in.read (buf, 0, nbyte);
	    return nbRead == -1 ? 0 : nbRead;
	}

	/**
	 * Writes the first nbyte bytes of buf and flushes, so each call is pushed to the data socket
	 * straight away.
	 */
	public void write (byte[] buf, int nbyte) throws FtpNotConnectedException, FtpNoOpenFileException, IOException
	{
		if (m_control == null) {
			throw new FtpNotConnectedException ();
	    }	
		if (m_data == null) {
			throw new FtpNoOpenFileException ();
	    }
		m_out.write(buf,0,nbyte);
	    m_out.flush ();
	}
	    
	public void closeFile () throws FtpNotConnectedException, FtpNoOpenFileException, FtpException, IOException
	{
		if (m_control == null) {
			throw new FtpNotConnectedException ();
	    }	
		if (m_data == null) {
			throw new FtpNoOpenFileException ();
	    }
		m_in = null;
		m_out = null;
	    // The data socket is closed before the reply is read because, for a STOR upload, closing
	    // it marks end of file and the server replies only after that.
	    m_data.close ();
	    m_data = null;
	    m_control.checkResponse (m_control.readResponse (), new String[]{"226", "250"});
	}
   
	/**
	 * Creates dirName relative to the current directory; a 550 reply is accepted as well as 257,
	 * so a refused MKD does not throw.
	 */
	public void makeDirectory (String dirName) throws FtpException, FtpNotConnectedException, IOException
	{
		if (m_control == null) {
			throw new FtpNotConnectedException ();
	    }	
	    String response = m_control.sendFTPCommand (ControlSocket.FTP_MKD_CMD + " " + dirName);
	    String[] expectedCodes = new String[]{"257", "550"};
	    m_control.checkResponse (response, expectedCodes);
	}
	    
	/**
	 * Returns one string per listing line, in the server's own format, read until the server
	 * closes the data socket; an empty listing gives null, never an empty array.
	 */
	public String[] listCurrentDir () throws FtpException, FtpNotConnectedException, IOException
	{
		if (m_control == null) {
			throw new FtpNotConnectedException ();
	    }
	    // Only one data socket fits in m_data, so no listing can run while a file from openFile is
	    // open.
	    if (m_data != null) {
	    	throw new FtpException ("Cannot list the current directory when a file is open. Call closeFile() first.");
	    }

	    m_data = m_control.createPasvDataSocket ();
	    String response = m_control.sendFTPCommand (ControlSocket.FTP_LIST_CMD);
		String[] expectedCodes = new String[]{"125", "150"};
		m_control.checkResponse (response, expectedCodes);
		BufferedReader in = new BufferedReader (new InputStreamReader (m_data.getInputStream ()));
		String s = null;
		Vector responseVector = new Vector ();
		while ((s = in.readLine ()) != null) {
			responseVector.add (s);
		}
		in.close ();
		m_data.close ();
		m_data = null;
		response = m_control.readResponse ();
		expectedCodes = new String[]{"226", "250"};
		m_control.checkResponse (response, expectedCodes);
		if (!responseVector.isEmpty ()) {
			return ((String[])responseVector.toArray (new String[0]));
		} else {
			return (null);
		}
	}
	    
	/**
	 * Changes the server's working directory; only reply 250 is accepted.
	 */
	public void setCurrentDirectory (String dirName) throws FtpException, FtpNotConnectedException, IOException
	{
		if (m_control == null) {
			throw new FtpNotConnectedException ();
	    }	
		String response = m_control.sendFTPCommand (ControlSocket.FTP_CWD_CMD + " " + dirName);
		m_control.checkResponse (response, "250");
	}
	    
    /**
     * Whole-file download; the stored type picks the method, and each method sends its own TYPE
     * command to the server.
     */
    public void get (String localFilename, String remoteFilename) throws FtpException, IOException
    {
        if (FTP_TYPE_BINARY.equals (this.getTransferType ())) {
			getBinary (localFilename, remoteFilename);
        } else {
			getASCII (localFilename, remoteFilename);
        }
    }
    
	/**
	 * Writes each received line followed by the local line separator from newLine, so CRLF line
	 * ends from the server become the platform's own; FileWriter creates or truncates the local
	 * file before PASV is sent.
	 */
	private void getASCII (String localFilename, String remoteFilename) throws FtpException, IOException
	{
		BufferedWriter fileWriter = new BufferedWriter (new FileWriter (localFilename));
		m_data = m_control.createPasvDataSocket ();

		try {
			String response = m_control.sendFTPCommand (ControlSocket.FTP_TYPE_CMD + " A");
			String[] expectedCodes = new String[]{"200"};
			m_control.checkResponse (response, expectedCodes);

			response = m_control.sendFTPCommand (ControlSocket.FTP_RETR_CMD + " " + remoteFilename);
			expectedCodes = new String[]{"125", "150"};
			m_control.checkResponse (response, expectedCodes);

			BufferedReader in = new BufferedReader (new InputStreamReader (m_data.getInputStream ()));
			String s = null;
			while ((s = in.readLine ()) != null) {
				fileWriter.write (s, 0, s.length ());
				fileWriter.newLine ();
			}
			in.close ();

			response = m_control.readResponse ();
			expectedCodes = new String[]{"226", "250"};
			m_control.checkResponse (response, expectedCodes);
		} finally {
			fileWriter.close ();
			m_data.close ();
			m_data = null;
		}
	}

	/**
	 * Copies bytes unchanged in 4096-byte chunks until read returns -1; the local file is
	 * overwritten because the append flag is false.
	 */
	private void getBinary (String localFilename, String remoteFilename) throws FtpException, IOException
    {
		BufferedOutputStream out = new BufferedOutputStream (new FileOutputStream (localFilename,false));
		m_data = m_control.createPasvDataSocket ();

		try {
			String response = m_control.sendFTPCommand (ControlSocket.FTP_TYPE_CMD + " I");
			String[] expectedCodes = new String[]{"200"};
			m_control.checkResponse (response, expectedCodes);

			response = m_control.sendFTPCommand (ControlSocket.FTP_RETR_CMD + " " + remoteFilename);
			expectedCodes = new String[]{"125", "150"};
			m_control.checkResponse (response, expectedCodes);

			BufferedInputStream in = new BufferedInputStream(new DataInputStream (m_data.getInputStream ()));
			int bufferSize = 4096;
			byte[] buffer = new byte[bufferSize];
			int len = 0;
			while((len = in.read (buffer, 0, bufferSize)) >= 0) {
				out.write (buffer, 0, len);
			}
			in.close ();

			response = m_control.readResponse ();
			expectedCodes = new String[]{"226", "250"};
			m_control.checkResponse (response, expectedCodes);
		} finally {
			out.close ();
			m_data.close ();
			m_data = null;
		}
    }

    /**
     * Whole-file upload, chosen by the stored transfer type in the same way as get.
     */
    public void put (String localFilename, String remoteFilename) throws FtpException, IOException
    {
        if (FTP_TYPE_BINARY.equals (this.getTransferType ())) {
			putBinaryFile (localFilename, remoteFilename);
        } else {
			putAsciiFile (localFilename, remoteFilename);
		}
    }

	/**
	 * Closes and nulls whichever sockets are open, so calling it twice or before connect does
	 * nothing; afterwards methods guarded by the m_control check throw FtpNotConnectedException.
	 */
	public void disconnect () throws IOException
	{
		if (m_data != null) {
			m_data.close ();
			m_data = null;
		}
		if (m_control != null) {
			m_control.disconnect ();
			m_control = null;
		}
	}
    
    /**
     * Sends each line of the local text file followed by CRLF, whatever separator the file used,
     * since the ASCII type uses CRLF on the wire.
     */
    private void putAsciiFile (String filename, String remoteFilename) throws FtpException, IOException
    {
		BufferedReader in = new BufferedReader (new FileReader (filename));
		m_data = m_control.createPasvDataSocket ();

		try {
			String response = m_control.sendFTPCommand (ControlSocket.FTP_TYPE_CMD + " A");
			String[] expectedCodes = new String[]{"200"};
			m_control.checkResponse (response, expectedCodes);

			response = m_control.sendFTPCommand (ControlSocket.FTP_STOR_CMD + " " + remoteFilename);
			expectedCodes = new String[]{"125", "150"};
			m_control.checkResponse (response, expectedCodes);

			BufferedWriter out = new BufferedWriter (new OutputStreamWriter(m_data.getOutputStream ()));
			String s = null;
			while ((s = in.readLine ()) != null) {
				out.write (s, 0, s.length ());
				out.write (ControlSocket.FTP_EOL, 0, ControlSocket.FTP_EOL.length ());
			}
			out.flush ();
			// Closing out closes the data socket's stream, which tells the server the file has
			// ended; only then does it send the completion reply read next.
			out.close ();

			response = m_control.readResponse ();
			expectedCodes = new String[]{"226", "250"};
			m_control.checkResponse (response, expectedCodes);
		} finally {
			in.close ();
			m_data.close ();
			m_data = null;
		}
    }

	/**
	 * Copies the local file unchanged in 512-byte chunks, stopping once read stops returning a
	 * positive count.
	 */
	private void putBinaryFile (String filename, String remoteFilename) throws FtpException, IOException
    {
		BufferedInputStream in = new BufferedInputStream(new FileInputStream (filename));
		m_data = m_control.createPasvDataSocket ();

		try {
			String response = m_control.sendFTPCommand (ControlSocket.FTP_TYPE_CMD + " I");
			String[] expectedCodes = new String[]{"200"};
			m_control.checkResponse (response, expectedCodes);

			response = m_control.sendFTPCommand (ControlSocket.FTP_STOR_CMD + " " + remoteFilename);
			expectedCodes = new String[]{"125", "150"};
			m_control.checkResponse (response, expectedCodes);

			BufferedOutputStream out = new BufferedOutputStream(new DataOutputStream (m_data.getOutputStream ()));
			byte[] buffer = new byte[512];
			int len = 0;
			while((len = in.read (buffer)) > 0) {
				out.write (buffer, 0, len);
			}
			// Flushed and closed before the reply is read, because the server reports 226 or 250
			// only after the data connection ends.
			out.flush ();
			out.close ();

			response = m_control.readResponse ();
			expectedCodes = new String[]{"226", "250"};
			m_control.checkResponse (response, expectedCodes);
		} finally {
			in.close ();
			m_data.close ();
			m_data = null;
		}
    }

	
}
