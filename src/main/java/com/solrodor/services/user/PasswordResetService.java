/*
 * Requests password reset tokens and submits new passwords through REST calls, reporting each
 * outcome to the delegate as finished or failed. Both calls are asynchronous, so results arrive
 * only through the delegate, never as return values.
 */
package com.solrodor.services.user;

import android.content.Context;

import com.solrodor.model.rest.RestPasswordReset;
import com.solrodor.services.AbstractService;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PasswordResetService extends AbstractService {

    public PasswordResetService(Context ctx) {
        super(ctx);
    }

    /**
     * Failure text comes from the inherited getErrorMessage with status 401 passed in; success
     * carries no data beyond the call completing.
     */
    public void emailResetToken(String email) {
        RestPasswordReset rpr = this.getRest().getRestPasswordReset();
        RestPasswordReset.TokenRequest tokenRequest = new RestPasswordReset.TokenRequest(email);
        rpr.emailResetToken(tokenRequest, new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                if (PasswordResetService.this.delegate != null) {
                    PasswordResetService.this.delegate.serviceFinished(PasswordResetService.this);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (PasswordResetService.this.delegate != null) {
                    PasswordResetService.this.delegate.serviceFailed(PasswordResetService.this, getErrorMessage(401, error));
                }
            }
        });
    }

    public void resetPassword(String token, String email, String password, String passwordConfirmation) {
        // Mismatched passwords are rejected before any network call; if no delegate is set, this
        // case returns silently.
        if (!password.equals(passwordConfirmation)) {
            if (delegate != null)
                delegate.serviceFailed(this, "Passwords do not match");
        }
        else {
            RestPasswordReset rpr = this.getRest().getRestPasswordReset();
            // Both password fields are still sent, even though they have just been checked equal.
            RestPasswordReset.ResetRequest resetRequest = new RestPasswordReset.ResetRequest(token, email, password, passwordConfirmation);
            rpr.resetPassword(resetRequest, new Callback<Response>() {
                @Override
                public void success(Response response, Response response2) {
                    if (PasswordResetService.this.delegate != null) {
                        PasswordResetService.this.delegate.serviceFinished(PasswordResetService.this);
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    if (PasswordResetService.this.delegate != null) {
                        // Unlike emailResetToken, every failure here reports the same fixed
                        // message, whatever the server returned.
                        PasswordResetService.this.delegate.serviceFailed(PasswordResetService.this, "Password Reset failed");
                    }
                }
            });
        }
    }
}
