/*
 * Wraps Fitbit sign-in and daily step fetching behind a singleton that init and getInstance create
 * once and then point at the latest activity. authenticate runs an implicit OAuth flow in a dialog
 * on that activity, saves the resulting credential in a SharedPreferences store under CLIENT_ID,
 * and reports the outcome through FitbitDelegate. The credential getter reads that same store
 * lazily. collectSteps uses the credential as a bearer token on an asynchronous request and turns
 * the JSON reply into StepTrackerSteps. forget clears both the cached and the stored credential,
 * so collectSteps fails until authenticate succeeds again.
 */
package com.solrodor.devices

import android.app.Activity
import android.util.Log
import android.view.View
import android.webkit.WebView
import com.google.api.client.auth.oauth2.BearerToken
import com.google.api.client.auth.oauth2.Credential
import com.google.api.client.http.GenericUrl
import com.google.api.client.http.apache.ApacheHttpTransport
import com.google.api.client.json.jackson2.JacksonFactory
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import com.google.gson.annotations.SerializedName
import com.solrodor.helpers.DateHelpers
import com.solrodor.model.StepTrackerSteps
import com.quamevo.android.auth.AuthorizationFlow
import com.quamevo.android.auth.DialogFragmentController
import com.quamevo.android.auth.OAuthManager
import com.quamevo.android.auth.oauth2.store.SharedPreferencesCredentialStore
import java.io.IOException
import java.net.URL
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Arrays
import java.util.Date
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Handles communication with the Fitbit web API
 */
class FitbitManager private constructor(context: Activity) {

    /**
     * Replaced on every init or getInstance call, so authenticate takes its fragment manager from
     * the most recently passed activity.
     */
    var context: Activity
    /**
     * One OkHttp client is reused for every step request this instance makes.
     */
    private val client = OkHttpClient()
    /**
     * Built once in init. The getter, authenticate and forget all share it, each using the
     * CLIENT_ID key.
     */
    private val credentialStore: SharedPreferencesCredentialStore

    /**
     * Holds the manager from the latest authenticate call. Each call replaces it.
     */
    private var oauth: OAuthManager? = null
    var credential: Credential? = null
        get() {
            // Only a null field triggers a store lookup, so once set the credential is never
            // reloaded. The load fills a new credential, kept only when one was stored; an
            // IOException or NullPointerException from a missing or empty store leave it null.
            if (field == null) {
                try {
                    val stored = Credential(BearerToken.authorizationHeaderAccessMethod())
                    if (credentialStore.load(CLIENT_ID, stored)) {
                        field = stored
                    }
                } catch (e: IOException) {
                    Log.d(TAG, "credential store does not exist")
                } catch (e: NullPointerException) {
                    Log.d(TAG, "credential store is empty")
                }

            }
            return field
        }
        private set

    //
    // OAuth
    //

    init {
        this.context = context
        val applicationContext = context.applicationContext
        // Using the application context keeps the store independent of the activity, which init
        // may later swap out.
        credentialStore = SharedPreferencesCredentialStore(applicationContext, CREDENTIALS_STORE_PREF_FILE, JSON_FACTORY)
    }

    fun authenticate(delegate: FitbitDelegate) {
        Log.v(TAG, "Authenticate")
        // Fitbit parameters
        val method = BearerToken.authorizationHeaderAccessMethod()
        val transport = HTTP_TRANSPORT
        val factory = JSON_FACTORY
        val tokenUrl = GenericUrl(TOKEN_SERVER_URL)
        val clientId = CLIENT_ID
        val authorizeUrl = AUTHORIZATION_SERVER_URL
        // The flow is given the credential store as well, so the same store is used by the library
        // and by the explicit store call in the callback below; only the "activity" scope is
        // requested.
        val flow = AuthorizationFlow.Builder(
                method,
                transport,
                factory,
                tokenUrl,
                null,
                clientId,
                authorizeUrl)
                .setScopes(Arrays.asList("activity"))
                .setCredentialStore(credentialStore)
                .build()

        val fragmentManager = context.fragmentManager
        // The controller shows the authorization page in a dialog on the current activity's
        // fragment manager.
        val controller = object : DialogFragmentController(fragmentManager, true, false, true) {
            var firstTime = true

            override fun getRedirectUri(): String {
                return OAUTH_CALLBACK_URL
            }

            // clears the web view history whenever a page is loading
            override fun setProgressShown(url: String?, view: View?, progress: Int): Boolean {
                // Both the view and the WebView lookup are null-safe, so a missing view just skips
                // the history clear; the method returns true either way.
                val webView = view?.findViewById<WebView>(android.R.id.primary)

                webView?.clearHistory()
                return true
            }

            override fun disableWebViewCache(): Boolean {
                return false
            }

            override fun isJavascriptEnabledForWebView(): Boolean {
                return true
            }

            override fun removePreviousCookie(): Boolean {
                return true
            }
        }
        oauth = OAuthManager(flow, controller)
        // Completion arrives in this callback. Any failure raised while reading or storing the
        // result, including from future.result, ends in complete(false, null).
        oauth!!.authorizeImplicitly(CLIENT_ID, object : OAuthManager.OAuthCallback<Credential> {
            override fun run(future: OAuthManager.OAuthFuture<Credential>) {
                Log.v(TAG, "Received oAuth response")
                try {
                    credential = future.result
                    // Saving under CLIENT_ID is what lets a later getter call, or a new process,
                    // find this credential in the store.
                    credentialStore.store(CLIENT_ID, credential)
                    Log.v(TAG, "expiration = " + credential!!.expiresInSeconds!!)
                    // On success the delegate gets a null list; only the boolean carries meaning
                    // here.
                    delegate.complete(true, null)
                } catch (e: IOException) {
                    delegate.complete(false, null)
                    Log.e(TAG, e.message, e)
                } catch (e: Throwable) {
                    delegate.complete(false, null)
                    Log.e(TAG, e.message, e)
                }

            }
        }, null)

    }

    //
    // API
    //

    fun forget() {
        // Drops the cached credential and deletes the stored one, also before authenticate has run
        credential = null
        // Deleting from the store matters as well as clearing the field, because otherwise the
        // getter would reload the stored credential.
        credentialStore.delete(CLIENT_ID, null)
    }

    /**
     * Fetch the daily step counts from `fromDate` up to today. Results are returned via the delegate.
     */
    fun collectSteps(fromDate: Date, delegate: FitbitDelegate) {
        Log.v(TAG, "collecSteps fromDate: " + fromDate)

        // Without a credential the delegate is told of the failure at once.
        if (credential == null) {
            delegate.complete(false, null)
            return
        }
        val toDate = Date()
        // SimpleDateFormat uses the device's default time zone, so the day boundaries in the URL
        // follow local time.
        val df = SimpleDateFormat("yyyy-MM-dd")
        val base = df.format(fromDate)
        val end = df.format(toDate)
        // The date format matches the pattern of the dateTime strings, so Gson can parse them into
        // Date.
        val gson: Gson = GsonBuilder().setDateFormat("yyyy-MM-dd").create()
        try {
            Log.v(TAG, "collectSteps")

            // The URL has the form API_URL + "/-/activities/steps/date/<from>/<to>.json", with
            // both ends as yyyy-MM-dd. The "-" user segment refers to the account that owns the
            // token.
            val url = URL(API_URL
                    + "/-/activities/steps"
                    + "/date/" + base + "/" + end + ".json")
            val request = Request.Builder()
                    .url(url)
                    .addHeader("Authorization", "Bearer " + credential!!.accessToken)
                    .build()
            // enqueue returns at once; OkHttp invokes these callbacks on its own background
            // thread, so the delegate is called off the UI thread.
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    Log.e(TAG, "fitbit call failed", e)
                    delegate.complete(false, null)
                }

                override fun onResponse(call: Call, response: Response) {
                    // The HTTP status is not checked, so an error reply is read as a body like any
                    // other and is left to the null checks below.
                    val jsonData = response.body()!!.string()
                    Log.v(TAG, "fitbit call received $jsonData")

                    // Parse errors thrown here happen on the callback thread, so the
                    // JsonSyntaxException catch below never sees them; they are caught here.
                    val fitbitResponse = try {
                        gson.fromJson(jsonData, FitbitResponse::class.java)
                    } catch (e: JsonSyntaxException) {
                        Log.e(TAG, "json decode failed", e)
                        null
                    }
                    // A body without activities-steps, such as an error reply, is a failure.
                    if (fitbitResponse?.activitiesSteps != null) {
                        val list = ArrayList<StepTrackerSteps>()
                        for (step in fitbitResponse.activitiesSteps!!) {
                            // Days with zero steps are dropped. Value also stays 0 when the JSON
                            // omits it.
                            if (step.value > 0) {
                                Log.v(TAG, "date = " + step.dateTime!!)
                                Log.v(TAG, "count = " + step.value)
                                val itm = StepTrackerSteps()
                                itm.date = DateHelpers.startOfDay(step.dateTime!!, 0)
                                itm.count = step.value
                                // Each entry covers a whole day, so the duration is
                                // SECONDS_IN_DAY, 86400.
                                itm.duration = SECONDS_IN_DAY
                                list.add(itm)
                            }
                        }
                        delegate.complete(true, list)
                    } else {
                        delegate.complete(false, null)
                    }
                }
            })
        } catch (e: JsonSyntaxException) {
            Log.e(TAG, "json decode failed", e)
            delegate.complete(false, null)
        } catch (e: IOException) {
            Log.e(TAG, "fitbit call failed", e)
            delegate.complete(false, null)
        }

    }

    //
    // Inner Classes
    //

    class FitbitResponse {
        /**
         * The JSON key contains a hyphen, which is not a valid Kotlin identifier, so the
         * annotation maps it.
         */
        @SerializedName("activities-steps")
        var activitiesSteps: ArrayList<Step>? = null

        inner class Step {
            /**
             * Parsed with the yyyy-MM-dd format set on the Gson instance in collectSteps.
             */
            var dateTime: Date? = null
            var value: Int = 0
        }
    }

    companion object {

        /**
         * Holds the single process-wide instance that init creates and getInstance returns.
         */
        private var ourInstance: FitbitManager? = null
        internal val TAG = FitbitManager::class.java.simpleName
        private val SECONDS_IN_DAY = 86400
        private var CREDENTIALS_STORE_PREF_FILE = "oauth-tokens-production"
        private var TOKEN_SERVER_URL = "https://api.fitbit.com/oauth2/token"
        private var AUTHORIZATION_SERVER_URL = "https://www.fitbit.com/oauth2/authorize?expires_in=2592000&prompt=consent"
        private var OAUTH_CALLBACK_URL = "https://localhost/Callback"
        private var API_URL = "https://api.fitbit.com/1/user"
        private var CLIENT_ID = "YOUR_FITBIT_CLIENT_ID"
        private val JSON_FACTORY = JacksonFactory()
        private val HTTP_TRANSPORT = ApacheHttpTransport()

        /**
         * Reassigns the same values as the declarations above, but for API_URL: the system property
         * fitbit.api ("http://host:port") points it at a server on this machine.
         */
        init {
            CREDENTIALS_STORE_PREF_FILE = "oauth-tokens-production"
            TOKEN_SERVER_URL = "https://api.fitbit.com/oauth2/token"
            AUTHORIZATION_SERVER_URL = "https://www.fitbit.com/oauth2/authorize?expires_in=2592000&prompt=consent"
            OAUTH_CALLBACK_URL = "https://localhost/Callback"
            API_URL = System.getProperty("fitbit.api", "https://api.fitbit.com") + "/1/user"
            CLIENT_ID = "YOUR_FITBIT_CLIENT_ID"
        }

        //
        // Singleton
        //

        /**
         * Create the `FitbitManager` singleton, or point the existing one at the given activity
         */
        fun init(context: Activity) {
            // Only the first call constructs the instance. Later calls swap just the activity,
            // keeping the client, the store and any cached credential.
            if (ourInstance == null) {
                ourInstance = FitbitManager(context)
            } else {
                ourInstance!!.context = context
            }
        }

        /**
         * Get the `FitbitManager` singleton
         */
        fun getInstance(context: Activity): FitbitManager {
            init(context)
            // The !! cannot fail, because init has just ensured that ourInstance is set.
            return ourInstance!!
        }
    }
}
