/*
 * Drives startup by comparing the saved webapp version with the remote one and exposing the
 * outcome to the UI as StateFlows. checkWebappVersion sets Loading, reads the saved version once,
 * asks the repository, and then chooses the next state. When a saved version exists and differs
 * from the remote one, it raises shouldClearCache and sets LoadingWithCache. That state ends only
 * when onCacheCleared is called, which resets the flag and moves to Success. Fetch failures are
 * still shown as Success, using the saved version or 0.
 */
package com.evtatro.onsiteapp.ui

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.evtatro.onsiteapp.data.preferences.PreferencesManager
import com.evtatro.onsiteapp.data.repository.WebappRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = WebappRepository()
    private val preferencesManager = PreferencesManager(application)

    private val _uiState = MutableStateFlow<UiState>(UiState.Loading)
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()

    /**
     * Set to true only when a version change is detected, and set back to false only by
     * onCacheCleared.
     */
    private val _shouldClearCache = MutableStateFlow(false)
    val shouldClearCache: StateFlow<Boolean> = _shouldClearCache.asStateFlow()

    // WebAppのバージョンを表示用に保持
    private val _currentWebappVersion = MutableStateFlow<Int?>(null)
    val currentWebappVersion: StateFlow<Int?> = _currentWebappVersion.asStateFlow()

    /**
     * The check starts as soon as the view model is created, so uiState leaves Loading without any
     * call from the UI.
     */
    init {
        checkWebappVersion()
    }

    fun checkWebappVersion() {
        viewModelScope.launch {
            Log.d("MainViewModel", "=== Starting checkWebappVersion ===")
            _uiState.value = UiState.Loading

            try {
                // 保存済みのバージョンを一度だけ取得
                val localVersion = preferencesManager.webappVersionFlow.firstOrNull()
                Log.d("MainViewModel", "Local version: $localVersion")

                // 最新のバージョン情報を取得
                Log.d("MainViewModel", "Fetching remote version from API...")
                val result = repository.getWebappVersion()
                Log.d("MainViewModel", "API call completed. Result: ${if (result.isSuccess) "Success" else "Failure"}")

                result.onSuccess { remoteVersion ->
                    Log.d("MainViewModel", "Remote version: $remoteVersion")
                    // UIに表示するバージョンを更新
                    _currentWebappVersion.value = remoteVersion

                    // A first run with nothing saved counts as unchanged. For example, saved 3 and
                    // remote 4 clears the cache, while saved null and remote 4 goes straight to
                    // Success.
                    if (localVersion != null && localVersion != remoteVersion) {
                        // バージョンが変更された場合のみキャッシュをクリア
                        Log.d("MainViewModel", "Version changed ($localVersion -> $remoteVersion), clearing cache")
                        _shouldClearCache.value = true
                        _uiState.value = UiState.LoadingWithCache // キャッシュクリア中の状態
                    } else {
                        Log.d("MainViewModel", "Version unchanged or first run, setting Success state")
                        _uiState.value = UiState.Success
                    }
                    // バージョンを保存
                    preferencesManager.saveWebappVersion(remoteVersion)
                    Log.d("MainViewModel", "Version saved to preferences")
                }.onFailure { error ->
                    Log.e("MainViewModel", "Failed to fetch version: ${error.javaClass.simpleName}", error)
                    Log.e("MainViewModel", "Error message: ${error.message}")
                    Log.e("MainViewModel", "Stack trace:", error)

                    // サイレントエラー処理：ネットワークエラー時は既存のキャッシュがあれば使用
                    if (localVersion != null) {
                        Log.w("MainViewModel", "Using cached version: $localVersion")
                        _currentWebappVersion.value = localVersion
                        _uiState.value = UiState.Success
                    } else {
                        // キャッシュがない場合でも、一時的なネットワークエラーの可能性
                        Log.w("MainViewModel", "No cached version available, but proceeding to show WebView")
                        _currentWebappVersion.value = 0 // 不明を示す
                        _uiState.value = UiState.Success // WebViewを表示試行
                    }
                }

                Log.d("MainViewModel", "=== Finished checkWebappVersion, final state: ${_uiState.value} ===")
            } catch (e: Exception) {
                Log.e("MainViewModel", "Unexpected error in checkWebappVersion", e)
                Log.e("MainViewModel", "Error type: ${e.javaClass.simpleName}")
                Log.e("MainViewModel", "Error message: ${e.message}")
                // This is reached only by exceptions thrown outside the Result handling, such as
                // from reading preferences or saving the version, and it overrides any state
                // already set.
                _uiState.value = UiState.Error(e.message ?: "Unknown error occurred")
            }
        }
    }

    /**
     * Completes the cache-clear step by dropping the flag, so it is not acted on again, and then
     * showing the content.
     */
    fun onCacheCleared() {
        _shouldClearCache.value = false
        _uiState.value = UiState.Success
    }

    /**
     * Re-runs the whole check, which first puts the state back to Loading.
     */
    fun retry() {
        checkWebappVersion()
    }
}
