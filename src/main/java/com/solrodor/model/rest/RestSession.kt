/*
 * Signs in by posting the login request; the LoginResponse arrives on the callback.
 */
package com.solrodor.model.rest

import retrofit.Callback
import retrofit.http.Body
import retrofit.http.POST

interface RestSession {
    @POST("/api/session")
    fun login(@Body loginRequest: LoginRequest,
              callback: Callback<LoginResponse>)
}
