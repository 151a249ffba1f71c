package com.evtatro.onsiteapp.data.api

import com.evtatro.onsiteapp.data.model.WebappVersionResponse
import retrofit2.Response
import retrofit2.http.GET

/**
 * 現場での作業用API
 */
interface OnsiteApiService {

    /**
     * webapp version取得
     * GET /webapp-version
     */
    @GET("webapp-version")
    suspend fun getWebappVersion(): Response<WebappVersionResponse>
}
