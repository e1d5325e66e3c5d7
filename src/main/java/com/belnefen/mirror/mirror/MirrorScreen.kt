package com.belnefen.mirror.mirror

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Paint
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.Display
import android.view.Surface
import androidx.car.app.AppManager
import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.SurfaceCallback
import androidx.car.app.SurfaceContainer
import androidx.car.app.hardware.CarHardwareManager
import androidx.car.app.hardware.common.CarValue
import androidx.car.app.hardware.common.OnCarDataAvailableListener
import androidx.car.app.hardware.info.CarInfo
import androidx.car.app.hardware.info.Speed
import androidx.car.app.model.Action
import androidx.car.app.model.ActionStrip
import androidx.car.app.model.CarColor
import androidx.car.app.model.Template
import androidx.car.app.navigation.model.NavigationTemplate
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/**
 * The single Mirror screen.
 *
 * Gates mirroring on the vehicle speed signal plus the phone's parked confirmation:
 *   1. Whether CaptureService is handed the car surface.
 *   2. Whether the Start/Stop button is shown.
 *
 * Rules:
 *   - Stopped               → unlock after a PARKED_HOLD_MS countdown.
 *   - Moving                → lock, latching hasEverMoved for the session.
 *   - UNKNOWN speed         → require a valid phone parked confirmation to unlock.
 *
 * Once locked due to movement, it stays locked for the rest of the session.
 * A fresh phone confirmation alone doesn't reopen an already moved session.
 */
class MirrorScreen(carContext: CarContext) :
    Screen(carContext), DefaultLifecycleObserver, SurfaceCallback, ServiceConnection,
    CaptureService.Listener {

    companion object {
        /** At or below this (meters per second) counts as stopped for parking purposes. */
        private const val STOPPED_MPS = 0.5f
        /** Above this (meters per second) counts as moving. Roughly 5 mph. */
        private const val MOVING_MPS = 2.2f

        /** How long the car must stay parked before the gate opens. */
        private const val PARKED_HOLD_MS = 2 * 60 * 1000L

        /** How long the phone's "I'm parked" confirmation stays valid. */
        private const val CONFIRM_VALID_MS = 4 * 60 * 60 * 1000L

        /** Countdown redraw interval. */
        private const val TICK_MS = 250L

        const val PREFS = "mirror_prefs"
        const val KEY_PARKED_CONFIRMED_AT = "parked_confirmed_at"
    }

    private enum class Motion { UNKNOWN, MOVING, STOPPED }

    private val appManager: AppManager = carContext.getCarService(AppManager::class.java)

    // null when the host offers no car hardware data
    private var carInfo: CarInfo? = null

    private var motion: Motion = Motion.UNKNOWN

    private var hasEverMoved: Boolean = false


    private val handler = Handler(Looper.getMainLooper())
    /**
     * The preferences are loaded lazily, on first use in onCreate.
     */
    private val prefs by lazy {
        carContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }
    private var parkedConfirmed: Boolean = false
    private var countdownEndMs: Long = 0L

    private var binder: CaptureService.CaptureBinder? = null

    private val speedListener = OnCarDataAvailableListener<Speed> { data ->
        // Any status other than success counts as unavailable; a missing value reads as 0.
        val raw = data.rawSpeedMetersPerSecond
        // A reading only counts when its status is success. A null value in a successful reading
        // is treated as 0 m/s, which is stopped.
        if (raw.status == CarValue.STATUS_SUCCESS) onSpeed(raw.value ?: 0f)
        else onSpeedUnavailable()
    }

    // Runs every TICK_MS while counting down: redraws the countdown on the surface
    // and opens the gate once it has expired.
    private val tick = object : Runnable {
        override fun run() {
            // Conditions are rechecked on every tick. A change that arrives between ticks still
            // closes the gate, even if reevaluate() was skipped.
            if (!unlockable()) {
                cancelCountdown()
                applyGate()
                invalidate()
                return
            }
            if (countdownEndMs - System.currentTimeMillis() <= 0L) {
                // countdownEndMs is cleared before gateOpen is set. With the gate open,
                // reevaluate() will not start a new countdown.
                countdownEndMs = 0L
                gateOpen = true
                applyGate()
                invalidate()
                return
            }
            carSurface?.let { drawLockedCard(it) }
            handler.postDelayed(this, TICK_MS)
        }
    }

    // carSurface = most recent usable surface.
    // surfaceWidth, surfaceHeight, surfaceDpi = geometry so it's drawn correctly
    // gateOpen = whether the service currently gets the surface / accepts frames
    private var carSurface: Surface? = null

    private var surfaceWidth = 0

    private var surfaceHeight = 0

    private var surfaceDpi = 0

    private var gateOpen = false


    init {
        lifecycle.addObserver(this)
    }

    override fun onCreate(owner: LifecycleOwner) {
        appManager.setSurfaceCallback(this)
        carContext.bindService(
            Intent(carContext, CaptureService::class.java), this, Context.BIND_AUTO_CREATE
        )
        refreshParkedConfirmed() // picks up a still-fresh stored confirmation
        prefs.registerOnSharedPreferenceChangeListener(prefListener)

        // Speed data may not be available on every host. Catch Throwable so motion detection
        // fails closed (speed unknown → gate stays shut) instead of crashing.
        try {
            carInfo = carContext.getCarService(CarHardwareManager::class.java).carInfo
            carInfo?.addSpeedListener(ContextCompat.getMainExecutor(carContext), speedListener)
        } catch (_: Throwable) {
        }
    }

    override fun onDestroy(owner: LifecycleOwner) {
        cancelCountdown()
        // Null-safe + swallow Throwable so a half-released listener can never crash teardown.
        try {
            prefs.unregisterOnSharedPreferenceChangeListener(prefListener)
        } catch (_: Throwable) {
        }
        try {
            carInfo?.removeSpeedListener(speedListener)
        } catch (_: Throwable) {
        }
        // The listener is detached before unbinding, so the service stops calling back into a
        // destroyed screen.
        binder?.registerListener(null)
        try {
            // unbindService throws IllegalArgumentException if the connection is not bound, for
            // example when binding never succeeded.
            carContext.unbindService(this)
        } catch (_: IllegalArgumentException) {
        }
        appManager.setSurfaceCallback(null)
    }

    private fun onSpeed(metersPerSecond: Float) {
        when {
            // There is a dead zone between STOPPED_MPS (0.5) and MOVING_MPS (2.2). Readings in it
            // leave motion unchanged, so noise around walking pace cannot flip the state back and
            // forth.
            metersPerSecond > MOVING_MPS -> {
                // This latch is never cleared anywhere in this class. Once set, unlockable() stays
                // false for the rest of this screen's life.
                hasEverMoved = true
                // The stored timestamp is removed, not just the flag. Otherwise a later UNKNOWN
                // speed could reopen the gate from a confirmation made before the drive.
                if (parkedConfirmed) clearParkedConfirmation() // when moving again old phone confirmation is void
                motion = Motion.MOVING
                reevaluate()
            }

            metersPerSecond <= STOPPED_MPS -> {
                motion = Motion.STOPPED
                reevaluate()
            }

            else -> Unit // transient dead zone, hold
        }
    }

    private fun onSpeedUnavailable() {
        motion = Motion.UNKNOWN
        reevaluate()
    }

    private fun unlockable(): Boolean = !hasEverMoved && when (motion) {
        Motion.STOPPED -> true
        Motion.UNKNOWN -> { refreshParkedConfirmed(); parkedConfirmed }  // fail-closed unless the phone still vouches
        Motion.MOVING -> false
    }

    private fun reevaluate() {
        if (unlockable()) {
            // Repeated STOPPED readings arrive while already counting. They must not push
            // countdownEndMs forward, or the 2-minute hold would never finish.
            if (!gateOpen && countdownEndMs == 0L) {
                // PARKED_HOLD_MS is 120,000 ms, so the gate opens two minutes after the first
                // qualifying reading.
                countdownEndMs = System.currentTimeMillis() + PARKED_HOLD_MS
                handler.removeCallbacks(tick)
                handler.post(tick)               // show "Available in …" immediately
            }
        } else {
            cancelCountdown()
            gateOpen = false
            applyGate()
            invalidate()
        }
    }

    private fun cancelCountdown() {
        countdownEndMs = 0L
        handler.removeCallbacks(tick)
    }

    private val prefListener =
        SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            when (key) {
                KEY_PARKED_CONFIRMED_AT -> {
                    refreshParkedConfirmed(); reevaluate()
                }
            }
        }

    private fun refreshParkedConfirmed() {
        val at = prefs.getLong(KEY_PARKED_CONFIRMED_AT, 0L)
        val age = System.currentTimeMillis() - at
        // Require at > 0 so a never-confirmed phone never reads as fresh.
        parkedConfirmed = at > 0L && age in 0..CONFIRM_VALID_MS
    }

    private fun clearParkedConfirmation() {
        parkedConfirmed = false
        prefs.edit().remove(KEY_PARKED_CONFIRMED_AT).apply()
    }

    private fun applyGate() {
        // This returns early until both the binder and the surface exist. onServiceConnected and
        // onSurfaceAvailable each call it again, so whichever arrives last pushes the state.
        val b = binder ?: return
        val s = carSurface ?: return

        if (gateOpen) {
            b.setSurface(s, surfaceWidth, surfaceHeight, surfaceDpi)
        } else {
            b.setSurface(null, surfaceWidth, surfaceHeight, surfaceDpi)
            drawLockedCard(s) // countdown
        }
    }

    private fun drawLockedCard(surface: Surface) {
        val until = countdownEndMs
        val counting = until > 0L

        val title: String
        val body: String
        if (hasEverMoved) {
            title = "Mirroring paused for safety"
            body =
                "Sorry for the delay — I don't want anyone getting hurt, and I don't want to get sued. For mirroring to work, the car has to have stayed in Park since you turned it on, and never shifted into another gear. To use it again, turn the car off and back on and keep it in Park."
        } else if (counting) {
            // Seconds are rounded up so the display never reads 0:00 while time remains. For
            // example, 1,500 ms left gives 2, shown as "0:02", and 119,001 ms gives 120, shown as
            // "2:00".
            val secs = (((until - System.currentTimeMillis()).coerceAtLeast(0L) + 999) / 1000).toInt()
            title = "Available in %d:%02d".format(secs / 60, secs % 60)
            body = "Sorry for the delay — I don't want anyone getting hurt, and I don't want to get sued. Keep the car in Park and don't shift into any gear."
        } else if (motion == Motion.UNKNOWN && !parkedConfirmed) {
            title = "Available when parked"
            body = "On your phone, tap \"My car is parked\" to watch."
        } else {
            title = "Available when parked"
            body = "Video starts shortly once you're parked."
        }

        try {
            // A null canvas means nothing was locked, so there is nothing to unlock or post.
            val canvas = surface.lockCanvas(null) ?: return
            canvas.drawColor(Color.rgb(18, 20, 24))
            val cx = surfaceWidth / 2f
            val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                textAlign = Paint.Align.CENTER; color = Color.WHITE
                // Text scales with surface height but has a floor. For example, a 480 px height
                // gives 40.8 px for the title and 20.16 px for the body. Below about 306 px, the
                // 26 px title floor applies instead.
                textSize = (surfaceHeight * 0.085f).coerceAtLeast(26f)
            }
            val small = Paint(p).apply {
                textSize = (surfaceHeight * 0.042f).coerceAtLeast(15f); color = Color.rgb(160, 168, 178)
            }
            val lines = wrapText(body, small, surfaceWidth * 0.86f)
            val lineH = small.textSize * 1.3f
            val blockH = p.textSize * 1.4f + lineH * lines.size
            // The text block is centred vertically. y starts at the title's baseline, one title
            // height below the block top.
            var y = (surfaceHeight - blockH) / 2f + p.textSize
            canvas.drawText(title, cx, y, p); y += p.textSize * 0.5f + lineH
            for (ln in lines) {
                canvas.drawText(ln, cx, y, small); y += lineH
            }
            surface.unlockCanvasAndPost(canvas)
        } catch (_: Throwable) {
        }
    }

    private fun wrapText(text: String, paint: Paint, maxWidth: Float): List<String> {
        val words = text.split(' ')
        val out = ArrayList<String>()
        var line = StringBuilder()
        for (w in words) {
            val test = if (line.isEmpty()) w else "$line $w"
            // The line.isEmpty() test puts a word wider than maxWidth on a line by itself, rather
            // than emitting an empty line. Empty text yields an empty list.
            if (paint.measureText(test) <= maxWidth || line.isEmpty()) line = StringBuilder(test)
            else {
                out.add(line.toString()); line = StringBuilder(w)
            }
        }
        if (line.isNotEmpty()) out.add(line.toString())
        return out
    }

    // ServiceConnection ---------------------------------------------------------------------
    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        binder = service as? CaptureService.CaptureBinder
        binder?.registerListener(this)

        // The surface may have arrived before the service; push the current gate state to it.
        applyGate()
        // A surface may already be present. reevaluate() starts the countdown now if conditions
        // already allow it.
        reevaluate()
        invalidate()
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        binder = null
        invalidate()
    }

    // SurfaceCallback (captures + pre-draws; only SHOWS if unlocked) ------------------------
    override fun onSurfaceAvailable(surfaceContainer: SurfaceContainer) {
        carSurface = surfaceContainer.surface
        surfaceWidth = surfaceContainer.width
        surfaceHeight = surfaceContainer.height
        surfaceDpi = surfaceContainer.dpi

        applyGate()       // locked → show the locked card, service gets no surface
        // applyGate() runs first so the locked card is drawn and the service gets no surface
        // before any countdown begins.
        reevaluate() // starts the countdown if already unlockable
    }

    override fun onSurfaceDestroyed(surfaceContainer: SurfaceContainer) {
        carSurface = null
        // The service is told to drop its surface, but only while the binder is connected. The
        // stored width, height and dpi are kept for the next surface.
        binder?.setSurface(null, surfaceWidth, surfaceHeight, surfaceDpi)
    }

    // Capture state ------------------------------------------------------------------------
    override fun onCaptureStateChanged(capturing: Boolean) {
        // Refresh so the Start/Stop title follows the service state.
        applyGate()
        // invalidate() makes the host call onGetTemplate again, so the button title follows
        // isCapturing.
        invalidate()
    }

    // Template ------------------------------------------------------------------------------
    override fun onGetTemplate(): Template {
        // Button visibility is gated on gateOpen; the locked action strip shows only the app icon.
        val actionStrip = if (!gateOpen) {
            // While locked, no action can start capture. The strip carries only the app icon.
            ActionStrip.Builder().addAction(Action.APP_ICON).build()
        } else {
            val capturing = binder?.isCapturing == true
            val title =
                if (capturing) "Stop mirroring" else "Start mirroring"
            val button =
                Action.Builder().setTitle(title).setOnClickListener {
                    // Stop when already capturing, else launch the capture request on the default display.
                    if (binder?.isCapturing == true) {
                        carContext.startService(CaptureService.createCancelIntent(carContext))
                    } else {
                        carContext.startActivity(
                            Intent(carContext, CaptureRequestActivity::class.java)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                            ActivityOptionsCompat.makeBasic().setLaunchDisplayId(Display.DEFAULT_DISPLAY).toBundle()
                        )
                    }
                }.build()
            ActionStrip.Builder().addAction(button).build()
        }
        return NavigationTemplate.Builder().setActionStrip(actionStrip)
                .setBackgroundColor(CarColor.SECONDARY).build()
    }
}
