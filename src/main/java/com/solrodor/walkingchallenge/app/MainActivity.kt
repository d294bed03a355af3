/*
 * Launch screen that decides which screen the app opens on. It reads the current event. With no
 * event it goes to UnknownEventActivity. Otherwise an event with positive priority first downloads
 * its theme through ThemeService, whose delegate callbacks are moved onto the UI thread. If the
 * theme installs, this activity is relaunched; a failed download or install, or a non-positive
 * priority, falls through to login or registration. Each route replaces this activity in a cleared
 * task.
 */
package com.solrodor.walkingchallenge.app

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.ActivityOptionsCompat
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.Window
import com.crashlytics.android.Crashlytics
import com.solrodor.services.AbstractService
import com.solrodor.services.EventService
import com.solrodor.services.ServiceDelegate
import com.solrodor.services.ThemeService
import com.solrodor.services.user.UserService
import com.solrodor.walkingchallenge.app.account.AccountSettingsActivity
import com.solrodor.walkingchallenge.app.eventselection.UnknownEventActivity
import io.fabric.sdk.android.Fabric

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before super.onCreate and setContentView; requesting
        // them after the content is set throws.
        window.requestFeature(Window.FEATURE_ACTION_BAR)
        super.onCreate(savedInstanceState)

        Fabric.with(this, Crashlytics())

        supportActionBar?.hide()
        setContentView(R.layout.activity_unknown_event)

        val currentEvent = EventService(this).getCurrentEvent()
        if(currentEvent == null) {
            startNextActivity(UnknownEventActivity::class.java)
        } else {
            title = currentEvent.title
            val themeService = ThemeService(this)
            themeService.setServiceDelegate(object : ServiceDelegate {
                // Both callbacks go through runOnUiThread before starting any activity, since the
                // shown code does not fix which thread ThemeService reports on.
                override fun serviceFinished(service: AbstractService) = runOnUiThread{
                    val theme = service as ThemeService
                    // A true result relaunches MainActivity in a new, cleared task; false goes on
                    // to login or registration.
                    if (theme.installTheme()) {
                        startNextActivity(MainActivity::class.java)
                    } else {
                        performNormalStartup()
                    }
                }
                // A failed download is only logged, so startup still reaches login or registration
                // instead of stopping on this screen.
                override fun serviceFailed(service: AbstractService, message: String) {
                    Log.e(TAG, message)
                    runOnUiThread {
                        performNormalStartup()
                    }
                }
                override fun serviceProgress(service: AbstractService, progress: Int) {}
            })

            // A priority of zero or below skips the download, and the delegate set above is never
            // called.
            if( currentEvent.priority > 0) {
                themeService.downloadTheme(currentEvent)
            } else {
                performNormalStartup()
            }
        }

    }
    /**
     * The returned intent carries the task-clearing flags, so every screen opened from here starts
     * a fresh task.
     */
    private fun makeNextIntent(nextActivity: Class<*>):Intent {
        val intent = Intent(this, nextActivity)
        // Clear back stack so the only way back to this Activity is a full app shutdown.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_TASK_ON_HOME
        return intent
    }

    /**
     * Starts the intent with a fade transition and finishes this activity so it does not stay
     * behind in the task.
     */
    private fun replaceWithActivity(intent: Intent) {
        startActivity(intent, ActivityOptionsCompat.makeCustomAnimation(this,android.R.anim.fade_in, android.R.anim.fade_out).toBundle())
        finish()
    }

    private fun startNextActivity(nextActivity: Class<*>) {
        replaceWithActivity(makeNextIntent(nextActivity))
    }

    private fun performNormalStartup() {
        val userService = UserService(this)
        // Any earlier login, for example numLogins 1, opens LoginActivity; 0 opens account
        // settings flagged as a registration coming from the launch screen.
        if(userService.numLogins > 0) {
            startNextActivity(LoginActivity::class.java)
        } else {
            val ai = makeNextIntent(AccountSettingsActivity::class.java)
            ai.putExtra("IsRegistration", true)
            ai.putExtra("IsLaunchScreen", true)
            replaceWithActivity(ai)
        }
    }

    companion object {
        internal val TAG = MainActivity::class.java.getSimpleName()
    }

}
