package com.solrodor.walkingchallenge.app.twitter

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.solrodor.walkingchallenge.app.R
import com.solrodor.walkingchallenge.app.ThemeableActivity
import com.twitter.sdk.android.core.TwitterCore

/**
 * Tweets a photo for a Twitter step-booster code: the handle, text and hashtag come from the
 * extras the scan screen puts. Without a Twitter session the user signs in first
 * (TwitterLoginActivity); the photo and tweet screen (TwitterActivityFragment) is shown only once a
 * session exists, and a failed or cancelled sign-in ends this screen.
 */
class TwitterActivity : ThemeableActivity() {
    var twitterHandle: String? = null
    var twitterText: String? = null
    var twitterHashtag: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_twitter)
        twitterHandle = intent.getStringExtra("twitterHandle")
        twitterText = intent.getStringExtra("twitterText")
        twitterHashtag = intent.getStringExtra("twitterHashtag")

        // After recreation the fragment manager restores the tweet fragment, or the sign-in is
        // still under way.
        if (savedInstanceState == null) {
            if (TwitterCore.getInstance().sessionManager.activeSession != null) {
                showTweetFragment()
            } else {
                startActivityForResult(Intent(this, TwitterLoginActivity::class.java), REQUEST_LOGIN)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_LOGIN) {
            if (resultCode == Activity.RESULT_OK) showTweetFragment() else finish()
        }
    }

    private fun showTweetFragment() {
        supportFragmentManager.beginTransaction().add(R.id.container, TwitterActivityFragment()).commit()
    }

    companion object {
        private const val REQUEST_LOGIN = 0x7E7
    }
}
