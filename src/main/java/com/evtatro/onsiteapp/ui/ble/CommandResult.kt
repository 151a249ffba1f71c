/*
 * Holds one command's outcome as a success flag and a message.
 */
package com.evtatro.onsiteapp.ui.ble

data class CommandResult(
    val success: Boolean,
    val message: String
)
