package com.evtatro.onsiteapp.data.model

import com.google.gson.annotations.SerializedName

/**
 * Webappバージョン取得レスポンス (GET /webapp-version)
 */
data class WebappVersionResponse(
    @SerializedName("data")
    val data: WebappVersionData?
)
