package com.solrodor.walkingchallenge.app.twitter

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.solrodor.helpers.Dialogs
import com.solrodor.model.TicketCodeAnalysis
import com.solrodor.model.TicketCodeType
import com.solrodor.services.user.UserService
import com.solrodor.walkingchallenge.app.ThemeableActivity

/**
 * Grants a Twitter step-booster code once its tweet is posted. The scan screen stores the code's
 * type before the tweet; Twitter Kit's upload service then broadcasts UPLOAD_SUCCESS to the app,
 * TweetPosted (declared in the manifest) opens this screen, which creates the code's ticket and
 * boost for the current user's active attendance and shows the code's scan message. OK closes it.
 */
class NotifyTweetCompleteActivity : ThemeableActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        var dialog = supportFragmentManager.findFragmentByTag(DIALOG_TAG) as Dialogs.OkDialog?
        if (dialog == null) {
            val type = pendingType
            pendingType = null
            val user = UserService(this).currentUser
            if (type == null || user == null) {
                finish()
                return
            }
            val analysis = TicketCodeAnalysis()
            analysis.createTicket(type, user.activeAttendance)
            dialog = Dialogs.OkDialog().setMessage(currentTheme.scanTitle, analysis.scanMessage(type))
            dialog.show(supportFragmentManager, DIALOG_TAG)
        }
        dialog.delegate = object : Dialogs.DialogDelegate {
            override fun onOk() = finish()
            override fun onCancel() = finish()
        }
    }

    /**
     * Hears Twitter Kit's UPLOAD_SUCCESS broadcast; the ticket is granted only for a stored code.
     */
    class TweetPosted : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (pendingType != null) {
                context.startActivity(Intent(context, NotifyTweetCompleteActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }
    }

    companion object {
        private const val DIALOG_TAG = "TWEET_COMPLETE"
        private var pendingType: TicketCodeType? = null

        /**
         * The code whose ticket the next posted tweet grants.
         */
        @JvmStatic
        fun setMostRecentTicketCodeType(ticketCodeType: TicketCodeType?) {
            pendingType = ticketCodeType
        }
    }
}
