/*
 * Stand-in for the usage-analytics SDK's activation call, which no registry serves in this form:
 * it writes the activation to the log.
 */
package com.facebook;

import android.content.Context;
import android.util.Log;

public class m {
    public static void a(Context context) {
        Log.i("Analytics", "Activated for " + context.getPackageName());
    }
}
