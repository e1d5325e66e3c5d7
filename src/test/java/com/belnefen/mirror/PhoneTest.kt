package com.belnefen.mirror

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import com.belnefen.mirror.mirror.CaptureRequestActivity
import com.belnefen.mirror.mirror.CaptureService
import com.belnefen.mirror.ui.CrashActivity
import com.belnefen.mirror.ui.MainActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PhoneTest {
    private fun open(): Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        .also { shadowOf(app).clearNextStartedActivities() }

    @Test
    fun phoneScreenShowsTheAppNameAndAsksForNotifications() {
        val main = open()
        assertEquals("Beebo Mirror", main.texts()[0])
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(main).lastRequestedPermission.requestedPermissions)
    }

    @Test
    fun startMirroringAsksForConsentAndStopMirroringEndsCapture() {
        val service = ServiceHost()
        val heard = mutableListOf<Boolean>()
        service.binder.registerListener(object : CaptureService.Listener {
            override fun onCaptureStateChanged(capturing: Boolean) { heard += capturing }
        })
        val main = open()
        main.click("Start mirroring")
        val request = shadowOf(app).nextStartedActivity
        assertEquals(CaptureRequestActivity::class.java.name, request.component!!.className)
        assertTrue(answerConsent(request, approve = true).isFinishing)
        service.deliver()
        assertTrue(service.binder.isCapturing)
        assertNotNull(shadowOf(service.controller.get()).lastForegroundNotification)

        main.click("Stop mirroring")
        service.deliver()
        assertFalse(service.binder.isCapturing)
        assertTrue(shadowOf(service.controller.get()).isForegroundStopped)
        assertEquals(listOf(true, false), heard)
        assertEquals("Mirroring stopped", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun refusedConsentStartsNothing() {
        open().click("Start mirroring")
        val activity = answerConsent(shadowOf(app).nextStartedActivity, approve = false)
        assertTrue(activity.isFinishing)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun parkedConfirmationIsStoredOnlyOnIAmParkedAndLetsTheCarCountDown() {
        val prefs = app.getSharedPreferences("mirror_prefs", 0)
        confirmParked(DialogInterface.BUTTON_NEGATIVE)
        assertFalse(prefs.contains("parked_confirmed_at"))
        confirmParked()
        assertTrue(prefs.contains("parked_confirmed_at"))

        val car = Car(withSpeed = false)
        car.showSurface()
        idle(Duration.ofMinutes(2))
        assertEquals(listOf("Start mirroring"), car.actions())
    }

    @Test
    fun viewLastCrashOpensTheRecordedCrashOnly() {
        val main = open()
        main.click("View last crash")
        assertEquals("No crashes recorded.", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedActivity)

        App.crashFile(app)!!.writeText("java.lang.IllegalStateException: boom")
        main.click("View last crash")
        val crash = shadowOf(app).nextStartedActivity
        assertEquals(CrashActivity::class.java.name, crash.component!!.className)
        assertEquals("java.lang.IllegalStateException: boom", crash.getStringExtra(CrashActivity.EXTRA_TRACE))
    }
}
