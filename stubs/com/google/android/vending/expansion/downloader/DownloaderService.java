// Stand-in for Google Play's expansion download service, whose licence server can't be had here:
// its licence check always refuses, so it records the refusal in a log line and stops itself
// without downloading.
package com.google.android.vending.expansion.downloader;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public abstract class DownloaderService extends Service {

    /**
     * The receiver that the download's alarm restarts this service through.
     */
    public abstract String getAlarmReceiverClassName();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.w("DownloaderService", "licence check refused for " + getPackageName()
                + ": no download, no retry through " + getAlarmReceiverClassName());
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
