package com.belnefen.mirror

import android.app.Application
import android.content.Context
import java.io.File

/**
 * The application: records the stack trace of any uncaught exception in [crashFile], which the
 * phone screen's "View last crash" and [com.belnefen.mirror.ui.CrashActivity] read, and then hands
 * the exception on to the handler that was installed before, so the process ends as it would have.
 */
class App : Application() {

    override fun onCreate() {
        super.onCreate()
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching { crashFile(this)?.writeText(error.stackTraceToString()) }
            previous?.uncaughtException(thread, error)
        }
    }

    companion object {
        /** The one file that keeps the last crash report, in the app's private files. */
        @JvmStatic
        fun crashFile(context: Context): File? = context.filesDir?.let { File(it, "last_crash.txt") }
    }
}
