package com.valvodex.generic;

/**
 * The app's logging over android.util.Log, with String.format arguments. A message without
 * arguments is printed as it is, so that paths holding '%' stay intact.
 */
public final class Log {
    private static final String TAG = "SumSudoku";

    private Log() {
    }

    private static String format(String format, Object... args) {
        return args == null || args.length == 0 ? String.valueOf(format) : String.format(format, args);
    }

    public static void d(String format, Object... args) {
        android.util.Log.d(TAG, format(format, args));
    }

    public static void i(String format, Object... args) {
        android.util.Log.i(TAG, format(format, args));
    }

    public static void w(String format, Object... args) {
        android.util.Log.w(TAG, format(format, args));
    }

    public static void e(String format, Object... args) {
        android.util.Log.e(TAG, format(format, args));
    }

    public static void ex(Throwable throwable) {
        android.util.Log.e(TAG, String.valueOf(throwable.getMessage()), throwable);
    }
}
