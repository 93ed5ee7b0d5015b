/*
 * Downloads run in three steps. startDownload prepares the progress display on the caller's
 * thread. It then hands the transfer to one background thread that every instance shares, so a
 * second download waits until the first has finished. download streams the response into the file
 * and sends percentages back through the main-looper handler, and finish closes the dialog and
 * shows the result. The bitmap saver reuses safeFileName, and getDownloadDirectory is static so it
 * can be called without an instance.
 */
package com.renberel.kiospasjambi.helper;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.renberel.kiospasjambi.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads a file that a chat message or a form answer points at into the app's Downloads
 * folder (its cache folder when there is no external storage), showing the progress in the
 * caller's ProgressDialog when it gives one, and telling the user where the file was saved or
 * that the download failed.
 */
public class DownloadFileFromUrl {
    private static final String TAG = DownloadFileFromUrl.class.getSimpleName();

    private static final int TIMEOUT_MILLIS = 30000;
    private static final int BUFFER_SIZE = 8192;

    /**
     * Static and single-threaded, so downloads from any screen are queued and run one at a time,
     * in the order they were started.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private final Context context;
    private final ProgressDialog pDialog;
    /**
     * Work posted here runs on the main thread, where the dialog and Toasts may be touched.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * @param context the screen that asks for the file
     * @param pDialog the dialog that shows the progress, or null to download without one
     */
    public DownloadFileFromUrl(Context context, ProgressDialog pDialog) {
        this.context = context;
        this.pDialog = pDialog;
    }

    /**
     * Starts downloading url into a file named fileName; returns at once.
     */
    public void startDownload(final String url, final String fileName) {
        showProgress();

        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // The network and file work stays off the main thread, and only the result is
                // posted back.
                final File file = download(url, fileName);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        finish(file);
                    }
                });
            }
        });
    }

    // runs on the download thread; the saved file, or null when the download failed
    private File download(String url, String fileName) {
        File directory = getDownloadDirectory(context);
        // FileOutputStream replaces any earlier file with the same name in this folder.
        File file = new File(directory, safeFileName(fileName));

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.connect();

            // Returning here leaves no file behind, because the output file is opened only after a
            // 200 answer.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "download " + url + " answered " + connection.getResponseCode());
                return null;
            }

            // This is -1 when the server sends no length; then no progress is published and the
            // dialog stays at 0 until finish dismisses it.
            long length = connection.getContentLength();
            try (InputStream input = connection.getInputStream();
                 OutputStream output = new FileOutputStream(file)) {
                byte[] buffer = new byte[BUFFER_SIZE];
                long total = 0;
                int count;
                int lastPercent = -1;
                while ((count = input.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                    total += count;
                    if (length > 0) {
                        // total is long, so total * 100 cannot overflow on large files; for
                        // example, 4096 of 16384 bytes gives 4096 * 100 / 16384 = 25.
                        int percent = (int) (total * 100 / length);
                        // Posting only when the whole percent changes keeps the posts to about 101
                        // at most, however many chunks are read.
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            publishProgress(percent);
                        }
                    }
                }
                output.flush();
            }
            return file;
        } catch (IOException e) {
            Log.e(TAG, "download " + url + " failed: " + e.getMessage());
            // Removes a partly written file so that a failed download does not leave a truncated
            // copy.
            if (file.exists() && !file.delete()) {
                Log.e(TAG, "could not remove " + file.getAbsolutePath());
            }
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    static File getDownloadDirectory(Context context) {
        // getExternalFilesDir gives null when shared storage is not available.
        File directory = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (directory == null || (!directory.exists() && !directory.mkdirs())) {
            directory = context.getCacheDir();
        }
        return directory;
    }

    // a name without path separators
    static String safeFileName(String fileName) {
        // For example, "  report?.pdf " becomes "report_.pdf". A null or blank name becomes the
        // current time in milliseconds.
        String name = fileName != null ? fileName.trim() : "";
        name = name.replaceAll("[\\\\/:*?\"<>|]", "_");
        return name.length() > 0 ? name : String.valueOf(System.currentTimeMillis());
    }

    /**
     * Without a dialog, the only sign that a download has started is a short Toast.
     */
    private void showProgress() {
        if (pDialog == null) {
            Toast.makeText(context, context.getString(R.string.dl_downloading2), Toast.LENGTH_SHORT).show();
            return;
        }
        pDialog.setMessage(context.getString(R.string.dl_downloading));
        pDialog.setIndeterminate(false);
        pDialog.setMax(100);
        pDialog.setProgress(0);
        pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // The user cannot close the dialog; it stays until finish dismisses it.
        pDialog.setCancelable(false);
        if (!pDialog.isShowing()) {
            pDialog.show();
        }
    }

    /**
     * Called on the download thread, so each update is posted to the main thread.
     */
    private void publishProgress(final int percent) {
        if (pDialog == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                pDialog.setProgress(percent);
            }
        });
    }

    /**
     * Runs on the main thread once download has returned; the dialog is closed before the result
     * Toast appears.
     */
    private void finish(File file) {
        if (pDialog != null && pDialog.isShowing()) {
            try {
                pDialog.dismiss();
            } catch (IllegalArgumentException e) {
                // the screen is already gone
                Log.e(TAG, e.getMessage());
            }
        }

        if (file != null) {
            Toast.makeText(context, context.getString(R.string.dl_saved, file.getAbsolutePath()), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(context, R.string.dl_failed, Toast.LENGTH_SHORT).show();
        }
    }
}
