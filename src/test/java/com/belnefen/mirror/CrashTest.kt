package com.belnefen.mirror

import android.content.ClipboardManager
import android.content.Intent
import com.belnefen.mirror.ui.CrashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CrashTest {
    private fun show(intent: Intent = Intent(app, CrashActivity::class.java)) =
        Robolectric.buildActivity(CrashActivity::class.java, intent).setup().get()

    @Test
    fun uncaughtExceptionIsRecordedAndHandedOn() {
        val original = Thread.getDefaultUncaughtExceptionHandler()
        var handedOn: Throwable? = null
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn = e }
        try {
            (app as App).onCreate()
            val error = IllegalStateException("boom")
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), error)
            assertSame(error, handedOn)
            val trace = App.crashFile(app)!!.readText()
            assertTrue(trace, trace.startsWith("java.lang.IllegalStateException: boom"))
            assertTrue(trace, "uncaughtExceptionIsRecordedAndHandedOn" in trace)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original)
        }
    }

    @Test
    fun crashScreenShowsTheExtraAndCopiesIt() {
        val crash = show(Intent(app, CrashActivity::class.java).putExtra(CrashActivity.EXTRA_TRACE, "trace from extra"))
        assertTrue("trace from extra" in crash.texts())
        crash.click("Copy")
        val clipboard = app.getSystemService(ClipboardManager::class.java)!!
        assertEquals("trace from extra", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("Crash report copied", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun crashScreenFallsBackToTheFileThenThePlaceholder() {
        assertTrue("No crash details available." in show().texts())
        App.crashFile(app)!!.writeText("trace from file")
        assertTrue("trace from file" in show().texts())
    }
}
