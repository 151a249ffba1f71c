/*
 * Hosts the whole Compose UI in one activity. It creates a MainViewModel scoped to the activity
 * and passes it to AppNavigation inside OnsiteAppTheme, so the theme wraps every screen.
 */
package com.evtatro.onsiteapp

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import com.evtatro.onsiteapp.ui.MainViewModel
import com.evtatro.onsiteapp.ui.navigation.AppNavigation
import com.evtatro.onsiteapp.ui.theme.OnsiteAppTheme

/**
 * 起動画面: テーマの中でナビゲーション(ホーム画面から開始)を表示する
 */
class MainActivity : ComponentActivity() {
    /**
     * viewModels() gives the same instance across configuration changes, so navigation state
     * survives rotation.
     */
    private val mainViewModel: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            OnsiteAppTheme {
                AppNavigation(mainViewModel)
            }
        }
    }
}
