/*
 * Serializable, behavior-free holder of a material's ids, directory, time and video file.
 */
package io.peltadex.crash.video;

import java.io.File;
import java.io.Serializable;
import java.util.Date;

public class VideoMaterial implements Serializable {
    String userId;
    String reportId;
    File directory;
    Date when;
    File videoFile;
}
