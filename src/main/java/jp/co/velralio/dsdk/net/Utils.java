package jp.co.velralio.dsdk.net;

import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Encoding helpers shared by the protocol clients.
 */
class Utils
{
	private static final String DEFAULT_MIME_TYPE = "application/octet-stream";

	/**
	 * Encodes a string (as UTF-8) in base64.
	 * @param s string to encode
	 * @return base64 text
	 */
	public static String encodeBase64(String s)
	{
		return encodeBase64(s.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Encodes bytes in base64.
	 * @param data bytes to encode
	 * @return base64 text
	 */
	public static String encodeBase64(byte[] data)
	{
		return Base64.getEncoder().encodeToString(data);
	}

	/**
	 * Returns the MIME type of a file from its name's extension.
	 * @param fileName name of the file
	 * @return MIME type, application/octet-stream when unknown
	 */
	public static String getMimeType(String fileName)
	{
		String type = URLConnection.getFileNameMap().getContentTypeFor(fileName);
		return (type != null) ? type : DEFAULT_MIME_TYPE;
	}
}
