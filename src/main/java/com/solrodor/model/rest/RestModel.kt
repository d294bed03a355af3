/*
 * Builds one Gson and one Retrofit adapter, then creates every service proxy held as a property
 * from that adapter, so all of them share its JSON rules, cookies, single request thread and
 * User-Agent header. Order matters: Gson feeds the converter, and initCookies must run before the
 * OkHttp client wraps the cookie manager. That manager lives in the companion object, so all
 * instances in the process share it, and it is also installed as the default java.net cookie
 * handler. forgetCookies swaps it for an empty one.
 */
package com.solrodor.model.rest

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build
import android.util.Log
import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.solrodor.model.HekaBackend
import com.jakewharton.retrofit.Ok3Client
import java.lang.reflect.Type
import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.Executors
import okhttp3.JavaNetCookieJar
import okhttp3.OkHttpClient
import org.joda.time.format.DateTimeFormat
import retrofit.RestAdapter
import retrofit.android.MainThreadExecutor
import retrofit.converter.GsonConverter

class RestModel(private val context: Context) {
    val restSession: RestSession
    val restUser: RestUser
    val restStepsBlock: RestStepsBlock
    val restStepsConsolidation: RestStepsConsolidation
    val restDevice: RestDevice
    val restPasswordReset: RestPasswordReset
    val restAnalyzeQR: RestAnalyzeQR
    val restRanking: RestRanking
    val restGroupRanking: RestGroupRanking
    val restStat: RestStat
    val restGarmin: RestGarmin
    val restTicket: RestTicket
    val restMessage: RestMessage
    val restTheme: RestTheme
    val restEvent: RestEvent
    /**
     * Also used by the Retrofit converter, so model objects encoded or decoded by hand get the
     * same field names and date handling as network calls.
     */
    val gson: Gson

    /**
     * Reads server timestamps with a Joda formatter, where the trailing unquoted Z is a zone
     * offset field rather than the literal letter DateSerializer writes. Text that does not match
     * the pattern makes parseDateTime throw.
     */
    class DateDeserializer : JsonDeserializer<Date> {
        @Throws(JsonParseException::class)
        override fun deserialize(element: JsonElement, type: Type, context: JsonDeserializationContext): Date {
            val dateAsString = element.asString
            val fmt = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
            return fmt.parseDateTime(dateAsString).toDate()
        }
    }

    /**
     * Always writes UTC with millisecond precision and a literal Z suffix. Creating the
     * SimpleDateFormat on each call keeps that non-thread-safe formatter from being shared between
     * threads.
     */
    class DateSerializer : JsonSerializer<Date> {
        override fun serialize(date: Date, type: Type, jsonSerializationContext: JsonSerializationContext): JsonElement {
            val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            dateFormat.timeZone = TimeZone.getTimeZone("UTC")
            return JsonPrimitive(dateFormat.format(date))
        }
    }

    init {
        // Field names map from camelCase to snake_case, so a property such as stepsBlocks is read
        // and written as steps_blocks.
        gson = GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                .registerTypeAdapter(Date::class.java, DateDeserializer())
                .registerTypeAdapter(Date::class.java, DateSerializer())
                .addSerializationExclusionStrategy(object : ExclusionStrategy {
                    // Fields marked SkipSerialization are left out of outgoing JSON only; no
                    // strategy is added for deserialization, so responses still fill them.
                    override fun shouldSkipField(fieldAttributes: FieldAttributes): Boolean {
                        return fieldAttributes.getAnnotation(SkipSerialization::class.java) != null
                    }

                    override fun shouldSkipClass(aClass: Class<*>): Boolean {
                        return false
                    }
                })
                .create()

        // Must come before the client build below, which dereferences cookieManager with !! and
        // would throw if it were still null.
        initCookies()
        Log.v(TAG, "User Agent = " + USER_AGENT)
        // JavaNetCookieJar bridges OkHttp to the java.net CookieManager, so cookies set by a
        // response are sent again on later requests.
        val client = OkHttpClient.Builder().cookieJar(JavaNetCookieJar(cookieManager!!)).build()
        // Requests run on the single background executor, while MainThreadExecutor delivers
        // callbacks on the Android main thread. Every request goes to the default backend URL and
        // carries USER_AGENT.
        val restAdapter = RestAdapter.Builder()
                .setClient(Ok3Client(client))
                // One call at a time, so calls reach the server in the order they were made (pairing
                // a tracker deletes the old device, then creates the new one, without waiting)
                .setExecutors(Executors.newSingleThreadExecutor(), MainThreadExecutor())
                // Bodies and headers (passwords, cookies) are logged only in debuggable builds.
                .setLogLevel(if (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) RestAdapter.LogLevel.FULL else RestAdapter.LogLevel.NONE)
                .setEndpoint(HekaBackend.DEFAULT.restUrl())
                .setConverter(GsonConverter(gson))
                .setRequestInterceptor { request -> request.addHeader("User-Agent", USER_AGENT) }
                .build()

        restSession = restAdapter.create(RestSession::class.java)
        restUser = restAdapter.create(RestUser::class.java)
        restStepsBlock = restAdapter.create(RestStepsBlock::class.java)
        restStepsConsolidation = restAdapter.create(RestStepsConsolidation::class.java)
        restDevice = restAdapter.create(RestDevice::class.java)
        restPasswordReset = restAdapter.create(RestPasswordReset::class.java)
        restAnalyzeQR = restAdapter.create(RestAnalyzeQR::class.java)
        restRanking = restAdapter.create(RestRanking::class.java)
        restGroupRanking = restAdapter.create(RestGroupRanking::class.java)
        restStat = restAdapter.create(RestStat::class.java)
        restGarmin = restAdapter.create(RestGarmin::class.java)
        restTicket = restAdapter.create(RestTicket::class.java)
        restMessage = restAdapter.create(RestMessage::class.java)
        restTheme = restAdapter.create(RestTheme::class.java)
        restEvent = restAdapter.create(RestEvent::class.java)
    }

    fun forgetCookies() {
        // The store keeps its cookies in preferences, where a new store would find them again, so
        // they are removed first. Clearing the manager forces initCookies to build a new store and
        // make it the default handler.
        cookieManager?.cookieStore?.removeAll()
        cookieManager = null
        initCookies()
    }

    /**
     * Builds a new persistent store only when no manager exists yet or the default handler has
     * been cleared; otherwise the existing shared manager and its cookies are kept.
     */
    private fun initCookies() {
        if (cookieManager == null || CookieHandler.getDefault() == null) {
            val cookieStore = PersistentCookieStore(this.context)
            cookieManager = CookieManager(cookieStore, CookiePolicy.ACCEPT_ALL)
            CookieHandler.setDefault(cookieManager)
        }
    }

    /**
     * Runtime retention is needed so that FieldAttributes.getAnnotation can find the marker by
     * reflection.
     */
    @Retention(AnnotationRetention.RUNTIME)
    annotation class SkipSerialization

    companion object {
        private var TAG = RestModel::class.java.simpleName
        /**
         * Shared by all RestModel instances; it is non-null once initCookies has returned.
         */
        private var cookieManager: CookieManager? = null

        /**
         * Computed once when the companion is initialized: a fixed app identifier string, followed
         * by the device manufacturer, model and Android release in parentheses.
         */
        internal val USER_AGENT = "com.solrodor.walkingchallenge.acog/2019040301/5.3.3 (${Build.MANUFACTURER} ${Build.MODEL}; android ${Build.VERSION.RELEASE})"
    }
}
