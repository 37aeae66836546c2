package io.peltadex.crash.video;

import android.graphics.Bitmap;

import com.squareup.gifencoder.ImageOptions;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Writes Bitmaps as the frames of one looping GIF. The first frame sets the picture's size.
 */
public class GifEncoder {

    private int mFrameRate = 1;
    private OutputStream mOut;
    private com.squareup.gifencoder.GifEncoder mEncoder;

    public void setFrameRate(int framesPerSecond) {
        mFrameRate = framesPerSecond;
    }

    public void start(OutputStream out) {
        mOut = out;
        mEncoder = null;
    }

    public void addFrame(Bitmap bitmap) throws IOException {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (mEncoder == null) {
            mEncoder = new com.squareup.gifencoder.GifEncoder(mOut, width, height, 0);
        }
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        mEncoder.addImage(pixels, width, new ImageOptions().setDelay(1000 / mFrameRate, TimeUnit.MILLISECONDS));
    }

    /**
     * Ends the GIF; without a frame there is none to end.
     */
    public void finish() throws IOException {
        if (mEncoder == null) {
            throw new IOException("No frame added");
        }
        mEncoder.finishEncoding();
    }
}
