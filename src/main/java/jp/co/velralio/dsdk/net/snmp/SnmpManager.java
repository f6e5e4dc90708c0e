/*
 * Sends SNMP requests over UDP to one configured host and waits for the matching reply. The public
 * get, getNext and set methods build a packet from this manager's community and a MibDataSet.
 * request sends that packet, then receive reads datagrams until one has the same request ID and
 * community. A socket must be opened with bind before any request, and close releases it.
 */
package jp.co.velralio.dsdk.net.snmp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class SnmpManager {
	/**
	 * Well-known SNMP agent port (161) and trap port (162); callers still pass the destination
	 * port to each request explicitly.
	 */
	public final static int sendPort = 161;
	public final static int receivePort = 162;

	private String ipAddress;
	private String community;
	private int packetSize;
	private int timeOut;

	/**
	 * Stays null until bind is called, and request and receive use it directly, so bind must come
	 * first.
	 */
	private DatagramSocket socket = null;

	/**
	 * The timeout is in milliseconds, because it is passed to setSoTimeout; 30000 means each wait
	 * for a datagram lasts at most 30 s.
	 */
	public SnmpManager() {
		ipAddress = "";
		community = "public";
		packetSize = 512;
		timeOut = 30000;
	}

	public SnmpManager(String ip, String community, int packetSize, int timeOut) {
		setIpAddress(ip);
		setCommunity(community);
		setPacketSize(packetSize);
		setTimeOut(timeOut);
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public String getCommunity() {
		return community;
	}

	public int getPacketSize() {
		return packetSize;
	}

	public int getTimeOut() {
		return timeOut;
	}

	public void setIpAddress(String ip) {
		ipAddress = (ip != null) ? ip : "";
	}

	public void setCommunity(String community) {
		// Null becomes an empty string, so isResponse's equals call always has a non-null
		// community on this side.
		this.community = (community != null) ? community : "";
	}

	/**
	 * Size of the receive buffer; by DatagramSocket's rules, any longer reply is cut to this many
	 * bytes.
	 */
	public void setPacketSize(int packetSize) {
		this.packetSize = packetSize;
	}

	public void setTimeOut(int timeOut) {
		this.timeOut = timeOut;
	}

	public void bind(int port) throws SocketException, SecurityException {
		// Closing first means calling bind again replaces the earlier socket instead of leaving it
		// open.
		close();
		socket = new DatagramSocket(port);
	}

	public void bind(int port, InetAddress bindAddr) throws SocketException, SecurityException {
		close();
		socket = new DatagramSocket(port, bindAddr);
	}

	public void close() {
		if (null != socket) {
			socket.close();
			socket = null;
		}
	}

	private void send(SnmpPacket packet, int port) throws SecurityException, UnknownHostException, IOException {
		byte[] data = packet.getData();
		// The host name is looked up again on every send, and an UnknownHostException reaches the
		// caller.
		DatagramPacket datagramPacket = new DatagramPacket(data, data.length, InetAddress.getByName(ipAddress), port);
		socket.send(datagramPacket);
	}

	private SnmpPacket receive(int requestID) {
		SnmpPacket response = null;
		try {
			// The buffer is reused for each datagram, so only packet.getLength() bytes belong to
			// the current reply.
			byte[] data = new byte[packetSize];
			DatagramPacket packet = new DatagramPacket(data, data.length);
			socket.setSoTimeout(timeOut);
			// Skip unrelated datagrams, giving up after 100 of them
			for (int i = 0; i < 100; i++) {
				socket.receive(packet);

				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				outputStream.write(data, 0, packet.getLength());
				response = new SnmpPacket(outputStream.toByteArray());
				if (true == isResponse(requestID, response)) {
					break;
				}

				response = null;
			}
		} catch (Exception error) {
			response = null;
		}
		return response;
	}

	/**
	 * Returns the reply whose request ID matches the sent packet's, or null after a timeout or
	 * after 100 datagrams that do not match.
	 */
	public SnmpPacket request(SnmpPacket packet, int port) throws SecurityException, UnknownHostException, IOException {
		socket.setSoTimeout(timeOut);
		send(packet, port);
		return receive(packet.getRequestId());
	}

	public SnmpPacket get(MibDataSet mibDataSet, int port) throws SecurityException, UnknownHostException, IOException {
		return request(SnmpPacket.GET, mibDataSet, port);
	}

	public SnmpPacket getNext(MibDataSet mibDataSet, int port) throws SecurityException, UnknownHostException, IOException {
		return request(SnmpPacket.GET_NEXT, mibDataSet, port);
	}

	public SnmpPacket set(MibDataSet mibDataSet, int port) throws SecurityException, UnknownHostException, IOException {
		return request(SnmpPacket.SET, mibDataSet, port);
	}

	private SnmpPacket request(byte pduType, MibDataSet mibDataSet, int port) throws SecurityException,
			UnknownHostException, IOException {
		// A new packet is built on every call, so each request gets a fresh request ID from
		// createRequestID.
		return request(new SnmpPacket(community, pduType, mibDataSet), port);
	}

	/**
	 * A reply matches only when both its request ID and its community equal the expected ones; if
	 * the reply is malformed and its fields cannot be read, it counts as no match.
	 */
	private boolean isResponse(int requestID, SnmpPacket packet) {
		boolean response = false;
		try {
			int packetRequestID = packet.getRequestId();
			String packetCommunity = packet.getCommunity();

			if ((requestID == packetRequestID) && (getCommunity().equals(packetCommunity))) {
				response = true;
			}
		} catch (Exception error) {
			response = false;
		}

		return response;
	}
}
