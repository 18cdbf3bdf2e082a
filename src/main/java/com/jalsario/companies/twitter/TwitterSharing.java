/*
 * Posts a text and a bitmap together as one tweet. shareToTwitter stores both in fields, then
 * posts at once if TwitterHandler already has an access token, or starts authorization otherwise.
 * The login listener posts on success, or shows a toast and resets the token on failure. Posting
 * runs in PostTwitterTask, which shows a non-cancelable progress dialog, uploads the image as PNG
 * through the static TwitterHandler.twitterObj, and reports the outcome in a toast.
 */
package com.jalsario.companies.twitter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;

public class TwitterSharing {
    private final TwitterHandler mTwitter;
    private Bitmap mBitmap;
    private String mTwitterMsg;
    private final Activity mActivity;

    public TwitterSharing(Activity activity, String twitterConsumerKey, String twitterSecretKey) {
        mActivity = activity;
        mTwitter = new TwitterHandler(activity, twitterConsumerKey, twitterSecretKey);
    }

    /**
     * The fields hold the pending post and are read only when the task runs, so a second call
     * before then replaces the first message and image.
     */
    public void shareToTwitter(String text, Bitmap bmp) {
        mTwitterMsg = text;
        mBitmap = bmp;
        mTwitter.setListener(mTwLoginDialogListener);
        if (mTwitter.hasAccessToken()) {
            showTwitterDialog();
        } else {
            mTwitter.authorize();
        }
    }

    private void showTwitterDialog() {
        new PostTwitterTask().execute();
    }

    /**
     * Callers may be on any thread; the toast is always shown on the UI thread.
     */
    void showToast(final String msg) {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void sharePicTextToTwitter(String statusMsg, Twitter twitter, Bitmap bitmap) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument of 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
            byte[] data = bos.toByteArray();
            ByteArrayInputStream bs = new ByteArrayInputStream(data);
            StatusUpdate st = new StatusUpdate(statusMsg);
            // The first argument is the media's file name; the stream supplies the encoded PNG
            // bytes.
            st.setMedia("newyear", bs);
            twitter.updateStatus(st);
        } catch (Exception e) {
            // A cause-wrapping RuntimeException takes cause.toString() as its message, so the
            // duplicate check in doInBackground sees the cause's class name and message.
            throw new RuntimeException(e);
        }
    }

    private final TwitterHandler.TwDialogListener mTwLoginDialogListener = new TwitterHandler.TwDialogListener() {

        public void onError(String value) {
            showToast("Login Failed");
            mTwitter.resetAccessToken();
        }

        public void onComplete(String value) {
            showTwitterDialog();
        }
    };

    class PostTwitterTask extends AsyncTask<Void, Void, String> {
        ProgressDialog pDialog;
        @Override
        protected void onPreExecute() {
            pDialog = new ProgressDialog(mActivity);
            pDialog.setMessage("Posting...");
            pDialog.setCancelable(false);
            pDialog.show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            String result = "success";
            try {
                sharePicTextToTwitter(mTwitterMsg, TwitterHandler.twitterObj, mBitmap);
            } catch (Exception e) {
                // This is a substring match on the wrapped message, so any error whose text
                // contains "duplicate" gets the specific duplicate-message toast.
                if (e.getMessage().contains("duplicate")) {
                    result = "Posting Failed because of Duplicate message...";
                } else {
                    result = "Posting Failed!!!";
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // The dialog is dismissed before the toast, so the result toast never appears under
            // the progress dialog.
            pDialog.dismiss();
            if (result != null && result.equals("success")) {
                showToast("Posted Successfully");
            } else {
                showToast(result);
            }
            super.onPostExecute(result);
        }
    }
}
