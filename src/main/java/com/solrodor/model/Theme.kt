/*
 * Stores one theme's branding and behaviour settings as an ORMLite row and turns its raw strings
 * into values the app can use. Colour strings become Android colour ints, comma-separated fields
 * become lists or enum sets, and URL fields become java.net.URL objects, with relative paths
 * prefixed by the backend REST URL. Null or empty fields fall back to built-in defaults, either
 * shared companion sets or default paths. The text and flag getters at the end return fixed values
 * whatever the stored row holds.
 */
package com.solrodor.model

import android.graphics.Color
import com.solrodor.services.device.StepSource
import com.solrodor.services.user.UserAttribute
import com.j256.ormlite.field.DatabaseField
import java.net.MalformedURLException
import java.net.URL
import java.util.Date
import java.util.Locale

class Theme {
    /**
     * ORMLite assigns localId on insert, while id is stored as given and is not generated.
     */
    @DatabaseField(generatedId = true)
    var localId: Int = 0

    @DatabaseField
    var id: Int = 0

    @DatabaseField
    var installedAt: Date? = null

    @DatabaseField
    var updatedAt: Date? = null

    @DatabaseField
    private var primaryColor: String? = null

    @DatabaseField
    private var secondaryColor: String? = null

    @DatabaseField
    private var primaryReverseColor: String? = null

    @DatabaseField
    private var secondaryReverseColor: String? = null

    @DatabaseField
    var logoUrl: String? = null

    @DatabaseField
    var scanInstructions: String? = null

    @DatabaseField
    var scanTitle: String? = null

    @DatabaseField
    var scanButtonImage: String? = null

    @DatabaseField
    var scanUsesTextInput: Boolean = false

    @DatabaseField
    var termsUrl: String? = null
        get() = field ?: "/terms"

    @DatabaseField
    private var faqUrl: String? = null
        get() = field ?: "/faq"

    @DatabaseField
    private var feedbackUrl: String? = null
        get() = field ?: "/feedback"

    @DatabaseField
    var userGroups: String? = null

    @DatabaseField
    var customLabels: String? = null

    @DatabaseField
    var stepSources: String? = null // enabled stepsources

    @DatabaseField
    var showBrandingHeaderOnDashboard: Boolean = false

    @DatabaseField
    var eventSwitchMode: String? = null

    @DatabaseField
    var allowEventSwitch: Boolean = false

    @DatabaseField
    var groupTitleLabel: String? = null

    @DatabaseField
    var brandingBackgroundColors: String? = null

    @DatabaseField
    var brandingFooterImage: String? = null

    @DatabaseField
    var brandingFooterUrl: String? = null

    @DatabaseField
    var brandingFooterUrlTitle: String? = null

    @DatabaseField
    var braceletImage: String? = null

    @DatabaseField
    var braceletTitle: String? = null

    @DatabaseField
    var showLeaderboard: Boolean = false

    @DatabaseField
    private var customMenu1: String? = null

    @DatabaseField
    private var customMenu2: String? = null

    @DatabaseField
    private var hiddenUserAttributes: String? = null

    val primaryColorId: Int
        get() = makeColorId(primaryColor, "#4E4A76")

    val secondaryColorId: Int
        get() = makeColorId(secondaryColor, "#5eb0cc")

    val hiddenUserAttributeSet: Set<UserAttribute>
        get() {
            // A null field hides the four default attributes, but an empty string gives an empty
            // set, so nothing is hidden; stepSourceSet instead treats empty like null.
            if (this.hiddenUserAttributes == null) {
                return DEFAULT_HIDDEN_USER_ATTRIBUTES
            }
            val result = HashSet<UserAttribute>()
            // Names are upper-cased without locale rules. Names that match no UserAttribute are
            // silently skipped.
            for (s in parseCsv(this.hiddenUserAttributes)) {
                try {
                    result.add(UserAttribute.valueOf(s.uppercase(Locale.ROOT)))
                } catch (iae: IllegalArgumentException) {
                }

            }
            return result
        }

    val customLabelList: MutableList<String>
        get() = parseCsv(this.customLabels)

    val userGroupList: MutableList<String>
        get() = parseCsv(this.userGroups)

    val stepSourceSet: Set<StepSource>
        get() {
            // Null and empty both select the defaults; a non-empty list whose names all fail to
            // match gives an empty set, not the defaults.
            if (isEmpty(this.stepSources)) {
                // The shared companion set itself is returned, so every caller gets the same
                // instance.
                return DEFAULT_STEP_SOURCES
            }
            val result = HashSet<StepSource>()
            for (s in parseCsv(this.stepSources)) {
                try {
                    result.add(StepSource.valueOf(s.uppercase(Locale.ROOT)))
                } catch (iae: IllegalArgumentException) {
                }

            }
            return result
        }

    val termsURL: URL?
        get() = makeURL(this.termsUrl, "/terms")

    val privacyURL: URL?
        get() = makeURL(this.privacyUrl, "/privacy")

    val faqURL: URL?
        get() = makeURL(this.faqUrl, "/walkfaq")

    val feedbackURL: URL?
        get() = makeURL(this.feedbackUrl, "/walkfeedback")

    /**
     * Image URLs have no default: null or empty gives null, and relative paths still get the REST
     * URL prefix.
     */
    val brandingImageURL: URL?
        get() = makeURL(this.logoUrl, null)

    val scanButtonImageURL: URL?
        get() = makeURL(this.scanButtonImage, null)

    val braceletImageURL: URL?
        get() = makeURL(this.braceletImage, null)

    val brandingFooterImageURL: URL?
        get() = makeURL(this.brandingFooterImage, null)

    /**
     * Built from a two-item CSV, so "Help, /help" gives ("Help", REST URL + "/help"), and any
     * other shape gives null.
     */
    val customMenu1Pair: Pair<String, URL>?
        get() = makeCustomMenuPair(this.customMenu1)
    val customMenu2Pair: Pair<String, URL>?
        get() = makeCustomMenuPair(this.customMenu2)

    /**
     * Persisted like the other URL fields; a null field reads as "/privacy", the same path
     * privacyURL uses as its default.
     */
    @DatabaseField
    var privacyUrl: String? = null
        get() = field ?: "/privacy"

    private fun makeCustomMenuPair(customMenuCsv: String?): Pair<String, URL>? {
        if (isEmpty(customMenuCsv)) {
            return null
        }

        val pair = parseCsv(customMenuCsv)
        // "Help," splits to ["Help"] and "A,b,/x" to three items, so a missing URL or a comma in
        // the title drops the menu.
        if (pair.size != 2) {
            return null
        }
        val menuUrl = makeURL(pair[1], null)
        // makeURL is called with no default, so an empty or unparseable URL gives null and the
        // menu is dropped.
        return if (menuUrl != null) {
            Pair(pair[0], menuUrl)
        } else {
            null
        }
    }

    /**
     * Uses urlString unless it is null or empty, then defaultValue; with neither it returns null.
     */
    private fun makeURL(urlString: String?, defaultValue: String?): URL? {
        val url: String
        if (isEmpty(urlString)) {
            if (defaultValue == null) {
                return null
            }
            url = defaultValue
        } else {
            url = urlString!!
        }

        // Relative paths are resolved against the backend REST URL
        val urlWithDomain = if (url.startsWith("/")) HekaBackend.DEFAULT.restUrl() + url else url

        try {
            return URL(urlWithDomain)
        } catch (ex: MalformedURLException) {
            // On a malformed URL it retries with the default as both value and fallback, so a null
            // default ends in null, and a failing string equal to the default throws.
            if (urlWithDomain == defaultValue) {
                throw AssertionError("makeURL should not have failed")
            }
            return makeURL(defaultValue, defaultValue)
        }

    }

    /**
     * Color.parseColor throws IllegalArgumentException for a non-empty string it cannot parse;
     * only null or empty uses the default.
     */
    private fun makeColorId(colorString: String?, defaultValue: String): Int {
        return Color.parseColor(if (isEmpty(colorString)) defaultValue else colorString!!)
    }

    private fun isEmpty(string: String?): Boolean {
        return string == null || string.length == 0
    }

    /**
     * Splits on commas, drops trailing empty pieces and trims characters at or below a space, so
     * "a, b,," becomes ["a","b"] while "a,,b" keeps an empty middle entry. Returns a new list each
     * call, empty for null or empty input.
     */
    private fun parseCsv(csv: String?): MutableList<String> {
        if (isEmpty(csv)) {
            return ArrayList()
        }
        val result = ArrayList<String>()
        for (item in csv!!.split(",".toRegex()).dropLastWhile { it.isEmpty() }) {
            result.add(item.trim { it <= ' ' })
        }
        return result
    }

    /**
     * Fixed text that no stored field affects.
     */
    val activationText: String
        get() = "Thank you for registering. To enter your private group Challenge, please enter the activation code provided by your Challenge administrator and then select the \u2018Activate\u2019 button."
    /**
     * Always null.
     */
    val activationCode: String?
        get() = null

    val allSetParagraph1: String
        get() = "You're all set. Next step is to pair your tracker"
    val allSetParagraph2: String
        get() = ""
    val allSetParagraph3: String
        get() = ""

    /**
     * This and the following flag methods return constants, unaffected by stored fields.
     */
    fun showAllSetScreen(): Boolean {
        return false
    }

    fun showHotelSteps(): Boolean {
        return false
    }

    fun showPersonalEmailRequest(): Boolean {
        return true
    }

    fun showGiveAwayEntries(): Boolean {
        return true
    }

    fun offlineTicketScan(): Boolean {
        return true
    }

    companion object {

        /**
         * Used only when hiddenUserAttributes is null.
         */
        private val DEFAULT_HIDDEN_USER_ATTRIBUTES = hashSetOf(
                UserAttribute.GROUP,
                UserAttribute.JOBTITLE,
                UserAttribute.COMPANYNAME,
                UserAttribute.COUNTRY)

        /**
         * Used when stepSources is null or empty.
         */
        private val DEFAULT_STEP_SOURCES = hashSetOf(
                StepSource.SPARKBAND,
                StepSource.PHONE,
                StepSource.FITBIT,
                StepSource.GARMIN,
                StepSource.GOOGLEFIT
        )
    }
}
