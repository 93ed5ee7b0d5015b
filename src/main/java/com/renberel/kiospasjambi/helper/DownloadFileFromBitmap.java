package com.renberel.kiospasjambi.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.renberel.kiospasjambi.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Saves a picture that the user is looking at (an item's image, already loaded as a Bitmap) into
 * the app's Pictures folder (its files folder when there is no external storage), in the format
 * that the file name's extension names, and tells the user where it was saved or that saving
 * failed.
 */
public class DownloadFileFromBitmap {
    private static final String TAG = DownloadFileFromBitmap.class.getSimpleName();

    private static final int JPEG_QUALITY = 100;

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public DownloadFileFromBitmap(Context context) {
        this.context = context;
    }

    /**
     * Starts writing bitmap into a file named fileName; returns at once.
     */
    public void startDownload(final Bitmap bitmap, final String fileName) {
        if (bitmap == null) {
            Toast.makeText(context, R.string.dl_failed, Toast.LENGTH_SHORT).show();
            return;
        }

        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final File file = save(bitmap, fileName);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (file != null) {
                            Toast.makeText(context, context.getString(R.string.dl_saved, file.getAbsolutePath()), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(context, R.string.dl_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    // runs on the saving thread; the saved file, or null when it could not be written
    private File save(Bitmap bitmap, String fileName) {
        File directory = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (directory == null || (!directory.exists() && !directory.mkdirs())) {
            directory = context.getFilesDir();
        }
        File file = new File(directory, DownloadFileFromUrl.safeFileName(fileName));

        try (OutputStream output = new FileOutputStream(file)) {
            if (!bitmap.compress(formatOf(file.getName()), JPEG_QUALITY, output)) {
                Log.e(TAG, "could not encode " + file.getName());
                return null;
            }
            output.flush();
            return file;
        } catch (IOException e) {
            Log.e(TAG, "saving " + file.getAbsolutePath() + " failed: " + e.getMessage());
            return null;
        }
    }

    // the format that the extension names; JPEG for any other
    private static Bitmap.CompressFormat formatOf(String fileName) {
        String name = fileName.toLowerCase(Locale.US);
        if (name.endsWith(".png")) {
            return Bitmap.CompressFormat.PNG;
        } else if (name.endsWith(".webp")) {
            return Bitmap.CompressFormat.WEBP_LOSSLESS;
        }
        return Bitmap.CompressFormat.JPEG;
    }
}
