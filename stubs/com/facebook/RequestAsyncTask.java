// Stand-in for the Facebook SDK's request task: it runs its request off the main thread and
// calls the request's callback on the main thread.
package com.facebook;

import android.os.AsyncTask;

public class RequestAsyncTask extends AsyncTask<Void, Void, Response> {
    private final Request mRequest;

    public RequestAsyncTask(Request request) {
        mRequest = request;
    }

    @Override
    protected Response doInBackground(Void... params) {
        return mRequest.run();
    }

    @Override
    protected void onPostExecute(Response response) {
        mRequest.mCallback.onCompleted(response);
    }
}
