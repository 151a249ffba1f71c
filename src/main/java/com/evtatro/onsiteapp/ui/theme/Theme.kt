/*
 * Builds the Material 3 color scheme for the app from a saved color mode and color resources. The
 * mode arrives as a flow from PreferencesManager. "dark" and "light" force a scheme, and any other
 * value follows the device setting, including the initial "system" shown before the first read.
 * Dark uses the 200 shades with black on primary and secondary, light the 500 shades with white.
 */
package com.evtatro.onsiteapp.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import com.evtatro.onsiteapp.R
import com.evtatro.onsiteapp.data.preferences.PreferencesManager

/**
 * アプリのテーマ。保存されたカラーモード("dark" / "light")に従い、それ以外("system")は端末の設定に従う。
 */
@Composable
fun OnsiteAppTheme(content: @Composable () -> Unit) {
    val context = LocalContext.current
    // remember keeps one flow across recompositions, so its collection is not restarted each time.
    val colorMode by remember { PreferencesManager(context).colorModeFlow }.collectAsState(initial = "system")
    val darkTheme = when (colorMode) {
        "dark" -> true
        "light" -> false
        else -> isSystemInDarkTheme()
    }
    // Both schemes share the error color and use the same background resource for surface; only
    // the shades and the text colors on top of them differ.
    val white = colorResource(R.color.white)
    val black = colorResource(R.color.black)
    val colorScheme = if (darkTheme) {
        darkColorScheme(
            primary = colorResource(R.color.primary_200),
            onPrimary = black,
            secondary = colorResource(R.color.secondary_200),
            onSecondary = black,
            background = colorResource(R.color.background_dark),
            onBackground = white,
            surface = colorResource(R.color.background_dark),
            onSurface = white,
            error = colorResource(R.color.error_500),
        )
    } else {
        lightColorScheme(
            primary = colorResource(R.color.primary_500),
            onPrimary = white,
            secondary = colorResource(R.color.secondary_500),
            onSecondary = white,
            background = colorResource(R.color.background_light),
            onBackground = black,
            surface = colorResource(R.color.background_light),
            onSurface = black,
            error = colorResource(R.color.error_500),
        )
    }
    MaterialTheme(colorScheme = colorScheme, content = content)
}
