/*
 * Broadcast receiver that, on any broadcast it gets, asks the expansion downloader library to
 * start DownloadService if expansion files still need downloading. A package lookup failure is
 * only printed.
 */
package com.jalsario.companies.expansion;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

public class DownloadAlarmReceiver extends BroadcastReceiver
{
    public DownloadAlarmReceiver()
    {
        super();
    }

    @Override
    public void onReceive(Context context, Intent i)
    {
        try {
            DownloaderClientMarshaller.startDownloadServiceIfRequired(context, i,
                    DownloadService.class);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
