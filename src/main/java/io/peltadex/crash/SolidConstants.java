/*
 * Shared constants for the crash client: debug switches, date patterns, the geolocation endpoint,
 * names for capture and video files, the video expiry time, a shared lock and the image-format
 * enum.
 */
package io.peltadex.crash;

public class SolidConstants {

    public static final boolean DEBUG                 = false;
    public static final boolean MUTE_SOLID_ERROR      = false;

    /**
     * SimpleDateFormat patterns; the disk variant puts underscores and hyphens in place of the T,
     * colons and dot, so it can be used in file names.
     */
    public static final String TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ";
    public static final String DISK_TIME_FORMAT = "yyyy-MM-dd_HH-mm-ss_SSSZZZZZ";

    public static final String GEO_HOST               = "http://geo.vendor.example/";

    public static final String GEOLOCATION_URL        = GEO_HOST + "json/";

    public static final String CAPTUREDPHOTO_PREFIX = "capture_";

    public static final String CAPTURED_PHOTO_DIR_NAME = "captures";

    public static final ImageType CAPTURE_PHOTO_TYPE = ImageType.PNG;

    public static final String VIDEO_MATERIAL_DIR_NAME = "video_materials";

    public static final String VIDEO_MATERIAL_VIDEO_FILENAME_GIF = "video.gif";

    public static final String VIDEO_MATERIAL_VIDEO_FILENAME_MP4 = "video.mp4";

    /**
     * In milliseconds: 24 * 60 * 60 * 1000 = 86,400,000, which is one day.
     */
    public static final int VIDEO_EXPIRE_TIME = 24 * 60 * 60 * 1000;

    /**
     * Held while capture files are read or deleted in bulk.
     */
    public static final Object sVideoLock = new Object();

    public enum ImageType {
        JPEG,
        PNG
    }
}
