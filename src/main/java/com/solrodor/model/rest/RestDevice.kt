/*
 * Retrofit endpoints that create, update and delete a device on the server. Every body travels
 * inside Wrapper. The void methods return at once, and each result or error arrives later on its
 * callback.
 */
package com.solrodor.model.rest

import com.solrodor.model.Device
import retrofit.Callback
import retrofit.http.Body
import retrofit.http.DELETE
import retrofit.http.POST
import retrofit.http.PUT
import retrofit.http.Path

interface RestDevice {
    /**
     * Nests the device under a "device" key in both request and response bodies.
     */
    class Wrapper(@JvmField var device: Device)

    @POST("/api/devices")
    fun create(@Body device: Wrapper,
               callback: Callback<Wrapper>)

    @PUT("/api/devices/{id}")
    fun update(@Path("id") id: String,
               @Body device: Wrapper,
               callback: Callback<Wrapper>)

    /**
     * The id fills the path segment, and the reply is parsed as a Wrapper like the other two
     * calls.
     */
    @DELETE("/api/devices/{id}")
    fun delete(@Path("id") id: String,
               callback: Callback<Wrapper>)
}
