/*
 * Writes errors and warnings to the Android log under the Planner tag; every trace overload has an
 * empty body, so callers pay only for evaluating arguments.
 */
package symeto.planner.common;

import android.util.Log;

public class Debug {
    public static void error(String text) {
        Log.e("Planner", "Error :" + text);
    }

    public static void noTiltError(String text) {
        Log.e("Planner", "NoTiltError :" + text);
    }

    public static void error(String fmt, int val) {
        // Appends the value placeholder when the format lacks it, so "bad id" with 5 logs "Error
        // :bad id : 5".
        if (!fmt.contains("%1$d"))
            fmt += " : %1$d";
        error(String.format(fmt, val));
    }

    public static void error(String fmt, int v1, int v2) {
        error(String.format(fmt, v1, v2));
    }

    public static void warning(String text) {
        Log.w("Planner", "Warning :" + text);
    }

    public static void trace(String text) {
    }

    public static void trace(String fmt, int val) {
    }

    public static void trace(String fmt, int v1, int v2) {
    }

    public static void trace(String fmt, int v1, int v2, int v3) {
    }

    public static void trace(String fmt, int v1, int v2, int v3, int v4) {
    }

    public static void trace(String fmt, boolean val) {
    }

}
