/*
 * Shows a login form, sends the typed email and password to the REST login call, and on success
 * replaces the stored user with the returned one. The fragment's click handlers start the flow:
 * onLogin opens a progress dialog and hands it to LoginCallback, which saves the user and related
 * records in one database transaction. It then refreshes step blocks from the server and dismisses
 * the dialog only when that refresh finishes or fails, or at once when the user cannot be saved.
 * The dialog and the text fields are shared between the fragment and its inner callback. The next
 * screen depends on whether the user has an active attendance and a paired device.
 */
package com.solrodor.walkingchallenge.app

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText

import com.solrodor.helpers.CredentialHelper
import com.solrodor.helpers.Dialogs
import com.solrodor.model.Attendance
import com.solrodor.model.Device
import com.solrodor.model.Event
import com.solrodor.model.HekaModel
import com.solrodor.model.ModelAuditor
import com.solrodor.model.ModelManager
import com.solrodor.model.TicketCode
import com.solrodor.model.User
import com.solrodor.model.rest.LoginRequest
import com.solrodor.model.rest.LoginResponse
import com.solrodor.services.AbstractService
import com.solrodor.services.EventService
import com.solrodor.services.ServiceDelegate
import com.solrodor.services.ThemeService
import com.solrodor.services.stepsblock.StepsBlockService
import com.solrodor.services.ticket.TicketService
import com.solrodor.services.user.UserService
import com.solrodor.walkingchallenge.app.account.AccountSettingsActivity
import com.solrodor.walkingchallenge.app.account.ActivationActivity
import com.solrodor.walkingchallenge.app.dashboard.DashboardActivity
import com.solrodor.walkingchallenge.app.pairing.ChooseTrackerActivity

import java.sql.SQLException

import retrofit.Callback
import retrofit.RetrofitError
import retrofit.client.Response

class LoginActivity : ThemeableActivity() {

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_login)

        // The title falls back to "Welcome" when the event service reports no current event.
        val event = EventService(this).currentEvent
        title = if (event != null) event.title else "Welcome"

        // The fragment is added only on first creation, because on recreation the fragment manager
        // restores the existing LoginFragment and adding another would stack a second form in the
        // container.
        if (savedInstanceState == null) {
            try {
                supportFragmentManager.beginTransaction().add(R.id.container, LoginFragment()).commit()
            } catch (ex: IllegalStateException) {
                Log.wtf(TAG, "LoginActivity:: onSaveInstanceState called")
            }

        }
    }

    /**
     * Fragment holding the login form.
     */
    class LoginFragment : ThemeableFragment() {
        private lateinit var email: EditText
        private lateinit var password : EditText
        private lateinit var saveLoginCheckBox : CheckBox
        private lateinit var forgotPassword : Button

        private var loginPreferences: SharedPreferences? = null
        private var saveLogin: Boolean? = null

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            val rootView = inflater.inflate(R.layout.fragment_login, container, false)
            email = rootView.findViewById(R.id.email) as EditText
            themeWidget(email)
            password = rootView.findViewById(R.id.password) as EditText
            themeWidget(password)

            forgotPassword = rootView.findViewById(R.id.forgotpassword) as Button

            //
            // Login details
            //
            saveLoginCheckBox = rootView.findViewById(R.id.savelogin) as CheckBox
            themeWidget(saveLoginCheckBox)
            loginPreferences = MyApp.applicationContext().getSharedPreferences("loginPrefs", Context.MODE_PRIVATE)
            // The "saveLogin" flag defaults to false, so the fields are only prefilled after an
            // earlier login stored it as true. The stored email and password default to empty
            // text.
            saveLogin = loginPreferences!!.getBoolean("saveLogin", false)
            if (saveLogin == true) {
                email.setText(loginPreferences!!.getString("email", ""))
                password.setText(loginPreferences!!.getString("password", ""))
                saveLoginCheckBox.isChecked = true
            }

            // Set up the login button to call onLogin() upon a click-event.
            val login = rootView.findViewById(R.id.login) as Button
            themeWidget(login)
            // The lambda ignores the clicked view and always runs the same login flow.
            login.setOnClickListener { view -> onLogin() }

            // Set up the register button to call onRegister() upon a click-event.
            val register = rootView.findViewById(R.id.register) as Button
            themeWidget(register)
            register.setOnClickListener { view -> onRegister() }

            // Register click handler for Forgot Password button
            forgotPassword.setOnClickListener { onForgotPassword() }

            // Set visibility for branding footer based on theme
            val theme = ThemeService(MyApp.applicationContext()).currentTheme
            val brandingImage = theme.brandingFooterImage
            // A missing or whitespace-only footer image hides the whole branding footer, so no
            // empty footer area is shown.
            if (brandingImage == null || brandingImage.isBlank()) {
                rootView.findViewById<View>(R.id.brandingFooter).visibility = View.GONE
            }

            return rootView
        }

        private fun onRegister() {
            val intent = Intent(activity, AccountSettingsActivity::class.java)
            // The "IsRegistration" extra is set to true so the account settings screen is opened
            // for registration.
            intent.putExtra("IsRegistration", true)
            startActivity(intent)
        }

        private fun onForgotPassword() {
            val intent = Intent(activity, ForgotActivity::class.java)
            startActivity(intent)
        }

        /**
         * Builds an unsaved User from the current field text and sends it in a LoginRequest. If
         * the fragment is no longer attached to an activity, no dialog is shown and no request is
         * sent.
         */
        private fun onLogin() {
            val modelManager = ModelManager.getInstance(MyApp.applicationContext())
            val restSession = modelManager.rest!!.restSession

            val pendingUser = User()
            pendingUser.email = email.text.toString()
            pendingUser.password = password.text.toString()

            val activity = activity
            if (activity != null) {
                val progress = Dialogs.Progress()
                        .setProgressTitle("Login in Progress")
                progress.show(activity.supportFragmentManager, "LOGIN_PROGRESS")

                val request = LoginRequest(pendingUser)
                // The progress dialog goes into the callback because only the callback knows when
                // the flow has ended and the dialog can be dismissed.
                restSession.login(request, LoginCallback(progress))
            }
        }

        /**
         * Declared inner so it can read the fragment's text fields, checkbox and preferences when
         * the response arrives, after onLogin has returned.
         */
        internal inner class LoginCallback(private val progress: Dialogs.Progress) : Callback<LoginResponse> {

            override fun success(login: LoginResponse, response: Response) {
                Log.i(TAG, "REST login operation success")
                // Credentials are handed over with the checkbox state at response time, not at
                // click time.
                CredentialHelper.saveCredentials(loginPreferences!!, saveLoginCheckBox.isChecked(), email.text.toString(), password.text.toString())

                val current: User?
                val modelManager = ModelManager.getInstance(MyApp.applicationContext())
                val model = modelManager.model

                var success = false
                val db = model!!.writableDatabase
                // All local writes below, including deleting old users, happen in one transaction.
                // Per SQLite's transaction rules, they only become permanent if it is marked
                // successful before endTransaction.
                db.beginTransaction()

                // A response without a user is a failure, and current stays null.
                if (login.getUser() != null) {
                    current = login.getUser()

                    try {
                        // Existing local users are deleted before the returned user is created, so
                        // the new user is only saved when that delete reports true.
                        val ok = UserService(MyApp.applicationContext()).deleteAll()
                        if (ok) {
                            model.userDao.create(current)
                            // The device is saved before the attendance. saveActiveAttendance then
                            // updates the user row, which also stores whatever device reference
                            // the user now holds.
                            savePairedDevice(model, current!!)
                            saveActiveAttendance(model, current!!)
                            success = true
                        }
                    } catch (ex: SQLException) {
                        Log.e(TAG, "current user could not be saved", ex)
                    }


                } else {
                    current = null
                }

                // If any step threw or the delete returned false, the transaction is never marked
                // successful, so endTransaction discards every write made in it and the login fails.
                if (success) {
                    db.setTransactionSuccessful()
                }
                try {
                    db.endTransaction()

                    // The login is recorded and step blocks are refreshed only after the
                    // transaction has ended successfully, so they see the saved user.
                    if (success) {
                        UserService(MyApp.applicationContext()).recordLogin()
                        val stepsBlockService = StepsBlockService(MyApp.applicationContext())
                        stepsBlockService.setServiceDelegate(object : ServiceDelegate {

                            override fun serviceProgress(service: AbstractService, percentComplete: Int) {}

                            // Runs when the step block refresh completes. It audits the model and
                            // the user's step count, then closes the dialog before navigating.
                            override fun serviceFinished(service: AbstractService) {
                                ModelAuditor.audit()
                                ModelAuditor.auditSteps(current!!.stepCount)
                                // Nothing is shown or started once the fragment has been detached.
                                if (activity == null) return
                                progress.dismissAllowingStateLoss()
                                gotoNextActivity(current!!)
                            }

                            override fun serviceFailed(service: AbstractService, message: String) {
                                // This is the fragment's activity, so the check skips the error
                                // dialog when the fragment has been detached while the refresh
                                // ran.
                                val activity = activity
                                if (activity != null) {
                                    progress.dismissAllowingStateLoss()
                                    val dialog = Dialogs.ErrorDialog()
                                            .setErrorMessage("Login Failed", message, false)
                                    dialog.show(getActivity()!!.getSupportFragmentManager(), "LOGIN_ERROR")
                                }
                            }
                        })

                        stepsBlockService.refreshStepsBlocksFromServer(true)
                    } else {
                        val activity = activity
                        if (activity != null) {
                            progress.dismissAllowingStateLoss()
                            Dialogs.ErrorDialog().setErrorMessage("Login Failed", "The account could not be saved", false)
                                    .show(activity.supportFragmentManager, "LOGIN_ERROR")
                        }
                    }
                } catch (ex: IllegalStateException) {
                    Log.wtf(TAG, "transaction commit failed")
                }
            }

            override fun failure(retrofitError: RetrofitError) {
                Log.e(TAG, "REST login operation failure", retrofitError)
                val activity = activity
                if (activity != null) {
                    progress.dismissAllowingStateLoss()

                    // Other HTTP statuses and network errors keep Retrofit's own message. For
                    // example, a 403 reply becomes "Check your Email or Password", but a 500 reply
                    // shows the error's localized text.
                    var message = retrofitError.localizedMessage
                    if (retrofitError.response != null) {
                        val status = retrofitError.response
                                .status

                        if (status == 403) {
                            message = "Check your Email or Password"
                        }

                    }

                    val dialog = Dialogs.ErrorDialog()
                            .setErrorMessage("Login Failed", message, false)
                    dialog.show(getActivity()!!.getSupportFragmentManager(), "LOGIN_ERROR")
                }
            }

            /**
             * A user without a paired device writes nothing here.
             */
            private fun savePairedDevice(model: HekaModel, current: User) {
                val device = current.pairedDevice
                if (device != null) {
                    Log.v(TAG, "current user has a device paired, saving")
                    model.deviceDao.create(device)
                }
            }

            private fun saveActiveAttendance(model: HekaModel, current: User) {
                val attendance = current.activeAttendance
                if (attendance != null) {
                    Log.v(TAG, "current user has an active attendance, saving")
                    // The attendance is created before the user is updated, so the user row is
                    // rewritten after the attendance has been stored. The event is saved before
                    // the tickets because saveTickets looks up ticket codes that saveEvent stores.
                    model.attendanceDao.create(attendance)
                    model.userDao.update(current)
                    saveEvent(model, attendance)
                    saveTickets(model, attendance)
                }
            }

            private fun saveEvent(model: HekaModel, attendance: Attendance) {
                val event = attendance.event
                if (event != null) {
                    Log.v(TAG, "active attendance has an event, saving")
                    model.eventDao.create(event)
                    // The event is set again after create, and the attendance is updated so its
                    // stored row points at the saved event. The refresh then reloads the event
                    // from the database.
                    attendance.event = event
                    model.attendanceDao.update(attendance)
                    model.eventDao.refresh(event)
                    saveTicketCodes(model, event)
                }
            }

            private fun saveTicketCodes(model: HekaModel, event: Event) {
                val ticketService = TicketService(MyApp.applicationContext())
                // Local ticket codes are cleared first, so only the current event's codes are left
                // after this runs, even when the event has none.
                ticketService.deleteAllTicketCodes()

                if (event.ticketCodeList != null && event.ticketCodeList.size > 0) {
                    Log.v(TAG, "event has ticket codes, saving: " + event.ticketCodeList.size)

                    for (ticketCode in event.ticketCodeList) {
                        // Each code is pointed back at its event before creation so its stored row
                        // carries the event link. The refresh afterwards reloads the event, so
                        // event.ticketCodes reflects the rows just written.
                        ticketCode.event = event
                        model.ticketCodeDao.create(ticketCode)
                    }
                    model.eventDao.refresh(event)
                    Log.v(TAG, "event has saved ticketcodes: " + event.ticketCodes.size)
                }
            }

            private fun saveTickets(model: HekaModel, attendance: Attendance) {
                val ticketList = attendance.ticketList
                if (ticketList != null && ticketList.size != 0) {
                    Log.v(TAG, "attendance has tickets, saving: " + ticketList.size)
                    for (ticket in ticketList) {
                        ticket.attendance = attendance
                        model.ticketDao.create(ticket)
                        // The matching code is found by id among the codes that saveTicketCodes
                        // just stored. For example, a ticket with ticketCodeId 7 is linked when a
                        // code with id 7 exists. If no code has that id, the ticket is created but
                        // never linked or updated.
                        val ticketCodes = model.ticketCodeDao.queryForEq("id", ticket.ticketCodeId)

                        var ticketCode: TicketCode? = null
                        if (ticketCodes.size > 0) {
                            Log.v(TAG, "Linking ticket to ticket code: " + ticket.ticketCodeId)
                            ticketCode = ticketCodes[0]
                            ticket.ticketCode = ticketCode
                        }

                        if (ticketCode != null) {
                            model.ticketDao.update(ticket)

                            model.ticketCodeDao.refresh(ticketCode)
                            Log.v(TAG, "ticketcode has saved tickets: " + ticketCode.tickets.size)
                        }
                    }
                    // The refresh reloads the attendance from the database, so its tickets
                    // collection reflects the tickets created above.
                    model.attendanceDao.refresh(attendance)
                    Log.v(TAG, "event has saved tickets: " + attendance.tickets?.size)
                }
            }

            /**
             * Chooses the screen after login. An active attendance plus a paired device opens the
             * dashboard. An attendance without a device opens tracker selection. No attendance
             * opens activation, whatever the device state.
             */
            fun gotoNextActivity(current: User) {
                val intent: Intent
                var activeAttendance: Attendance? = null
                var pairedDevice: Device? = null

                activeAttendance = current.activeAttendance
                if (activeAttendance != null) {
                    pairedDevice = current.pairedDevice
                    if (pairedDevice != null) {
                        intent = Intent(this@LoginFragment.getActivity(), DashboardActivity::class.java)
                    } else {
                        intent = Intent(this@LoginFragment.getActivity(), ChooseTrackerActivity::class.java)
                    }
                } else {
                    intent = Intent(this@LoginFragment.getActivity(), ActivationActivity::class.java)
                }

                startActivity(intent)
            }
        }
    }

    companion object {

        /**
         * Tag used by every log call in the activity and its nested classes.
         */
        private val TAG = LoginActivity::class.java.simpleName
    }

}
