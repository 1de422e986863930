package com.caldarel.APIs

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.caldarel.R
import com.caldarel.Utility.SharedPreferencesData
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object Utility {
    /**
     * The server's address is the "baseUrl" setting, or the base_url resource when none is saved.
     * With withToken the saved token goes out as the Authorization header. Callbacks run on the main thread.
     */
    fun getRetrofitInstance(context: Context, withToken: Boolean): Retrofit {
        val client = OkHttpClient.Builder()
        if (withToken) {
            val token = SharedPreferencesData.readString(context, "token", "")
            client.addInterceptor { chain ->
                chain.proceed(chain.request().newBuilder().header("Authorization", "Bearer $token").build())
            }
        }
        val mainHandler = Handler(Looper.getMainLooper())
        return Retrofit.Builder()
            .baseUrl(SharedPreferencesData.readString(context, "baseUrl", context.getString(R.string.base_url)))
            .client(client.build())
            .callbackExecutor { mainHandler.post(it) }
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }
}
