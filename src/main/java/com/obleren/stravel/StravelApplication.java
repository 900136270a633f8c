/*
 * Keeps a twitter4j RequestToken on the Application object, so it outlives single activities
 * between the setRequestToken and getRequestToken calls.
 */
package com.obleren.stravel;

import android.app.Application;

import twitter4j.auth.RequestToken;

public class StravelApplication extends Application {
    private RequestToken requestToken;

    public RequestToken getRequestToken() {
            return requestToken;
    }

    public void setRequestToken(RequestToken requestToken) {
            this.requestToken = requestToken;
    }

}
