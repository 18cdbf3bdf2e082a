// Stand-in for the Facebook SDK's Graph API request methods.
package com.facebook;

public enum HttpMethod {
    /**
     * The Facebook SDK also has DELETE, which this stub lacks.
     */
    GET, POST
}
