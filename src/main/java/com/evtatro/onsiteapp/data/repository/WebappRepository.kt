/*
 * Fetches the webapp version number from the API on the IO dispatcher and always returns a Result
 * rather than throwing. A successful HTTP response yields the version only when body.data.version
 * is non-null. A non-2xx status becomes a failure carrying the status code, and any caught
 * exception is returned as the failure itself.
 */
package com.evtatro.onsiteapp.data.repository

import android.util.Log
import com.evtatro.onsiteapp.data.api.OnsiteApiService
import com.evtatro.onsiteapp.data.api.RetrofitClient
import com.evtatro.onsiteapp.data.model.WebappVersionResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class WebappRepository(
    private val apiService: OnsiteApiService = RetrofitClient.onsiteApiService
) {
    suspend fun getWebappVersion(): Result<Int> = withContext(Dispatchers.IO) {
        try {
            Log.d("WebappRepository", "Making API call to get webapp version...")
            val response = apiService.getWebappVersion()
            Log.d("WebappRepository", "API response received. Code: ${response.code()}, Success: ${response.isSuccessful}")

            if (response.isSuccessful) {
                val body: WebappVersionResponse? = response.body()
                Log.d("WebappRepository", "Response body: $body")
                // A null body, null data or null version all lead to the failure branch below.
                val version = body?.data?.version
                if (version != null) {
                    Log.d("WebappRepository", "Successfully retrieved version: $version")
                    Result.success(version)
                } else {
                    Log.e("WebappRepository", "Version data is null. Body: $body")
                    Result.failure(Exception("Version data is null"))
                }
            } else {
                // The error body is read only for logging; the failure message keeps just the
                // code, for example "API error: 404".
                val errorBody = response.errorBody()?.string()
                Log.e("WebappRepository", "API error. Code: ${response.code()}, Error body: $errorBody")
                Result.failure(Exception("API error: ${response.code()}"))
            }
        } catch (e: Exception) {
            Log.e("WebappRepository", "Exception during API call: ${e.javaClass.simpleName}", e)
            Log.e("WebappRepository", "Exception message: ${e.message}")
            Result.failure(e)
        }
    }
}
