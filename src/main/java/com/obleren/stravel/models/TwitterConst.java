/*
 * Holds string constants for a Twitter OAuth flow: the consumer key and secret, the
 * SharedPreferences file and keys for the token, token secret and verifier, the callback URI, and
 * the IEXTRA_ keys. The first three are not final and can be reassigned.
 */
package com.obleren.stravel.models;

public class TwitterConst {
    public static String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
    public static String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
    public static String PREFERENCE_NAME = "twitter_oauth";
    public static final String PREF_KEY_TOKEN = "oauth_token";
    public static final String PREF_KEY_SECRET = "oauth_token_secret";
    public static final String PREF_VERIFIER = "verifier";
    public static final String CALLBACK_URL = "app://pleasecycle";
    public static final String IEXTRA_AUTH_URL = "auth_url";
    public static final String IEXTRA_OAUTH_VERIFIER = "oauth_verifier";
    public static final String IEXTRA_OAUTH_TOKEN = "oauth_token";
}
