package com.evtatro.onsiteapp.data.model

import com.google.gson.annotations.SerializedName

/**
 * Webappバージョン取得結果 (GET /webapp-version)
 */
data class WebappVersionData(
    @SerializedName("version")
    val version: Int?
)
