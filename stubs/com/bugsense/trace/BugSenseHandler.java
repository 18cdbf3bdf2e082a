// Stand-in for the BugSense crash-report service, which can't be had here: it records the session
// start in a log line and sends nothing.
package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

public class BugSenseHandler {

    public static void initAndStartSession(Context context, String apiKey) {
        Log.i("BugSense", "session started for " + context.getPackageName());
    }
}
