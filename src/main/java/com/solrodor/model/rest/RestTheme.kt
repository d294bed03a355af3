/*
 * Downloads the theme for an activation code and app. The code fills the path, and the theme
 * arrives nested under a theme key.
 */
package com.solrodor.model.rest

import com.solrodor.model.Theme
import retrofit.Callback
import retrofit.http.GET
import retrofit.http.Path
import retrofit.http.Query

interface RestTheme {
    class Wrapper {
        @JvmField var theme: Theme? = null
    }

    @GET("/api/themes/{activation_code}")
    fun download(@Path("activation_code") activationCode: String,
                 @Query("app") app: String,
                 callback: Callback<Wrapper>)
}
