package io.peltadex.crash.utils;

import android.content.Context;
import android.os.Environment;

import io.peltadex.crash.SolidConstants;

import java.io.File;

/**
 * The SDK's folders: "solid" in the app's external files dir, with the captures and the video
 * materials below it. A getter returns null when there is no external files dir.
 */
public class FileUtils {

    public static File getSolidDir(Context context) {
        return getSolidDir(context, false);
    }

    public static File getSolidDir(Context context, boolean create) {
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            return null;
        }
        return ensure(new File(base, "solid"), create);
    }

    public static File getVideoMaterialDir(Context context, boolean create) {
        File solidDir = getSolidDir(context, create);
        return solidDir == null ? null : ensure(new File(solidDir, SolidConstants.VIDEO_MATERIAL_DIR_NAME), create);
    }

    public static File getCaptureDir(Context context, boolean create) {
        File solidDir = getSolidDir(context, create);
        return solidDir == null ? null : ensure(new File(solidDir, SolidConstants.CAPTURED_PHOTO_DIR_NAME), create);
    }

    private static File ensure(File dir, boolean create) {
        if (create && !dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Deletes a file, or a directory with everything in it.
     */
    public static void deleteAll(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child);
            }
        }
        file.delete();
    }

    public static boolean move(File src, File dest) {
        return src.renameTo(dest);
    }

    public static boolean isSdcardWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
