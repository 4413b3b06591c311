/*
 * Static helpers for an Android app. They read manifest meta-data such as the server address,
 * bundle names and configuration and catalog paths, and combine it with GenConfigurationManager
 * settings to build server URLs. They also manage directories under the app's private files
 * directory, report version, locale, device form and screen facts, and show toasts and a share
 * dialog on the current activity. Most methods reach the app through GenericApplication's static
 * context, so that context must be set before they run. Loading the class loads the native library
 * "game", which isRuntimeArch64 and therefore getAppVersionName depend on.
 */
package com.valvodex.generic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.core.content.pm.PackageInfoCompat;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import javax.annotation.Nullable;

public class GenAppUtils {
    /**
     * Device kinds; getDeviceType only ever returns DEVICE_PHONE or DEVICE_TABLET.
     */
    public static final int DEVICE_PHONE = 0;
    public static final int DEVICE_TABLET = 1;
    public static final int DEVICE_KINDLE = 2;
    public static final int DEVICE_NOOK = 3;
    public static final long SECONDS_PER_MINUTE = 60;
    public static final long SECONDS_PER_HOUR = SECONDS_PER_MINUTE * 60;
    public static final long SECONDS_PER_DAY = SECONDS_PER_HOUR * 24;
    public static final long SECONDS_PER_WEEK = SECONDS_PER_DAY * 7;
    /**
     * A month is fixed at 30 days, which is 2,592,000 seconds.
     */
    public static final long SECONDS_PER_MONTH = SECONDS_PER_DAY * 30;
    /**
     * A year is 365.25 days: 86,400 × 365.25 = 31,557,600 seconds, computed in double and cast
     * back to long.
     */
    public static final long SECONDS_PER_YEAR = (long) (SECONDS_PER_DAY * 365.25);
    public static final long SECONDS_PER_INFINITY = Long.MAX_VALUE;

    /**
     * Cleared while a share dialog from alertAndShare is pending and set again when that dialog is
     * dismissed, so a second call in the meantime returns without showing anything.
     */
    private static boolean alertReady = true;
    /**
     * Cache for getFamilyName; while the meta-data lookup gives null it stays null and is read
     * again on the next call.
     */
    static String familyName;

    static {
        System.loadLibrary("game");
    }

    public native static boolean isRuntimeArch64();

    /**
     * Picks the power of 1024 from the base-1024 logarithm and prints at most one decimal. For
     * example, 1536 gives a logarithm of 1.06, so group 1 and 1.5, which prints "1.5 KB"; 1000
     * stays "1,000 B". Zero and negative sizes give "0" with no unit.
     */
    public static String getReadableFileSize(long size) {
        if (size <= 0) return "0";
        final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    /**
     * Reads a string from the application's manifest meta-data. A missing package gives the ""
     * default, while a missing key gives the null that Bundle.get returns.
     */
    private static String getAppMetaData(String data) {
        Context context = GenericApplication.getAppContext();
        String meta = "";
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            meta = (String) ai.metaData.get(data);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return meta;
    }

    public static String getFullServerURL(String relativeURL) {
        return getFullServerURL(relativeURL, null);
    }

    /**
     * Joins the "Conceptis Server" meta-data value and relativeURL with '/', then appends the
     * parameters as name=value pairs separated by '&' directly after relativeURL. No '?' is added,
     * so relativeURL must already end where the query begins; for example, {a=1} on "x.php?"
     * yields "<server>/x.php?a=1". Pair order follows HashMap iteration, and values are inserted
     * as given.
     */
    public static String getFullServerURL(String relativeURL, HashMap<String, String> parameters) {
        String result = String.format("%s/%s", getAppMetaData("Conceptis Server"), relativeURL);
        StringBuilder args = new StringBuilder();
        if (parameters != null) {
            for (String name : parameters.keySet()) {
                String value = parameters.get(name);
                args.append(String.format("&%s=%s", name, value));
            }
        }
        if (args.length() > 0) {
            // Drop the leading '&'
            args.replace(0, 1, "");
            result += args;
        }

        return result;
    }

    public static String getFamilyName() {
        if (familyName == null) {
            familyName = getAppMetaData("BundleName");
        }
        return familyName;
    }

    /**
     * Resolves the string resource whose name is stored under the LocalizedBundleName meta-data
     * key; getRId throws if no such resource exists.
     */
    public static String getLocalizedFamilyName() {
        int id = getRId("string", getAppMetaData("LocalizedBundleName"));
        return GenericApplication.getAppContext().getString(id);
    }

    /**
     * The meta-data key is "VariantName" followed by variantName, and its value names a string
     * resource, so an unknown variant makes getRId throw.
     */
    public static String getLocalizedVariantName(String variantName) {
        int id = getRId("string", getAppMetaData("VariantName" + variantName));
        return GenericApplication.getAppContext().getString(id);
    }

    public static String getConfigurationURL() {
        // Every "$1" in the configured file name becomes "android", so "config_$1.plist" becomes
        // "config_android.plist", which is then placed after the server address.
        final String fileName = getAppMetaData("Configuration URL").replace("$1", "android");
        String result = String.format("%s/%s", getAppMetaData("Conceptis Server"), fileName);
        return result;
    }

    /**
     * Inserts "V2" before the last '.' of the configured catalog URL, or appends it when there is
     * no dot, so "cat/foo.plist" becomes "cat/fooV2.plist". With no configured URL it falls back
     * to catalog_ios/<family name without hyphens>V2.plist. The result goes through
     * getFullServerURL with no parameters.
     */
    public static String getCatalogURL() {
        StringBuilder fileName = new StringBuilder(GenConfigurationManager.getSharedManager().getCatalogURL());
        if (fileName.length() == 0) {
            fileName.append(String.format("catalog_ios/%s%s.plist", getFamilyName().replace("-", ""), "V2"));
        } else {
            int pos = fileName.lastIndexOf(".");
            if (pos >= 0) {
                fileName.insert(pos, "V2");
            } else {
                fileName.append("V2");
            }
        }
        String result = getFullServerURL(fileName.toString());
        return result;
    }

    public static String getMobileNewsURL() {
        String result = GenConfigurationManager.getSharedManager().getMobileNewsURL();
        if (result.length() != 0) {
            if (result.equalsIgnoreCase("about:blank")) {
                return result;
            }
            String dataDir = getDataDirRoot();
            File fileName;
            if (result.contains(dataDir)) {
                fileName = new File(result);
            } else {
                fileName = new File(dataDir, result);
            }
            if (fileName.exists() && !fileName.isDirectory()) {
                return "file://" + fileName.getAbsolutePath();
            }
        }
        return "about:blank";
    }

    /**
     * The long version code is cast to int, so only its low 32 bits remain; the result is 0 when
     * the package cannot be found.
     */
    public static int getAppVersion() {
        try {
            Context context = GenericApplication.getAppContext();
            return (int) PackageInfoCompat.getLongVersionCode(context.getPackageManager().getPackageInfo(context.getPackageName(), 0));
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * Appends " (64)" when the native check reports a 64-bit runtime, and returns "" if the
     * package lookup fails.
     */
    public static String getAppVersionName() {
        String versionName = "";
        try {
            Context context = GenericApplication.getAppContext();
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            if (isRuntimeArch64()) {
                versionName += " (64)";
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionName;
    }

    /**
     * Before Android N the configuration holds a single locale field; from N on, the first entry
     * of the locale list is used.
     */
    public static Locale getAppCurrentLocale() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return GenericApplication.getAppResources().getConfiguration().locale;
        } else {
            return GenericApplication.getAppResources().getConfiguration().getLocales().get(0);
        }
    }

    /**
     * getIdentifier returns 0 for an unknown name, and that 0 is turned into an
     * IllegalArgumentException naming the package, type and name, so callers never receive 0.
     */
    public static int getRId(String defType, String idName) {
        Context context = GenericApplication.getAppContext();
        Resources resources = context.getResources();
        int id = resources.getIdentifier(
                idName, defType, context.getApplicationInfo().packageName);
        if (id == 0) {
            throw new IllegalArgumentException(String.format("Resource not found: %s.%s.%s", context.getApplicationInfo().packageName, defType, idName));
        }
        return id;
    }

    /**
     * isLandscape and isPortrait read the same boolean resource, so their answers are always
     * opposite.
     */
    public static boolean isLandscape() {
        return GenericApplication.getAppContext().getResources().getBoolean(R.bool.isLandscape);
    }

    public static boolean isPortrait() {
        return !GenericApplication.getAppContext().getResources().getBoolean(R.bool.isLandscape);
    }

    public static int getDeviceType() {
        return GenericApplication.getAppContext().getResources().getBoolean(R.bool.isTablet) ? DEVICE_TABLET : DEVICE_PHONE;
    }

    public static boolean isDevicePhone() {
        return getDeviceType() == DEVICE_PHONE;
    }

    /**
     * True for any type other than phone; since getDeviceType yields only two values, that means
     * tablet.
     */
    public static boolean isDeviceTablet() {
        return getDeviceType() != DEVICE_PHONE;
    }

    public static boolean isLargeScreen() {
        return GenericApplication.getAppContext().getResources().getBoolean(R.bool.isLargeScreen);
    }

    public static String getDataDirRoot() {
        return GenericApplication.getAppContext().getFilesDir().getAbsolutePath();
    }

    /**
     * A path that already contains the files-directory path is used as is, and anything else is
     * resolved under that directory; the next three methods use the same rule. Missing parent
     * directories are created, and the File is returned whether or not creation succeeded.
     */
    public static File makeDataDir(String destRelativePath) {
        File dirRoot = GenericApplication.getAppContext().getFilesDir();
        File destPath;
        if (destRelativePath.contains(dirRoot.getPath())) {
            destPath = new File(destRelativePath);
        } else {
            destPath = new File(dirRoot, destRelativePath);
        }
        destPath.mkdirs();
        return destPath;
    }

    /**
     * Returns false when the target does not exist. It also returns false for any directory when
     * deleteAll is false, even an empty one, because listFiles gives an array, possibly empty, for
     * a readable directory. With deleteAll it recurses into each child, ignores the children's
     * results and returns whether the final delete succeeded, which fails if any child remained. A
     * plain file has no listing and is deleted directly.
     */
    public static boolean removeDataDir(String targetRelativePath, boolean deleteAll) {
        String dirRoot = GenericApplication.getAppContext().getFilesDir().getAbsolutePath();
        File targetPath;
        if (targetRelativePath.contains(dirRoot)) {
            targetPath = new File(targetRelativePath);
        } else {
            targetPath = new File(dirRoot, targetRelativePath);
        }
        if (!targetPath.exists()) return false;
        File[] files = targetPath.listFiles();
        if (files != null) {
            if (!deleteAll) return false;
            for (File file : files) {
                removeDataDir(String.format("%s/%s", targetRelativePath, file.getName()), true);
            }
        }
        return targetPath.delete();
    }

    /**
     * Fails when the source is missing or is not a directory, or when the destination exists and
     * replaceExisting is false. Otherwise any existing destination tree is deleted first so that
     * renameTo can succeed.
     */
    public static boolean renameDataDir(String oldPathRelativePath, String newPathRelativePath, boolean replaceExisting) {
        String dirRoot = GenericApplication.getAppContext().getFilesDir().getAbsolutePath();
        File oldPath;
        File newPath;

        if (oldPathRelativePath.contains(dirRoot)) {
            oldPath = new File(oldPathRelativePath);
        } else {
            oldPath = new File(dirRoot, oldPathRelativePath);
        }
        if (newPathRelativePath.contains(dirRoot)) {
            newPath = new File(newPathRelativePath);
        } else {
            newPath = new File(dirRoot, newPathRelativePath);
        }
        if (!oldPath.exists() || !oldPath.isDirectory()) return false;
        if (newPath.exists() && (!oldPath.isDirectory() || !replaceExisting)) return false;
        // When newPath does not exist, removeDataDir just returns false, so this step is harmless.
        removeDataDir(newPath.getAbsolutePath(), true);
        return oldPath.renameTo(newPath);
    }

    /**
     * Counts only the immediate entries of a directory, not nested ones; a missing path, a file or
     * an unlistable directory gives 0.
     */
    public static int getDataDirLength(String targetRelativePath) {
        String dirRoot = GenericApplication.getAppContext().getFilesDir().getAbsolutePath();
        File targetPath;
        if (targetRelativePath.contains(dirRoot)) {
            targetPath = new File(targetRelativePath);
        } else {
            targetPath = new File(dirRoot, targetRelativePath);
        }

        if (!targetPath.exists() || targetPath.isFile()) return 0;
        File[] files = targetPath.listFiles();
        if (files == null) return 0;
        return files.length;
    }

    /**
     * Posts a long toast on the current activity's UI thread, so it can be called from any thread.
     * A null or empty message, or no current activity, is dropped silently.
     */
    public static void toastMessage(final String message) {
        final Activity activity = GenericApplication.getCurrentActivity();
        if (message == null || message.length() <= 0 || activity == null) return;

        activity.runOnUiThread(() -> {
            Toast.makeText(GenericApplication.getAppContext(), message, Toast.LENGTH_LONG).show();
        });
    }

    /**
     * Shows a cancelable dialog whose Share button opens a chooser. Without files it sends plain
     * text; with files it sends each one as a content URI from the "<package>.fileprovider"
     * authority, typed image/png. The subject reads "<family> for Android <version> - <title>",
     * and the body is the message.
     */
    public static void alertAndShare(final String title, final String message, final @Nullable File[] files) {
        final Activity activity = GenericApplication.getCurrentActivity();
        if (!alertReady || message == null || message.length() <= 0 || activity == null) return;
        // Cleared before posting, so a call that arrives before the dialog appears is also
        // refused.
        alertReady = false;
        activity.runOnUiThread(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(true)
                    .setPositiveButton("Share",
                            (dialog, id) -> {
                                Intent intent;
                                if (files == null) {
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                } else {
                                    intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                                    intent.setType("image/png");
                                    ArrayList<Uri> uris = new ArrayList<>();
                                    for (File file : files) {
                                        // FileProvider throws IllegalArgumentException for a file
                                        // outside the paths configured for that authority.
                                        Uri contentUri = FileProvider.getUriForFile(GenericApplication.getAppContext(), GenericApplication.getAppContext().getPackageName() + ".fileprovider", file);
                                        uris.add(contentUri);
                                    }
                                    intent.putExtra(Intent.EXTRA_STREAM, uris);
                                }
                                intent.putExtra(Intent.EXTRA_SUBJECT, String.format("%s for Android %s - %s", getFamilyName(), getAppVersionName(), title));
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                                activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.GenHelpMoreChooserShareTitle)));
                            })
                    .setOnDismissListener(dialog -> {
                        // Reset on dismissal rather than on Share, because dismissal follows every
                        // way the dialog closes, including cancel and the button click.
                        alertReady = true;
                    });
            builder.create().show();
        });
    }

    /**
     * Copies the resource metrics into a new object, so callers can change the result without
     * altering the shared one.
     */
    public static DisplayMetrics getDisplayMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();
        metrics.setTo(GenericApplication.getAppContext().getResources().getDisplayMetrics());
        return metrics;
    }

    public static float getDeviceDensity() {
        return getDisplayMetrics().density;
    }

    /**
     * Size in pixels of the default display, as Display.getSize reports it.
     */
    public static Point getDeviceSize() {
        Display display = ((WindowManager) GenericApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    /**
     * Inserts "-<AppLanguage>" before the last '/', so "help/index.html" with language "de"
     * becomes "help-de/index.html", and returns that name if the asset opens; otherwise it returns
     * the original. fileName must contain a '/', because with no slash substring throws
     * StringIndexOutOfBoundsException, which is not caught here.
     */
    public static String getLocalizedAssetPath(String fileName) {
        Context context = GenericApplication.getAppContext();
        try {
            int pos = fileName.lastIndexOf("/");
            final String localizedName = String.format("%s-%s%s", fileName.substring(0, pos), context.getString(R.string.AppLanguage), fileName.substring(pos));
            InputStream inputS = context.getAssets().open(localizedName);
            inputS.close();
            return localizedName;
        } catch (IOException e) {
            return fileName;
        }
    }

    /**
     * Logs JVM heap figures in megabytes (bytes / 1,048,576); used is total minus free, and max is
     * the limit the heap may grow to.
     */
    public static void logMemoryUsage() {
        Runtime runtime = Runtime.getRuntime();
        float max = runtime.maxMemory() / (1024f * 1024f);
        float total = runtime.totalMemory() / (1024f * 1024f);
        float free = runtime.freeMemory() / (1024f * 1024f);
        float use = (runtime.totalMemory() - runtime.freeMemory()) / (1024f * 1024f);
        Log.i("Memory: Max %.3f MB, Total %.3f MB, Free %.3f MB, Used %.3f MB", max, total, free, use);
    }
}
