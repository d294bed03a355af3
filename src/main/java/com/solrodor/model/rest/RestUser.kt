/*
 * User endpoints for sign-up, profile update, activation and asking for a personal activation
 * code. Each one sends the user inside Wrapper. The first three read a Wrapper back, while the
 * activation code request yields only a raw Response.
 */
package com.solrodor.model.rest

import com.solrodor.model.User
import retrofit.Callback
import retrofit.client.Response
import retrofit.http.Body
import retrofit.http.POST
import retrofit.http.PUT
import retrofit.http.Path

interface RestUser {
    /**
     * Nests the user under a "user" key in both request and response bodies.
     */
    class Wrapper(@JvmField var user: User)

    @POST("/api/users")
    fun create(@Body user: Wrapper,
               callback: Callback<Wrapper>)

    @PUT("/api/users/{id}")
    fun update(@Path("id") id: String,
               @Body user: Wrapper,
               callback: Callback<Wrapper>)

    /**
     * Posts the whole user wrapper to activation, and the updated user comes back in the reply.
     */
    @POST("/api/users/activate")
    fun activate(@Body user: Wrapper,
                 callback: Callback<Wrapper>)

    @POST("/api/users/activation_code")
    fun requestPersonalActivationCode(@Body user: Wrapper,
                                      callback: Callback<Response>)
}
