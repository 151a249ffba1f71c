/*
 * Checks that OnsiteAppTheme follows the color mode saved through PreferencesManager. The
 * activity's content is replaced with a bare theme that copies its background color into a local
 * variable. The test then saves "dark", followed by "light", waiting after each until that color
 * matches the mode's color resource. Switching modes while the theme is composed shows that it
 * reacts to a change, not only to the value at start.
 */
package com.evtatro.onsiteapp.ui.theme

import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.evtatro.onsiteapp.MainActivity
import com.evtatro.onsiteapp.R
import com.evtatro.onsiteapp.data.preferences.PreferencesManager
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ThemeTest {
    @get:Rule
    val composeRule = createAndroidComposeRule<MainActivity>()

    @Test
    fun savedColorModeSetsTheme() {
        val activity = composeRule.activity
        var background = Color.Unspecified
        composeRule.runOnUiThread {
            activity.setContent { OnsiteAppTheme { background = MaterialTheme.colorScheme.background } }
        }
        for ((mode, color) in listOf("dark" to R.color.background_dark, "light" to R.color.background_light)) {
            runBlocking { PreferencesManager(activity).saveColorMode(mode) }
            // Polls, because the saved mode reaches the composed theme asynchronously.
            composeRule.waitUntil { background.toArgb() == activity.getColor(color) }
        }
    }
}
