/*
 * Hooks the app into the downloader library's service; the only app-specific answer given is which
 * receiver class the library's alarm should start.
 */
package com.jalsario.companies.expansion;

import com.google.android.vending.expansion.downloader.DownloaderService;

/**
 * The app's service for downloading the expansion file; DownloadAlarmReceiver restarts it.
 */
public class DownloadService extends DownloaderService
{
    @Override
    public String getAlarmReceiverClassName()
    {
        return DownloadAlarmReceiver.class.getName();
    }
}
