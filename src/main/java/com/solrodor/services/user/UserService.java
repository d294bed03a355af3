/*
 * Keeps the local user table in step with the server and counts logins in shared preferences. The
 * current user is simply the first row of the user table, which TicketService also uses to reach
 * the active attendance. Registration, update and activation each send a REST request; in the
 * asynchronous callback they write the result to the local database before reporting to the
 * delegate. Registration with an activation code chains straight into activation, so the delegate
 * then hears only from the activation step. Login counting is separate and synchronous.
 */
package com.solrodor.services.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.solrodor.model.Event;
import com.solrodor.model.HekaModel;
import com.solrodor.model.TicketCode;
import com.solrodor.model.User;
import com.solrodor.model.rest.RestUser;
import com.solrodor.services.AbstractService;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class UserService extends AbstractService {

    /**
     * LOGIN_COUNTER names the preferences file and LOGIN_COUNTER_KEY the integer entry inside it;
     * recordLogin and getNumLogins both use them.
     */
    public static final String LOGIN_COUNTER_KEY = "counter";
    public static final String LOGIN_COUNTER = "loginCounter";

    private static final String TAG = "UserService";

    public UserService(Context ctx) {
        super(ctx);
    }

    /**
     * Any extra rows are ignored, so the table is expected to hold at most one user. Null means an
     * empty table or a query error, and both are only logged.
     */
    public User getCurrentUser() {
        try {
            List<User> u = this.getModel().getUserDao().queryForAll();
            if (u.size() > 0)
                return u.get(0);
            else
                Log.e(TAG, "No current user in the local DB");
        } catch (SQLException e) {
            Log.e(TAG, "No current user can be queried", e);
        }
        return null;
    }


    /**
     * Empties the user table with an unfiltered delete, after which getCurrentUser returns null.
     */
    public boolean deleteAll() {
        HekaModel m = getModel();
        DeleteBuilder<User, Integer> deleteBuilder = m.getUserDao().deleteBuilder();
        try {
            m.getUserDao().delete(deleteBuilder.prepare());
            return true;
        } catch (SQLException e) {
            Log.e(TAG, "User delete all error", e);
            return false;
        }
    }


    /**
     * The local row is written only after the server accepts the change, so a server failure
     * leaves the stored user as it was. Status 422 is passed to getErrorMessage for the failure
     * text.
     */
    public void updateCurrentUser(final User u) {
        this.getRest().getRestUser().update(String.valueOf(u.getId()), new RestUser.Wrapper(u), new Callback<RestUser.Wrapper>() {
            @Override
            public void success(RestUser.Wrapper wrapper, Response response) {
                try {
                    UserService.this.getModel().getUserDao().update(u);
                    if (UserService.this.delegate != null)
                        UserService.this.delegate.serviceFinished(UserService.this);
                } catch (SQLException e) {
                    Log.e(TAG, "User not updated in local DB", e);
                    if (UserService.this.delegate != null)
                        UserService.this.delegate.serviceFailed(UserService.this, "User update succeeded on server, but failed to update locally");
                }
            }

            @Override
            public void failure(RetrofitError error) {
                Log.e(TAG, "User not updated", error);
                if (UserService.this.delegate != null)
                    UserService.this.delegate.serviceFailed(UserService.this, getErrorMessage(422, error));
            }
        });
    }

    public void registerUser(final User u, final String activationCode) {
        this.getRest().getRestUser().create(new RestUser.Wrapper(u), new Callback<RestUser.Wrapper>() {
            @Override
            public void success(RestUser.Wrapper wrapper, Response response) {
                try {
                    // Stores the user object from the server reply rather than the argument u.
                    UserService.this.getModel().getUserDao().create(wrapper.user);
                    // When a code is given, the delegate is not told here; activateUser's callback
                    // reports finish or failure instead.
                    if (activationCode != null)
                        activateUser(activationCode);
                    else {
                        if (UserService.this.delegate != null) {
                            UserService.this.delegate.serviceFinished(UserService.this);
                        }
                    }
                } catch (SQLException e) {
                    Log.e(TAG, "User not updated in local DB", e);
                    if (UserService.this.delegate != null)
                        UserService.this.delegate.serviceFailed(UserService.this, "User registration succeeded on server, but failed to update locally");
                }
            }

            @Override
            public void failure(RetrofitError error) {
                Log.e(TAG, "User registration failed", error);
                if (UserService.this.delegate != null)
                    UserService.this.delegate.serviceFailed(UserService.this, getErrorMessage(422, error));
            }
        });
    }

    public void activateUser(String activationCode) {
        RestUser ru = this.getRest().getRestUser();
        // A fresh user carrying only the activation code forms the request body.
        User u = new User();
        u.setActivationCode(activationCode);
        ru.activate(new RestUser.Wrapper(u), new Callback<RestUser.Wrapper>() {
            @Override
            public void success(RestUser.Wrapper wrapper, Response response) {
                try {
                    // The event is saved before the attendance that refers to it. Both use
                    // createOrUpdate, so a repeated activation overwrites rows rather than
                    // duplicating them.
                    UserService.this.getModel().getEventDao().createOrUpdate(wrapper.user.getActiveAttendance().getEvent());
                    UserService.this.getModel().getAttendanceDao().createOrUpdate(wrapper.user.getActiveAttendance());
                    // The reply's attendance is attached to the locally stored user, and that user
                    // is saved only at the end, after any ticket codes.
                    User u = UserService.this.getCurrentUser();
                    u.setActiveAttendance(wrapper.user.getActiveAttendance());
                    Event e = wrapper.user.getActiveAttendance().getEvent();

                    // get the model handle here so we can save the array of ticket_codes that might be included
                    HekaModel m = UserService.this.getModel();

                    // if event contains ticket codes, save them
                    if (e.getTicketCodeList() != null && e.getTicketCodeList().size() > 0) {
                        Log.v(TAG, "event has ticket codes, saving: " + e.getTicketCodeList().size());
                        // Each code is linked to the event before create, so its row stores that
                        // event and findTicketCodeByCode can match it by event id.
                        for ( TicketCode tc : e.getTicketCodeList() )
                        {
                            tc.setEvent(e);
                            m.getTicketCodeDao().create(tc);
                        }

                        // refresh the event so the DAO will populate the ticketCodes ForeignCollection
                        m.getEventDao().refresh(e);
                        Log.v(TAG, "event has saved ticketcodes: " + e.getTicketCodes().size());
                    }
                        UserService.this.getModel().getUserDao().update(u);
                    if (UserService.this.delegate != null)
                        UserService.this.delegate.serviceFinished(UserService.this);
                } catch (SQLException e) {
                    Log.e(TAG, "User not updated in local DB", e);
                    if (UserService.this.delegate != null)
                        UserService.this.delegate.serviceFailed(UserService.this, "User activation succeeded on server, but failed to update locally");

                }
            }

            @Override
            public void failure(RetrofitError error) {
                Log.e(TAG, "User activation failed", error);
                if (UserService.this.delegate != null)
                    UserService.this.delegate.serviceFailed(UserService.this, getErrorMessage(404, error));
            }
        });
    }

    /**
     * Sends an empty user wrapper; on failure, status 404 is passed to getErrorMessage, and
     * success carries no data.
     */
    public void requestActivationCode() {
        RestUser ru = this.getRest().getRestUser();
        User u = new User();
        ru.requestPersonalActivationCode(new RestUser.Wrapper(u), new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                if (UserService.this.delegate != null)
                    UserService.this.delegate.serviceFinished(UserService.this);
            }

            @Override
            public void failure(RetrofitError error) {
                Log.e(TAG, "Request activation code failed", error);
                if (UserService.this.delegate != null)
                    UserService.this.delegate.serviceFailed(UserService.this, getErrorMessage(404, error));
            }
        });
    }

    public void recordLogin() {
        SharedPreferences loginPreferences = getContext().getSharedPreferences(LOGIN_COUNTER, Context.MODE_PRIVATE);
        SharedPreferences.Editor loginPreferencesEditor = loginPreferences.edit();
        // Read, increment, write: with no stored value the count starts at 0, so the first call
        // stores 1.
        int loginCounter = loginPreferences.getInt(LOGIN_COUNTER_KEY, 0);
        loginCounter++;
        loginPreferencesEditor.putInt(LOGIN_COUNTER_KEY, loginCounter);
        // commit writes synchronously, so a getNumLogins call right after sees the new count.
        loginPreferencesEditor.commit();
    }

    public int getNumLogins() {
        return getContext().getSharedPreferences(LOGIN_COUNTER, Context.MODE_PRIVATE).getInt(LOGIN_COUNTER_KEY, 0);
    }

}
