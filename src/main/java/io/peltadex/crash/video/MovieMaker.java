/*
 * Turns the saved screen captures into one animated GIF and returns the new file, or null when
 * there is nothing to encode or writing fails. It reads the captures under
 * SolidConstants.sVideoLock, the lock the garbage collector also takes, so no file is deleted
 * during the read. Frames are encoded into memory first. After the lock is released, the bytes go
 * to a videos folder named after the current time.
 */
package io.peltadex.crash.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import io.peltadex.crash.SolidConfiguration;
import io.peltadex.crash.SolidConstants;
import io.peltadex.crash.utils.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;

public class MovieMaker {
    public static File createMovie(final Context context, final SolidConfiguration config) {
        File solidDir = FileUtils.getSolidDir(context);
        if (solidDir == null) {
            return null;
        }

        File captureDir = new File(solidDir, SolidConstants.CAPTURED_PHOTO_DIR_NAME);
        // A missing folder means nothing has been captured yet, so no movie is made.
        if (!captureDir.exists()) {
            // No capture directory => no videos yet
            return null;
        }

        try {
            GifEncoder encoder = new GifEncoder();
            encoder.setFrameRate(config.videoFrame);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            synchronized (SolidConstants.sVideoLock) {
                File[] captures = captureDir.listFiles();
                if (captures.length == 0) {
                    return null;
                }

                // Frames are added in file-name order, so the GIF plays in the order the names
                // sort.
                Arrays.sort(captures, new Comparator<File>() {
                    @Override
                    public int compare(File lhs, File rhs) {
                        return lhs.getName().compareTo(rhs.getName());
                    }
                });

                encoder.start(stream);
                for (File file: captures) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Decoding to ARGB_8888 gives the encoder full-colour pixels for each frame.
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                    // A capture that does not decode adds no frame.
                    if (bitmap == null) {
                        continue;
                    }
                    encoder.addFrame(bitmap);
                    // Each bitmap is recycled right after it is encoded, so only one decoded frame
                    // is held at a time.
                    bitmap.recycle();
                }
            }

            // Write out overall byte stream
            encoder.finish();
            File videoDir = new File(solidDir, "videos");
            if (!videoDir.exists()) {
                videoDir.mkdir();
            }

            Calendar calendar = GregorianCalendar.getInstance();
            SimpleDateFormat format = new SimpleDateFormat(SolidConstants.TIME_FORMAT);
            String time = format.format(new Date(calendar.getTimeInMillis()));

            // The time stamp in the name keeps each movie distinct unless two are made within the
            // same formatted time.
            String video = "video_" + time + ".gif";
            File outputFile = new File(videoDir, video);
            OutputStream output = new FileOutputStream(outputFile.getAbsoluteFile());
            try {
                output.write(stream.toByteArray());
            } finally {
                output.close();
            }
            return outputFile.getAbsoluteFile();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
