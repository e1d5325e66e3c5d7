package com.belnefen.mirror

import android.app.ActivityOptions
import android.graphics.Point
import android.util.DisplayMetrics
import android.view.Display
import com.belnefen.mirror.mirror.CaptureRequestActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CarTest {
    private val locked = listOf("APP_ICON")
    private val prefs get() = app.getSharedPreferences("mirror_prefs", 0)

    @Test
    fun carScreenStartsLockedShowingOnlyTheAppIcon() {
        val car = Car()
        assertSame(car.screen, car.appManager.surfaceCallback)
        assertTrue(car.screen in shadowOf(app).boundServiceConnections)
        assertEquals(locked, car.actions())
    }

    @Test
    fun stoppedCarOpensTheGateAfterTwoMinutes() {
        val car = Car()
        car.showSurface()
        car.speed(0f)
        idle(Duration.ofSeconds(119))
        assertEquals(locked, car.actions())
        idle(Duration.ofSeconds(2))
        assertEquals(listOf("Start mirroring"), car.actions())
    }

    @Test
    fun movingLocksForTheSessionAndVoidsThePhoneConfirmation() {
        confirmParked()
        val car = Car()
        car.showSurface()
        car.speed(0f)
        idle(Duration.ofMinutes(3))
        car.speed(3f)
        assertEquals(locked, car.actions())
        assertFalse(prefs.contains("parked_confirmed_at"))
        car.speed(0f)
        idle(Duration.ofMinutes(3))
        assertEquals(locked, car.actions())
    }

    @Test
    fun deadZoneReadingKeepsTheCountdownRunning() {
        val car = Car()
        car.showSurface()
        car.speed(0f)
        idle(Duration.ofMinutes(1))
        car.speed(1.5f)
        idle(Duration.ofSeconds(61))
        assertEquals(listOf("Start mirroring"), car.actions())
    }

    /** The car's actions three minutes after its surface shows, with no speed data and a phone confirmation [age] old. */
    private fun actionsWithoutSpeed(age: Duration): List<String> {
        confirmParked()
        idle(age)
        val car = Car(withSpeed = false)
        car.showSurface()
        idle(Duration.ofMinutes(3))
        return car.actions()
    }

    @Test
    fun withoutSpeedAStaleConfirmationKeepsTheGateShut() {
        assertEquals(locked, actionsWithoutSpeed(Duration.ofHours(4).plusMinutes(1)))
    }

    @Test
    fun withoutSpeedAConfirmationThatExpiresDuringTheHoldKeepsTheGateShut() {
        assertEquals(locked, actionsWithoutSpeed(Duration.ofHours(4).minusMinutes(1)))
    }

    @Test
    fun carButtonStartsAndStopsCaptureIntoTheCarSurface() {
        val service = ServiceHost()
        val car = Car()
        car.showSurface(1280, 720, 240)
        car.speed(0f)
        idle(Duration.ofMinutes(2))
        car.press("Start mirroring")
        val request = shadowOf(app).nextStartedActivityForResult
        assertEquals(CaptureRequestActivity::class.java.name, request.intent.component!!.className)
        assertEquals(0, ActivityOptions.fromBundle(request.options).launchDisplayId)
        answerConsent(request.intent, approve = true)
        service.deliver()
        assertEquals(listOf("Stop mirroring"), car.actions())

        // The phone's screen is rendered into a virtual display of the car surface's geometry.
        val display = mirrorDisplay()
        assertEquals(Point(1280, 720), Point().also { display.getRealSize(it) })
        assertEquals(240, DisplayMetrics().also { display.getRealMetrics(it) }.densityDpi)
        assertEquals(Display.STATE_ON, display.state)

        car.press("Stop mirroring")
        service.deliver()
        assertFalse(service.binder.isCapturing)
        assertEquals(listOf("Start mirroring"), car.actions())
    }

    @Test
    fun movingTakesTheCarSurfaceAwayFromTheCapture() {
        val service = ServiceHost()
        val car = Car()
        car.showSurface()
        car.speed(0f)
        idle(Duration.ofMinutes(2))
        car.press("Start mirroring")
        answerConsent(shadowOf(app).nextStartedActivity, approve = true)
        service.deliver()
        val display = mirrorDisplay()
        car.speed(3f)
        assertEquals(Display.STATE_OFF, display.state)
        assertEquals(locked, car.actions())
    }
}
