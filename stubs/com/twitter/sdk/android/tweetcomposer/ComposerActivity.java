// Stand-in for Twitter Kit's tweet composer (com.twitter.sdk.android.tweetcomposer.ComposerActivity):
// a plain screen with the text, the picture and a Tweet button that "posts" with no network, sends
// the TweetUploadService broadcast and finishes.
package com.twitter.sdk.android.tweetcomposer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.twitter.sdk.android.core.TwitterSession;

/**
 * Builder puts the session's token string, the image and the text with its kept hashtags into an
 * intent. onCreate closes at once when that token is absent, and post turns the button press into
 * a single broadcast to this app's package.
 */
public class ComposerActivity extends Activity {
    static final String EXTRA_TOKEN = "EXTRA_USER_TOKEN";
    static final String EXTRA_IMAGE_URI = "EXTRA_IMAGE_URI";
    static final String EXTRA_TEXT = "EXTRA_TEXT";
    static final int MAX_TWEET_LENGTH = 280;

    private Uri image;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getStringExtra(EXTRA_TOKEN) == null) {
            // not signed in: nothing can be posted
            finish();
            return;
        }
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText text = new EditText(this);
        text.setText(getIntent().getStringExtra(EXTRA_TEXT));
        layout.addView(text);
        image = getIntent().getParcelableExtra(EXTRA_IMAGE_URI);
        if (image != null) {
            ImageView imageView = new ImageView(this);
            imageView.setImageURI(image);
            layout.addView(imageView);
        }
        Button tweet = new Button(this);
        tweet.setText("Tweet");
        tweet.setOnClickListener(v -> post(text.getText().toString()));
        layout.addView(tweet);
        setContentView(layout);
    }

    /** A tweet longer than Twitter takes, or one with neither text nor picture, fails; any other is posted. */
    private void post(String text) {
        Intent result;
        // Length here is plain String.length(); the real composer counts text with the
        // twitter-text rules, which weigh links differently.
        if (text.length() > MAX_TWEET_LENGTH || (text.trim().isEmpty() && image == null)) {
            result = new Intent(TweetUploadService.UPLOAD_FAILURE);
            result.putExtra(TweetUploadService.EXTRA_RETRY_INTENT, new Intent(getIntent()).putExtra(EXTRA_TEXT, text));
        } else {
            result = new Intent(TweetUploadService.UPLOAD_SUCCESS);
            // The id is the current time in milliseconds, not the id of a posted tweet.
            result.putExtra(TweetUploadService.EXTRA_TWEET_ID, System.currentTimeMillis());
        }
        result.setPackage(getPackageName());
        sendBroadcast(result);
        setResult(RESULT_OK);
        finish();
    }

    public static class Builder {
        private final Context context;
        private TwitterSession session;
        private Uri imageUri;
        private String text;
        private String hashtags;

        public Builder(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("Context must not be null");
            }
            this.context = context;
        }

        public Builder session(TwitterSession session) {
            if (session == null) {
                throw new IllegalArgumentException("TwitterSession must not be null");
            }
            if (session.getAuthToken() == null) {
                throw new IllegalArgumentException("TwitterSession token must not be null");
            }
            this.session = session;
            return this;
        }

        public Builder image(Uri imageUri) {
            this.imageUri = imageUri;
            return this;
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        /** Keeps the tags that start with '#'; a null tag throws NullPointerException. */
        public Builder hashtags(String... hashtags) {
            StringBuilder kept = new StringBuilder();
            for (String tag : hashtags) {
                if (tag.startsWith("#")) {
                    kept.append(kept.length() > 0 ? " " : "").append(tag);
                }
            }
            this.hashtags = kept.length() > 0 ? kept.toString() : null;
            return this;
        }

        public Intent createIntent() {
            if (session == null) {
                throw new IllegalStateException("Must set a TwitterSession");
            }
            String fullText = text == null ? "" : text;
            if (hashtags != null) {
                fullText = fullText.isEmpty() ? hashtags : fullText + " " + hashtags;
            }
            return new Intent(context, ComposerActivity.class)
                    .putExtra(EXTRA_TOKEN, session.getAuthToken().token)
                    .putExtra(EXTRA_IMAGE_URI, imageUri)
                    .putExtra(EXTRA_TEXT, fullText);
        }
    }
}
