/*
 * Declares the two server calls; each answer is decoded into a LoginResponseDataModel, relative to
 * the configured base URL.
 */
package com.caldarel.APIs

import com.caldarel.Models.LoginResponseDataModel
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.POST

/**
 * Both methods return a nullable Call, so callers must handle null before enqueueing.
 */
interface RequestAPIs {
    @GET("checkAuth")
    fun checkAuth(): Call<LoginResponseDataModel>?

    @POST("addMsgCount")
    fun addMsgCount(): Call<LoginResponseDataModel>?
}
