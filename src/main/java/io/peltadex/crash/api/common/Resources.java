/*
 * Resource names passed to Defaults.getUrl; compound ones nest under a parent, so CRASH_BULK
 * yields "/api/v1/crashes/bulk_create/".
 */
package io.peltadex.crash.api.common;

/**
 * API 엔드포인트 입니다.
 */
public class Resources {
  public static final String HELLO = "hello";

  public static final String CRASH = "crashes";

  public static final String VIDEO = "videos";

  public static final String HTTP_PACKETS = "httppackets";

  public static final String CRASH_BULK = CRASH + "/bulk_create";

  public static final String VIDEO_UPLOAD = VIDEO + "/upload";

  private Resources() {
  }
}
