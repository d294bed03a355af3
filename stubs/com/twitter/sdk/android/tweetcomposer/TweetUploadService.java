// Stand-in for Twitter Kit's tweet upload service (com.twitter.sdk.android.tweetcomposer.TweetUploadService):
// the names of the broadcast that tells the app a tweet was posted or failed; ComposerActivity sends it.
package com.twitter.sdk.android.tweetcomposer;

public final class TweetUploadService {
    public static final String UPLOAD_SUCCESS = "com.twitter.sdk.android.tweetcomposer.UPLOAD_SUCCESS";
    public static final String UPLOAD_FAILURE = "com.twitter.sdk.android.tweetcomposer.UPLOAD_FAILURE";
    public static final String EXTRA_TWEET_ID = "EXTRA_TWEET_ID";
    public static final String EXTRA_RETRY_INTENT = "EXTRA_RETRY_INTENT";

    private TweetUploadService() {
    }
}
