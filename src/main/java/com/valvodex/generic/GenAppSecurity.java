package com.valvodex.generic;

import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Device identity and the hashes that seal the volumes' purchase state and pack purchase payloads.
 */
public final class GenAppSecurity {

    private GenAppSecurity() {
    }

    /**
     * The device's ANDROID_ID: stable for this device and signing key, so it survives a reinstall
     * (a restored library keeps its seals). Never null.
     */
    public static String getDeviceId() {
        String deviceId = Settings.Secure.getString(GenericApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        return deviceId != null ? deviceId : "";
    }

    public static String MD5(String text) throws NoSuchAlgorithmException {
        return digest("MD5", text);
    }

    public static String SHA1(String text) throws NoSuchAlgorithmException {
        return digest("SHA-1", text);
    }

    /**
     * Lower-case hex, two digits a byte.
     */
    public static String convertToHex(byte[] data) {
        StringBuilder buf = new StringBuilder(data.length * 2);
        for (byte b : data) {
            buf.append(Character.forDigit((b >> 4) & 0x0f, 16));
            buf.append(Character.forDigit(b & 0x0f, 16));
        }
        return buf.toString();
    }

    private static String digest(String algorithm, String text) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance(algorithm);
        return convertToHex(md.digest(text.getBytes(StandardCharsets.UTF_8)));
    }
}
