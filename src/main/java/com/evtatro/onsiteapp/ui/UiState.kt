/*
 * Screen states emitted by MainViewModel; Error carries a display message.
 */
package com.evtatro.onsiteapp.ui

sealed class UiState {
    data object Loading : UiState()
    data object LoadingWithCache : UiState()
    data object Success : UiState()
    data class Error(val message: String) : UiState()
}
