/*
 * Two steps reset a password. The POST asks for a reset token for the given address. The PUT then
 * sends that token with the address and the new password twice. Both replies come back as a raw
 * Response without parsing.
 */
package com.solrodor.model.rest

import retrofit.Callback
import retrofit.client.Response
import retrofit.http.Body
import retrofit.http.POST
import retrofit.http.PUT

interface RestPasswordReset {
    class TokenRequest(var email: String?)

    class ResetRequest(var token: String?,
                       var email: String?,
                       var password: String?,
                       var passwordConfirmation: String?)

    /**
     * The server e-mails a reset code to the address.
     */
    @POST("/api/password_resets")
    fun emailResetToken(@Body tokenRequest: TokenRequest,
                        callback: Callback<Response>)

    @PUT("/api/password_resets")
    fun resetPassword(@Body resetRequest: ResetRequest,
                      callback: Callback<Response>)
}
