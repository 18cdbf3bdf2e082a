// Stand-in for the Facebook SDK's session states: only the opened state is ever reached here.
package com.facebook;

public enum SessionState {
    OPENED
}
