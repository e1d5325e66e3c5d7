package com.belnefen.mirror

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.graphics.SurfaceTexture
import android.hardware.display.DisplayManager
import android.media.projection.IMediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Binder
import android.os.Bundle
import android.os.Looper
import android.view.Display
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.car.app.AppManager
import androidx.car.app.OnDoneCallback
import androidx.car.app.ScreenManager
import androidx.car.app.SurfaceContainer
import androidx.car.app.hardware.CarHardwareManager
import androidx.car.app.hardware.common.CarValue
import androidx.car.app.hardware.common.OnCarDataAvailableListener
import androidx.car.app.hardware.info.CarInfo
import androidx.car.app.hardware.info.Speed
import androidx.car.app.navigation.model.NavigationTemplate
import androidx.car.app.testing.ScreenController
import androidx.car.app.testing.SessionController
import androidx.car.app.testing.TestAppManager
import androidx.car.app.testing.TestCarContext
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.belnefen.mirror.mirror.CaptureRequestActivity
import com.belnefen.mirror.mirror.CaptureService
import com.belnefen.mirror.mirror.MirrorCarAppService
import com.belnefen.mirror.mirror.MirrorScreen
import com.belnefen.mirror.ui.MainActivity
import java.lang.reflect.Proxy
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

// Test hosts: the phone (Robolectric), the car (app-testing) with a fake speed sensor, and the
// system's screen-capture consent, whose projection token is a fake IMediaProjection.

val app: Application get() = ApplicationProvider.getApplicationContext()

fun idle(duration: Duration = Duration.ZERO) = shadowOf(Looper.getMainLooper()).idleFor(duration)

fun Activity.views(): List<View> {
    fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
    return all(findViewById<View>(android.R.id.content)!!)
}

fun Activity.texts() = views().filterIsInstance<TextView>().map { it.text.toString() }

fun Activity.click(text: String) {
    views().first { it is Button && it.text == text }.performClick()
    idle()
}

/** On the phone: "My car is parked", then the dialog's [button]. */
fun confirmParked(button: Int = DialogInterface.BUTTON_POSITIVE) {
    Robolectric.buildActivity(MainActivity::class.java).setup().get().click("My car is parked")
    ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
    idle()
}

/** The consent result that the system returns on approval. */
fun consent(): Intent = Intent().putExtras(Bundle().apply {
    putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, object : Binder() {
        override fun queryLocalInterface(descriptor: String) = object : IMediaProjection.Default() {}
    })
})

/** The one CaptureService, bound by bindService and handed each intent that the app starts. */
class ServiceHost {
    val controller = Robolectric.buildService(CaptureService::class.java).create()
    val binder = controller.get().onBind(null) as CaptureService.CaptureBinder

    init {
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, CaptureService::class.java), binder
        )
    }

    fun deliver() {
        while (true) controller.withIntent(shadowOf(app).nextStartedService ?: return).startCommand(0, 1)
    }
}

/** A car whose host starts the app's session; speed readings go through a fake CarInfo. */
class Car(withSpeed: Boolean = true) {
    val context: TestCarContext = TestCarContext.createCarContext(app)
    private var speedListener: OnCarDataAvailableListener<Speed>? = null
    val screen: MirrorScreen
    val surface = Surface(SurfaceTexture(0))

    init {
        if (withSpeed) {
            val info = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(CarInfo::class.java)) { _, m, args ->
                @Suppress("UNCHECKED_CAST")
                if (m.name == "addSpeedListener") speedListener = args[1] as OnCarDataAvailableListener<Speed>
                null
            } as CarInfo
            context.overrideCarService(CarHardwareManager::class.java, object : CarHardwareManager {
                override fun getCarInfo() = info
            })
        }
        SessionController(MirrorCarAppService().onCreateSession(), context, Intent())
            .moveToState(Lifecycle.State.RESUMED)
        screen = context.getCarService(ScreenManager::class.java).top as MirrorScreen
        ScreenController(screen).moveToState(Lifecycle.State.RESUMED)
        idle()
    }

    val appManager get() = context.getCarService(AppManager::class.java) as TestAppManager

    fun showSurface(width: Int = 800, height: Int = 480, dpi: Int = 160) {
        appManager.surfaceCallback!!.onSurfaceAvailable(SurfaceContainer(surface, width, height, dpi))
        idle()
    }

    fun speed(metersPerSecond: Float) {
        speedListener!!.onCarDataAvailable(
            Speed.Builder().setRawSpeedMetersPerSecond(CarValue(metersPerSecond, 0, CarValue.STATUS_SUCCESS)).build()
        )
        idle()
    }

    private fun shownActions() = (screen.onGetTemplate() as NavigationTemplate).actionStrip!!.actions

    /** The action strip's titles, or "APP_ICON" for the app icon. */
    fun actions(): List<String> = shownActions().map { it.title?.toString() ?: androidx.car.app.model.Action.typeToString(it.type) }

    fun press(title: String) {
        shownActions().first { it.title?.toString() == title }.onClickDelegate!!.sendClick(object : OnDoneCallback {})
        idle()
    }
}

/** The virtual display that CaptureService renders into the car surface. */
fun mirrorDisplay(): Display = app.getSystemService(DisplayManager::class.java)!!.displays.single { it.name == "BeeboMirror" }

/** Runs CaptureRequestActivity from [request] and answers the system's consent prompt. */
fun answerConsent(request: Intent, approve: Boolean): Activity {
    val activity = Robolectric.buildActivity(CaptureRequestActivity::class.java, request).setup().get()
    val prompt = shadowOf(activity).nextStartedActivityForResult
    shadowOf(activity).receiveResult(
        prompt.intent, if (approve) Activity.RESULT_OK else Activity.RESULT_CANCELED, if (approve) consent() else null
    )
    return activity
}
