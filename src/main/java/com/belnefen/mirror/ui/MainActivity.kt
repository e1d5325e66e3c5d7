/*
 * Builds the phone screen as a vertical column of text and buttons wrapped in a ScrollView, then
 * requests notification permission. Start launches CaptureRequestActivity, and Stop sends the
 * intent built by CaptureService.createStopIntent. The parked confirmation writes a timestamp
 * under MirrorScreen.KEY_PARKED_CONFIRMED_AT in the preferences file named by MirrorScreen.PREFS,
 * which is the only state this class writes. Viewing a crash reads the file from App.crashFile and
 * hands its contents to CrashActivity as an extra.
 */
package com.belnefen.mirror.ui

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.belnefen.mirror.App
import com.belnefen.mirror.R
import com.belnefen.mirror.mirror.CaptureRequestActivity
import com.belnefen.mirror.mirror.CaptureService
import com.belnefen.mirror.mirror.MirrorScreen

/**
 * Phone UI: usage instructions, start/stop controls for mirroring, the
 * parked confirmation and access to the last crash report. Also asks for
 * the notification permission on Android 13 and later.
 */
class MainActivity : ComponentActivity() {

    /**
     * This is registered as a property initializer so registration happens before the activity is
     * started, which the Activity Result API requires. The result is ignored, so a denial changes
     * nothing in this screen.
     */
    private val requestNotifications =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { /* no-op */ }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Converts 24 dp to pixels. For example, a density of 3.0 gives 72 px, and pad / 2 gives
        // 36 px under the title.
        val pad = (24 * resources.displayMetrics.density).toInt()

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
            gravity = Gravity.CENTER_HORIZONTAL
        }

        root.addView(TextView(this).apply {
            text = getString(R.string.app_name)
            textSize = 26f
            setPadding(0, 0, 0, pad / 2)
        })

        root.addView(TextView(this).apply {
            text =
                "Open this from your car's Android Auto screen: tap Beebo Mirror, " +
                    "then tap Start mirroring, and approve the capture prompt on the " +
                    "phone. Android Auto shows audio-only media apps differently — this " +
                    "one projects your whole screen, so whatever you play appears on the " +
                    "car display."
            textSize = 16f
        })

        // --- On-phone play/stop controls -------------------------------------
        root.addView(TextView(this).apply {
            text = "Controls"
            textSize = 15f
            setPadding(0, pad, 0, 4)
        })
        root.addView(TextView(this).apply {
            text = "Start and stop mirroring from your phone. While the car is " +
                "moving the car screen shows no buttons at all, so anything you " +
                "need to do is done here."
            textSize = 13f
            setTextColor(Color.rgb(150, 160, 170))
            setPadding(0, 0, 0, 8)
        })
        root.addView(Button(this).apply {
            text = "Start mirroring"
            setOnClickListener { startMirroring() }
        })
        root.addView(Button(this).apply {
            text = "Stop mirroring"
            setOnClickListener { stopMirroring() }
        })

        // --- Driving safety disclaimer ---------------------------------------
        root.addView(TextView(this).apply {
            text = "While driving"
            textSize = 15f
            setPadding(0, pad, 0, 4)
        })
        root.addView(TextView(this).apply {
            text =
                "For safety, the car screen only mirrors video when the car has " +
                    "stayed in Park since you turned it on — and only after a " +
                    "2-minute countdown. If the car moves or leaves Park at all, " +
                    "mirroring stops for the rest of the trip; turn the car off and " +
                    "on (staying in Park) to use it again. There is no way to " +
                    "mirror video while moving. Watching video while driving can be " +
                    "unsafe and is illegal in many places."
            textSize = 13f
            setTextColor(Color.rgb(150, 160, 170))
            setPadding(0, 0, 0, 0)
        })

        // --- Parked-but-nothing-shows fallback ------------------------------
        root.addView(TextView(this).apply {
            text = "Parked but nothing shows?"
            textSize = 15f
            setPadding(0, pad, 0, 4)
        })
        root.addView(TextView(this).apply {
            text =
                "Some car screens don't report their speed, so the app can't " +
                    "confirm you're stopped and keeps the video paused to be safe " +
                    "(for example at a campground). If you are safely parked, tap " +
                    "below to allow mirroring. This only works while the car can't " +
                    "read its speed, and it turns itself off the moment any " +
                    "movement is detected."
            textSize = 13f
            setTextColor(Color.rgb(150, 160, 170))
            setPadding(0, 0, 0, 8)
        })
        root.addView(Button(this).apply {
            text = "My car is parked"
            setOnClickListener { confirmParked() }
        })

        // --- Troubleshooting -------------------------------------------------
        root.addView(TextView(this).apply {
            text = "Troubleshooting"
            textSize = 15f
            setPadding(0, pad, 0, 4)
        })
        root.addView(Button(this).apply {
            text = "View last crash"
            setOnClickListener { viewLastCrash() }
        })

        // The column sits inside a scroll view so the long explanatory text stays reachable on
        // short screens.
        val scroll = ScrollView(this).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            addView(root)
        }
        setContentView(scroll)

        // This runs on every onCreate, so the prompt can reappear until the permission is granted.
        maybeRequestNotifications()
    }

    /**
     * Opens the preferences file named by MirrorScreen.PREFS, so values written here are under the
     * same file and keys that MirrorScreen names.
     */
    private fun prefs() = getSharedPreferences(MirrorScreen.PREFS, MODE_PRIVATE)

    private fun startMirroring() {
        // FLAG_ACTIVITY_NEW_TASK asks for CaptureRequestActivity to be started in a new task
        // rather than on top of this one.
        startActivity(
            Intent(this, CaptureRequestActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    private fun stopMirroring() {
        // The toast appears as soon as the intent is handed to startService and does not wait for
        // the service to act on it.
        startService(CaptureService.createStopIntent(this))
        Toast.makeText(this, "Mirroring stopped", Toast.LENGTH_SHORT).show()
    }

    /**
     * After the user confirms, stores the time the car was confirmed as
     * parked in the preferences.
     */
    private fun confirmParked() {
        // Only the positive button writes anything. Cancel has a null listener, so it just
        // dismisses the dialog and leaves any earlier timestamp in place.
        AlertDialog.Builder(this)
            .setTitle("Confirm you're parked")
            .setMessage(
                "Only do this when the car is safely stopped and parked. It lets " +
                    "the car screen play video when your car can't report its " +
                    "speed. You are responsible for safe and lawful use — never " +
                    "watch video while driving."
            )
            .setPositiveButton("I'm parked") { _, _ ->
                prefs().edit().putLong(MirrorScreen.KEY_PARKED_CONFIRMED_AT, System.currentTimeMillis()).apply()
                // The toast follows apply(), which updates the in-memory preferences at once and
                // writes to disk in the background.
                Toast.makeText(
                    this,
                    "Mirroring allowed while parked. It turns off automatically if the car moves.",
                    Toast.LENGTH_LONG
                ).show()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun viewLastCrash() {
        val file = App.crashFile(this)
        // runCatching turns a read failure into null. A null file, a missing file and an
        // unreadable file therefore all end in the same "No crashes recorded." toast.
        val crash = runCatching {
            file?.takeIf { it.exists() }?.readText()
        }.getOrNull()
        // A file that exists but holds only whitespace is also treated as no crash.
        if (crash.isNullOrBlank()) {
            Toast.makeText(this, "No crashes recorded.", Toast.LENGTH_SHORT).show()
        } else {
            // The contents travel as the EXTRA_TRACE extra, so CrashActivity shows exactly what
            // was read here without reading the file again.
            startActivity(
                Intent(this, CrashActivity::class.java)
                    .putExtra(CrashActivity.EXTRA_TRACE, crash)
            )
        }
    }

    private fun maybeRequestNotifications() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so older
        // versions skip the request. Newer versions skip it too once the permission is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            requestNotifications.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
}
