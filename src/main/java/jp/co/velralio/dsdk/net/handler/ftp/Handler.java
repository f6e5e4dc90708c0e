package jp.co.velralio.dsdk.net.handler.ftp;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Handler class is used for ftp protocol.
 */
public class Handler extends URLStreamHandler {

  /**
   * openConnection method is used to open connection with the subed URL.
   * But the method should not be used, the current method support only raise the exception.
   * @param url URL object, specify the url to be connected
   * @exception IOException always
   */
  protected URLConnection openConnection(URL url) throws IOException {
    // Every connection attempt through this handler fails; URLs that use it can still be built and
    // parsed.
    throw new IOException("openConnection is not supported");
  }
}
