/*
 * Holds one process-wide Retrofit setup that is built on first access to the object, and exposes
 * the OnsiteApiService proxy created from it. Property initializers and the init block run in
 * declaration order: interceptor, OkHttp client, log line, Retrofit, then service. Every call
 * shares the same 30-second timeouts and the same logging level.
 */
package com.evtatro.onsiteapp.data.api

import android.util.Log
import com.evtatro.onsiteapp.BuildConfig
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Retrofit + OkHttp のシングルトン
 */
object RetrofitClient {

    private const val TAG = "RetrofitClient"
    private const val CONNECT_TIMEOUT = 30L // 秒
    private const val READ_TIMEOUT = 30L
    private const val WRITE_TIMEOUT = 30L

    // ログインターセプター（デバッグ時のみ）
    private val loggingInterceptor = HttpLoggingInterceptor().apply {
        // BODY writes headers and full request and response bodies to the log, so it is limited to
        // debug builds.
        level =
            if (BuildConfig.DEBUG)
                HttpLoggingInterceptor.Level.BODY
            else
                HttpLoggingInterceptor.Level.NONE
    }

    // OkHttp クライアント
    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
        .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
        .writeTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS)
        .addInterceptor(loggingInterceptor)
        .build()

    init {
        // The trailing slash here and in baseUrl is needed so that Retrofit accepts the base URL
        // and resolves webapp-version under it.
        Log.d(TAG, "Initializing RetrofitClient with base URL: ${BuildConfig.API_DOMAIN}/")
    }
    
    // Retrofit インスタンス
    private val retrofit = Retrofit.Builder()
        .baseUrl("${BuildConfig.API_DOMAIN}/")
        .client(okHttpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    /**
     * 現場での作業用APIサービス
     */
    val onsiteApiService: OnsiteApiService = retrofit.create(OnsiteApiService::class.java)
}
