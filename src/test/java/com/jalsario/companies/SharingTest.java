/*
 * Presses the share buttons of the help popup in a live game and checks what reaches each service.
 * Facebook requests end as log lines, which the first test reads back. Twitter traffic goes
 * through twitter4j to a local TwitterApiServer that keeps posted statuses per access token, so
 * the tests count them there.
 */
package com.jalsario.companies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.twitter.api.TwitterApiServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SharingTest {

    private static TwitterApiServer sServer;

    /** Points twitter4j at the stand-in server, through its own settings. */
    @BeforeClass
    public static void startTwitterServer() throws Exception {
        if (sServer == null) {
            // Port 0 lets the server take a free port, which getPort reads back for the base URL.
            sServer = new TwitterApiServer(0);
            String base = "http://127.0.0.1:" + sServer.getPort() + "/";
            System.setProperty("twitter4j.restBaseURL", base);
            System.setProperty("twitter4j.oauth.requestTokenURL", base + "oauth/request_token");
            System.setProperty("twitter4j.oauth.authorizationURL", base + "oauth/authorize");
            System.setProperty("twitter4j.oauth.accessTokenURL", base + "oauth/access_token");
        }
    }

    private static GameHost askFromHelp(int button) {
        GameHost host = new GameHost(1).render();
        // Tapping the help item opens the popup, and its button is then clicked in the newest
        // window that holds it.
        host.tap(host.scene().findItemById(host.scene().getActionHelpId()));
        GameHost.popup(button).performClick();
        return host;
    }

    private static void waitForToast(String text) {
        GameHost.waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void askOnFacebookPostsTheSceneAndToasts() {
        GameHost host = askFromHelp(R.id.activity_game_buttonAskOnFacebook);
        waitForToast(host.activity.getString(R.string.act_game_post_was_send_to_facebook));
        // Index 1 takes the second Facebook log line as the photo post.
        String posted = ShadowLog.getLogsForTag("Facebook").get(1).msg;
        assertTrue(posted, posted.startsWith("POST me/photos: message=" + host.activity.getString(R.string.act_game_post_to_facebook_message)));
        // A logged size of 0 bytes would mean the post went out with no scene image.
        assertFalse(posted, posted.endsWith("image=0 bytes"));
    }

    @Test
    public void askOnTwitterSignsInThenPostsTheScene() throws Exception {
        GameHost host = askFromHelp(R.id.activity_game_buttonAskOnTwitter);
        // With no saved token, the app shows a login dialog whose content view's first child is
        // the sign-in WebView.
        GameHost.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog login = ShadowDialog.getLatestDialog();
        WebView page = (WebView) ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0);

        HttpURLConnection browser = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
        // Redirects are not followed, so the 302's Location can be handed to the app's
        // WebViewClient as a browser would. The client must take the URL over and close the
        // dialog.
        browser.setInstanceFollowRedirects(false);
        assertEquals(302, browser.getResponseCode());
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, browser.getHeaderField("Location")));
        assertFalse(login.isShowing());

        waitForToast("Posted Successfully");
        // The token the sign-in saved picks out this game's statuses on the server, and the posted
        // message must be counted at least once.
        String token = host.activity.getSharedPreferences("twitter", Context.MODE_PRIVATE).getString("access_token", null);
        Map<String, Integer> statuses = sServer.getStatuses(token);
        assertTrue(statuses.get(host.activity.getString(R.string.act_game_post_to_twitter_message)) > 0);
    }

    @Test
    public void keptTokenPostsAtOnceAndTheSameTextAgainIsADuplicate() {
        RuntimeEnvironment.getApplication().getSharedPreferences("twitter", Context.MODE_PRIVATE).edit()
                .putString("access_token", "kept-access").putString("access_token_secret", "kept-secret").commit();
        GameHost host = askFromHelp(R.id.activity_game_buttonAskOnTwitter);
        waitForToast("Posted Successfully");
        assertEquals(1, sServer.getStatuses("kept-access").size());

        host.tap(host.scene().findItemById(host.scene().getActionHelpId()));
        GameHost.popup(R.id.activity_game_buttonAskOnTwitter).performClick();
        // The same text again is refused as a duplicate, so the count stays at 1.
        waitForToast("Posting Failed because of Duplicate message...");
        assertEquals(1, sServer.getStatuses("kept-access").size());
    }
}
