/*
 * Application subclass whose only startup work is a debug log entry after the framework's own
 * onCreate.
 */
package com.evtatro.onsiteapp

import android.app.Application
import android.util.Log

/**
 * アプリケーションクラス
 */
class OnsiteApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        
        Log.d("OnsiteApplication", "Application created")
    }
}
