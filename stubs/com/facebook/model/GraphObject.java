// Stand-in for the Facebook SDK's Graph API object: the JSON that a request answered with.
package com.facebook.model;

import org.json.JSONObject;

public interface GraphObject {
    JSONObject getInnerJSONObject();
}
