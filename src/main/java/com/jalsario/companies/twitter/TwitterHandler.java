/*
 * Runs an OAuth sign-in in three steps. authorize fetches a request token on a worker thread. The
 * main thread then shows that token's authorization page in a WebView dialog. Finally, the
 * verifier from the callback redirect is exchanged for an access token on another worker thread,
 * and the token is stored before the listener hears the screen name. Failures in either network
 * step reach onError, always on the main thread. The static Twitter object is shared by every
 * handler, and setListener must be called before authorize because results go straight to
 * mListener.
 */
package com.jalsario.companies.twitter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Signs in to Twitter with OAuth in a WebView dialog and keeps the access token in the "twitter"
 * SharedPreferences file. The listener is called on the main thread.
 */
public class TwitterHandler {

    public interface TwDialogListener {
        void onComplete(String value);

        void onError(String value);
    }

    /**
     * This custom-scheme URL is never loaded. The WebView client recognizes it by prefix and takes
     * the verifier from it.
     */
    private static final String CALLBACK_URL = "twitterapp://connect";
    private static final String KEY_SHARED = "twitter";
    private static final String KEY_TOKEN = "access_token";
    private static final String KEY_TOKEN_SECRET = "access_token_secret";

    /**
     * Replaced by each new handler, since a consumer key can be set only once on a Twitter object.
     */
    public static Twitter twitterObj;

    private final Activity mActivity;
    private final SharedPreferences mShared;
    /**
     * Bound to the main looper, so results from the worker threads reach dialogs and the listener
     * on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private TwDialogListener mListener;

    public TwitterHandler(Activity activity, String consumerKey, String consumerSecret) {
        mActivity = activity;
        mShared = activity.getSharedPreferences(KEY_SHARED, Context.MODE_PRIVATE);
        // Each constructor replaces the static instance, so a handler made later changes the
        // object that earlier handlers use too.
        twitterObj = new TwitterFactory().getInstance();
        twitterObj.setOAuthConsumer(consumerKey, consumerSecret);
        // With a saved token, the object is ready for calls at once, without going through
        // authorize.
        if (hasAccessToken()) {
            twitterObj.setOAuthAccessToken(new AccessToken(mShared.getString(KEY_TOKEN, null),
                    mShared.getString(KEY_TOKEN_SECRET, null)));
        }
    }

    public void setListener(TwDialogListener listener) {
        mListener = listener;
    }

    public boolean hasAccessToken() {
        // Only the token key counts; the stored secret is not checked.
        return mShared.getString(KEY_TOKEN, null) != null;
    }

    public void resetAccessToken() {
        // Both keys are removed together with a synchronous commit, so hasAccessToken is false
        // right after, and the shared object drops its token as well.
        mShared.edit().remove(KEY_TOKEN).remove(KEY_TOKEN_SECRET).commit();
        twitterObj.setOAuthAccessToken(null);
    }

    /**
     * Gets a request token off the main thread, then shows its authorization page.
     */
    public void authorize() {
        new Thread("TwitterRequestToken") {
            @Override
            public void run() {
                try {
                    // This call does network I/O, which Android forbids on the main thread, hence
                    // the worker thread. The callback URL given here is where the page later
                    // redirects.
                    final RequestToken requestToken = twitterObj.getOAuthRequestToken(CALLBACK_URL);
                    // Posted to the main thread because the Dialog and WebView must be created
                    // there.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showLoginDialog(requestToken);
                        }
                    });
                } catch (Exception e) {
                    // Any exception, network or auth, becomes an onError call carrying its
                    // message, which may be null.
                    postError(e);
                }
            }
        }.start();
    }

    /**
     * The page sends the WebView to the callback URL with the verifier once the user allows it.
     */
    private void showLoginDialog(final RequestToken requestToken) {
        final Dialog dialog = new Dialog(mActivity);
        WebView webView = new WebView(mActivity);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets other URLs load inside the WebView. For the callback URL,
                // getQueryParameter yields null when oauth_verifier is absent, and that null is
                // passed on.
                if (!url.startsWith(CALLBACK_URL)) {
                    return false;
                }
                dialog.dismiss();
                getAccessToken(requestToken, Uri.parse(url).getQueryParameter("oauth_verifier"));
                return true;
            }
        });
        webView.loadUrl(requestToken.getAuthorizationURL());
        dialog.setContentView(webView);
        dialog.show();
    }

    private void getAccessToken(final RequestToken requestToken, final String verifier) {
        new Thread("TwitterAccessToken") {
            @Override
            public void run() {
                try {
                    final AccessToken accessToken = twitterObj.getOAuthAccessToken(requestToken, verifier);
                    // The token and secret are committed on this worker thread before the listener
                    // is told, so hasAccessToken is already true when onComplete runs.
                    mShared.edit()
                            .putString(KEY_TOKEN, accessToken.getToken())
                            .putString(KEY_TOKEN_SECRET, accessToken.getTokenSecret())
                            .commit();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mListener.onComplete(accessToken.getScreenName());
                        }
                    });
                } catch (Exception e) {
                    postError(e);
                }
            }
        }.start();
    }

    /**
     * The single error path for both worker threads; it posts to the main thread so listeners
     * never run on a worker.
     */
    private void postError(final Exception e) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onError(e.getMessage());
            }
        });
    }
}
