// Stand-in for the Facebook SDK's Graph API request, which can't reach Facebook here: running it
// records in a log line what would be sent and answers with a new object id.
package com.facebook;

import android.os.Bundle;
import android.util.Log;

import com.facebook.model.GraphUser;

import org.json.JSONObject;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicLong;

public class Request {

    public interface Callback {
        void onCompleted(Response response);
    }

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private static final AtomicLong sNextId = new AtomicLong();

    private final String mGraphPath;
    private final Bundle mParameters;
    private final HttpMethod mHttpMethod;
    final Callback mCallback;

    /**
     * This stub ignores the session, while the SDK takes the request's access token from it.
     */
    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        mGraphPath = graphPath;
        mParameters = parameters;
        mHttpMethod = httpMethod;
        mCallback = callback;
    }

    /**
     * This stub returns nothing, while the SDK's version returns the RequestAsyncTask it started.
     */
    public static void executeMeRequestAsync(Session session, final GraphUserCallback callback) {
        new RequestAsyncTask(new Request(session, "me", new Bundle(), HttpMethod.GET, new Callback() {
            @Override
            public void onCompleted(final Response response) {
                callback.onCompleted(() -> response.getGraphObject().getInnerJSONObject(), response);
            }
        })).execute();
    }

    Response run() {
        byte[] image = mParameters.getByteArray("image");
        Log.i("Facebook", mHttpMethod + " " + mGraphPath
                + ": message=" + mParameters.getString("message")
                + ", caption=" + mParameters.getString("caption")
                + ", image=" + (image == null ? 0 : image.length) + " bytes");
        JSONObject json = new JSONObject(Collections.singletonMap("id", String.valueOf(sNextId.incrementAndGet())));
        return new Response(() -> json);
    }
}
