/*
 * Stand-in for the Facebook SDK's com.facebook.model.GraphUser (sign-in service, not rebuilt
 * here): the profile of the user that signed in, read from its Graph API JSON.
 */
package com.facebook.model;

public interface GraphUser {

    String getId();

    String getFirstName();

    String getLastName();

    /**
     * @return the profile field as it stands in the JSON (a String, or a JSONObject for
     * objects such as "hometown"), or null when the profile lacks it.
     */
    Object getProperty(String propertyName);
}
