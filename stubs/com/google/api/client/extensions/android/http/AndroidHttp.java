/*
 * Stand-in for google-http-client-android (not rebuilt): com.google.api.client.extensions.android.http.AndroidHttp.
 * Its transport is the Drive replacement (stubs/drivereplacement/DriveTransport), which keeps the files in the
 * folder the system property "googledrive.dir" names, or else in GoogleDrive on the shared external storage,
 * outside the app's own files, so that they outlive a reinstall.
 */
package com.google.api.client.extensions.android.http;

import android.os.Environment;

import com.google.api.client.http.HttpTransport;

import java.io.File;

import drivereplacement.DriveTransport;

public class AndroidHttp {
    private AndroidHttp() {}

    public static HttpTransport newCompatibleTransport() {
        String folder = System.getProperty("googledrive.dir");
        return new DriveTransport((folder != null) ? new File(folder) : new File(Environment.getExternalStorageDirectory(), "GoogleDrive"));
    }
}
