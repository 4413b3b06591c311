/*
 * Downloads the body of one URL into a byte array as an AsyncTask and reports it to a listener
 * together with a caller-chosen id, which lets one listener tell several downloads apart.
 * Construct it, optionally call setUseCaches, then run it with the URL string as the first
 * parameter through execute or executeSynced.
 */
package com.valvodex.generic;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

public class GenURLConnection extends AsyncTask<String, Void, byte[]> {

    private String id;
    private boolean useCaches;

    public interface OnDownloadCompleteListener {
        public abstract void onDownloadComplete(String id, boolean success, byte[] bytes);
    }

    private OnDownloadCompleteListener downloadCompleteListener;

    public GenURLConnection(String id, OnDownloadCompleteListener listener) {
        this.id = id;
        this.downloadCompleteListener = listener;
        // Caching is on unless setUseCaches turns it off before the task runs.
        this.useCaches = true;
    }

    public void setUseCaches(boolean useCaches) {
        this.useCaches = useCaches;
    }

    @Override
    protected byte[] doInBackground(String... params) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        java.net.URL url = null;
        InputStream is = null;

        try {
            // Only params[0] is used; any further parameters are ignored.
            url = new java.net.URL(params[0]);
            URLConnection urlConnection = url.openConnection();
            urlConnection.setUseCaches(useCaches);
            is = urlConnection.getInputStream();

            byte[] byteChunk = new byte[4096];
            int n;

            // read returns -1 at end of stream. An empty body yields a zero-length array, which
            // still counts as success.
            while ((n = is.read(byteChunk)) > 0) {
                baos.write(byteChunk, 0, n);
            }

            return baos.toByteArray();

        } catch (Exception ex) {
            // Any failure, including a malformed URL, is logged and falls through to return null,
            // which onPostExecute reports as success false.
            System.err.printf("Failed while reading bytes from %s: %s", url != null ? url.toExternalForm() : params[0], ex.getMessage());
            ex.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(byte[] result) {
        // A null result is the only signal of failure; the bytes are passed along with it.
        downloadCompleteListener.onDownloadComplete(id, result != null, result);
    }

    /**
     * Runs both steps on the calling thread and blocks it until the download ends, bypassing
     * AsyncTask's threading.
     */
    public void executeSynced(String... params) {
        byte[] result = doInBackground(params);
        this.onPostExecute(result);
    }
}
