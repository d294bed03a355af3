/*
 * Application subclass that stores itself in a static field when constructed, so
 * applicationContext() can be called from anywhere. In onCreate it initialises the MokoSupport
 * SDK, seeds the themes bundled as zips into the model, and sets up Twitter with debug logging.
 */
package com.solrodor.walkingchallenge.app

import android.app.Application
import android.content.Context
import android.util.Log
import com.fitpolo.support.MokoSupport
import com.solrodor.helpers.ZipThemeSeeder
import com.twitter.sdk.android.core.DefaultLogger
import com.twitter.sdk.android.core.Twitter
import com.twitter.sdk.android.core.TwitterAuthConfig
import com.twitter.sdk.android.core.TwitterConfig

class MyApp : Application() {

    init {
        // Runs in the constructor, before onCreate, so applicationContext() already works during
        // the setup below.
        instance = this
    }

    override fun onCreate() {

        super.onCreate()
        // Silences the WebsocketService log tag through the property that Android's Log checks.
        System.setProperty("log.tag.WebsocketService", "SUPPRESS");

        MokoSupport.getInstance().init(MyApp.applicationContext());
        ZipThemeSeeder(MyApp.applicationContext()).seedToModel()

        // Set up Twitter Keys and initialize the SDK
        val twitterConfig = TwitterConfig.Builder(this)
                .logger(DefaultLogger(Log.DEBUG))
                .twitterAuthConfig(
                        TwitterAuthConfig(
                                "YOUR_TWITTER_CONSUMER_KEY",
                                "YOUR_TWITTER_CONSUMER_SECRET"))
                .debug(true)
                .build()
        Twitter.initialize(twitterConfig)
    }

    companion object {
        private var instance: MyApp? = null

        fun applicationContext() : Context {
            // The !! throws NullPointerException if this is called before the Application instance
            // has been constructed.
            return instance!!.applicationContext
        }
    }

}
