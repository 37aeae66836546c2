/*
 * Holds default connection settings and builds API URLs from a resource name, with system
 * properties able to override protocol, host and port.
 */
package io.peltadex.crash.api.common;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Default URL 설정입니다.
 */
public class Defaults {
  public static final String API_PROTOCOL = "https";

  public static final String API_HOST = "backend.example";

  /**
   * A port of -1 makes java.net.URL use the protocol's default port and leave it out of the URL
   * text.
   */
  public static final int API_PORT = -1;

  public static final String API_VERSION = "v1";

  /**
   * Timeouts are in milliseconds. File uploads get a 10-minute read timeout and a 1-minute write
   * timeout.
   */
  public static final int DEFAULT_NETWORK_READ_TIMEOUT = 30 * 1000;

  public static final int DEFAULT_NETWORK_WRITE_TIMEOUT = 30 * 1000;

  public static final int DEFAULT_NETWORK_CONN_TIMEOUT = 10 * 1000;

  public static final int FILE_UPLOAD_NETWORK_READ_TIMEOUT = 10 * 60 * 1000;

  public static final int FILE_UPLOAD_NETWORK_WRITE_TIMEOUT = 60 * 1000;

  private Defaults() {
  }

  /**
   * The system properties solid.api.protocol, solid.api.host and solid.api.port point the SDK at
   * another backend; the constants above are their defaults.
   */
  public static String getUrl(String resource) {
    String subPath = "/api/" + API_VERSION + "/" + resource + "/";
    try {
      URL url = new URL(System.getProperty("solid.api.protocol", API_PROTOCOL),
          System.getProperty("solid.api.host", API_HOST),
          Integer.parseInt(System.getProperty("solid.api.port", String.valueOf(API_PORT))), subPath);
      return url.toString();
    } catch (MalformedURLException e) {
      // An unknown protocol returns null. A non-numeric port property throws
      // NumberFormatException, which this catch does not handle.
      e.printStackTrace();
    }
    return null;
  }
}
