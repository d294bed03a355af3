/*
 * Shows a Twitter login button and reports the outcome to the activity that started it. Once a
 * session is obtained it returns RESULT_OK, and on failure it returns RESULT_CANCELED, finishing
 * in both cases. Firebase is initialized before the layout is set. The button starts its own
 * authorization flow; that result comes back through onActivityResult and must be passed on to the
 * button before either callback can run.
 */
package com.solrodor.walkingchallenge.app.twitter

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity

import com.google.firebase.FirebaseApp
import com.solrodor.walkingchallenge.app.R
import com.twitter.sdk.android.core.Callback
import com.twitter.sdk.android.core.Result
import com.twitter.sdk.android.core.TwitterException
import com.twitter.sdk.android.core.TwitterSession
import com.twitter.sdk.android.core.identity.TwitterLoginButton

class TwitterLoginActivity : AppCompatActivity() {

    private var loginButton: TwitterLoginButton? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        FirebaseApp.initializeApp(this)
        setContentView(R.layout.activity_twitter_login)

        loginButton = findViewById<TwitterLoginButton>(R.id.login_button)
        // The callback is attached only when the layout actually contains the button.
        if (loginButton != null) {
            loginButton!!.setCallback(object : Callback<TwitterSession>() {
                override fun success(result: Result<TwitterSession>) {
                    setResult(Activity.RESULT_OK)
                    finish()
                }

                override fun failure(exception: TwitterException) {
                    setResult(Activity.RESULT_CANCELED)
                    finish()
                }
            })
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Pass the activity result to the login button.
        loginButton!!.onActivityResult(requestCode, resultCode, data)
    }
}
