/*
 * Gives every game screen shared pieces: one wait dialog tracked in a field, a link to the app's
 * store page, a buy dialog that credits coins and reports the new total to subclasses through
 * onCoinsUpdates, and a prompt that starts the expansion download service. Subclasses supply
 * getName. The wait-dialog field is the only state here, and hideWaitDialog dismisses only the
 * most recently shown dialog.
 */
package com.jalsario.companies;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.jalsario.companies.expansion.DownloadService;

/**
 * The dialogs and store links that every screen of the game shares.
 */
public abstract class BaseActivity extends Activity {

	/**
	 * Holds the dialog from the latest showWaitDialog call; it is null before any call and after
	 * hideWaitDialog.
	 */
	private ProgressDialog mWaitDialog;

	/**
	 * Each subclass supplies a fixed label for its screen; CategoriesActivity returns
	 * "Categories".
	 */
	public abstract String getName();

	/**
	 * Called with the new total after the buy dialog has credited coins.
	 */
	protected void onCoinsUpdates(int newValue) {
	}

	protected void showWaitDialog() {
		// The last two arguments make the dialog indeterminate and not cancelable, so Back can't
		// close it and it stays up until hideWaitDialog.
		mWaitDialog = ProgressDialog.show(this, getString(R.string.dialog_wait_title),
				getString(R.string.dialog_wait_message), true, false);
	}

	protected void hideWaitDialog() {
		// The null check makes a call with no dialog showing a no-op, and clearing the field stops
		// a second call from dismissing the same dialog again.
		if (mWaitDialog != null) {
			mWaitDialog.dismiss();
			mWaitDialog = null;
		}
	}

	protected void openGooglePlay() {
		// A market: URI opens the store app's page for this package name.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
	}

	protected void showBuyDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.activity_base_buy);
		// One listener serves all four views, and the clicked view's id picks the reward. The
		// close button falls to default with zero coins, so it only dismisses.
		View.OnClickListener ocl = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int coins;
				switch (view.getId()) {
				case R.id.activity_base_buy_firstLayout:
					// The share choice sends plain text made of the app name and a store link. Its
					// 300 coins are credited as soon as the send activity is launched, not when
					// sharing finishes.
					Intent send = new Intent(Intent.ACTION_SEND);
					send.setType("text/plain");
					send.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name)
							+ ": https://play.google.com/store/apps/details?id=" + getPackageName());
					startActivity(send);
					coins = 300;
					break;
				case R.id.activity_base_buy_secondLayout:
					coins = 500;
					break;
				case R.id.activity_base_buy_thirdLayout:
					openGooglePlay();
					coins = 800;
					break;
				default:
					coins = 0;
					break;
				}
				// The dialog is dismissed for every choice, including close.
				dialog.dismiss();
				if (coins > 0) {
					// The balance is read, increased and written back, then read again so
					// subclasses get the stored total. For example, 70 stored plus the second
					// option's 500 calls onCoinsUpdates(570).
					GamePreferences prefs = new GamePreferences(BaseActivity.this);
					prefs.setCoins(prefs.getCoins() + coins);
					onCoinsUpdates(prefs.getCoins());
				}
			}
		};
		// All four ids must exist in activity_base_buy. A missing one makes findViewById return
		// null, and setOnClickListener would then throw.
		dialog.findViewById(R.id.activity_base_buy_firstLayout).setOnClickListener(ocl);
		dialog.findViewById(R.id.activity_base_buy_secondLayout).setOnClickListener(ocl);
		dialog.findViewById(R.id.activity_base_buy_thirdLayout).setOnClickListener(ocl);
		dialog.findViewById(R.id.activity_base_buy_close).setOnClickListener(ocl);
		dialog.show();
	}

	/**
	 * Offers to download the expansion file that holds the external levels.
	 */
	protected void showDownloaderDialog() {
		new AlertDialog.Builder(this)
				.setMessage(R.string.activity_base_dialog_downloader_msg)
				.setPositiveButton(R.string.activity_base_dialog_downloader_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							// The library decides whether a download is needed. Its return value,
							// which tells whether it started the service, is not used.
							DownloaderClientMarshaller.startDownloadServiceIfRequired(BaseActivity.this,
									getIntent(), DownloadService.class);
						} catch (PackageManager.NameNotFoundException e) {
							// The exception is only printed, so the dialog closes with nothing
							// started and no message shown to the user.
							e.printStackTrace();
						}
					}
				})
				.setNegativeButton(R.string.activity_base_dialog_downloader_no, null)
				.show();
	}
}
