// Stand-in for Google Play's expansion downloader library, whose licence server can't be had
// here: it starts the download service when the main expansion file is not there.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;

public class DownloaderClientMarshaller {

    /**
     * Starts serviceClass when main.<versionCode>.<package>.obb is missing, and says whether it
     * did.
     */
    public static boolean startDownloadServiceIfRequired(Context context, Intent notificationClient,
            Class<?> serviceClass) throws PackageManager.NameNotFoundException {
        String packageName = context.getPackageName();
        int versionCode = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        File mainFile = new File(Environment.getExternalStorageDirectory(),
                "Android/obb/" + packageName + "/main." + versionCode + "." + packageName + ".obb");
        if (mainFile.isFile()) {
            return false;
        }
        context.startService(new Intent(context, serviceClass));
        return true;
    }
}
