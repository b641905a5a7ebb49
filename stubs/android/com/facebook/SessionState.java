/*
 * Stand-in for the Facebook SDK's com.facebook.SessionState (sign-in service, not rebuilt here):
 * only the states the app and the Session stand-in use.
 */
package com.facebook;

public enum SessionState {
    CREATED,
    OPENING,
    OPENED,
    CLOSED_LOGIN_FAILED,
    CLOSED
}
