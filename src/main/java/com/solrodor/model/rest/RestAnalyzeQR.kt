/*
 * Retrofit endpoint that posts a QR code for analysis; the parsed AnalyzeQRResponse arrives later
 * on the callback.
 */
package com.solrodor.model.rest

import retrofit.Callback
import retrofit.http.Body
import retrofit.http.POST

interface RestAnalyzeQR {
    @POST("/api/analyze_qr")
    fun performRequest(@Body analyzeQRRequest: AnalyzeQRRequest,
                       callback: Callback<AnalyzeQRResponse>)
}
