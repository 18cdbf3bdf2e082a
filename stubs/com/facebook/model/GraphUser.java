// Stand-in for the Facebook SDK's signed-in user, as the Graph API's "me" answers it.
package com.facebook.model;

public interface GraphUser extends GraphObject {
}
