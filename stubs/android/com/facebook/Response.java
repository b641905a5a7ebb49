/*
 * Stand-in for the Facebook SDK's com.facebook.Response (sign-in service, not rebuilt here): the
 * Graph API response that the Request stand-in hands to its callback beside the user.
 */
package com.facebook;

public class Response {

    Response() {
    }
}
