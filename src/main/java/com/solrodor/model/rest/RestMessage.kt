package com.solrodor.model.rest

import java.util.Date
import retrofit.Callback
import retrofit.client.Response
import retrofit.http.Body
import retrofit.http.POST

interface RestMessage {
    /**
     * The last message received; the server resends later ones over the websocket.
     */
    class MessageRequest {
        @JvmField var messageId: Int = 0
        @JvmField var channel: String? = null
        @JvmField var receivedAt: Date? = null
    }

    @POST("/api/messages/missing")
    fun performRequest(@Body messageRequest: MessageRequest,
                       callback: Callback<Response>)
}
