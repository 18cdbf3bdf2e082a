// Stand-in for the Facebook SDK's session, whose sign-in can't be had here: opening for publish
// opens the session at once and calls the status callback with it on the caller's (main) thread.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static Session sActiveSession;

    private boolean mIsOpened;

    private Session() {
    }

    public static void setActiveSession(Session session) {
        sActiveSession = session;
    }

    public static Session getActiveSession() {
        return sActiveSession;
    }

    public boolean isOpened() {
        return mIsOpened;
    }

    public void openForPublish(OpenRequest request) {
        mIsOpened = true;
        request.mCallback.call(this, SessionState.OPENED, null);
    }

    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public static class Builder {

        public Builder(Context context) {
        }

        public Builder setApplicationId(String applicationId) {
            return this;
        }

        public Session build() {
            return new Session();
        }
    }

    public static class OpenRequest {
        private StatusCallback mCallback;

        public OpenRequest(Activity activity) {
        }

        public OpenRequest setCallback(StatusCallback callback) {
            mCallback = callback;
            return this;
        }

        public OpenRequest setPermissions(String... permissions) {
            return this;
        }
    }
}
