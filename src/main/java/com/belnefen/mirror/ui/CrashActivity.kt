/*
 * Shows the text of a crash report on screen and lets the user copy it. resolveTrace picks the
 * text first: a non-blank intent extra wins, then a readable, non-blank crash file from
 * App.crashFile, and otherwise a fixed message. onCreate calls resolveTrace once and builds the
 * views around that one string. The Copy button's listener and the scrolling monospace text view
 * both use it, so what gets copied always matches what is shown.
 */
package com.belnefen.mirror.ui

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.belnefen.mirror.App

/**
 * Shows a crash report, taken from the launching intent or from the saved
 * crash file, with a button that copies it to the clipboard. Uses only a
 * plain [Activity] with programmatic views.
 */
class CrashActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The trace is resolved before any view is built, so the button closure below and the text
        // view capture the same value.
        val trace = resolveTrace()

        // Converts 16 dp to pixels for all spacing. For example, a density of 2.0 gives 32 px, and
        // pad / 2 gives 16 px for the tighter gaps.
        val pad = (16 * resources.displayMetrics.density).toInt()

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.rgb(18, 20, 24))
            setPadding(pad, pad, pad, pad)
        }

        root.addView(TextView(this).apply {
            text = "Beebo Mirror crashed"
            setTextColor(Color.WHITE)
            textSize = 22f
            setTypeface(typeface, Typeface.BOLD)
        })

        root.addView(TextView(this).apply {
            text = "Screenshot this and send it to support."
            setTextColor(Color.rgb(255, 180, 120))
            textSize = 14f
            setPadding(0, pad / 2, 0, pad / 2)
        })

        root.addView(Button(this).apply {
            text = "Copy"
            setOnClickListener {
                // The safe cast yields null if the service is not a ClipboardManager, and then
                // setPrimaryClip is skipped.
                val clipManager = getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                clipManager?.setPrimaryClip(ClipData.newPlainText("Beebo Mirror crash", trace))
                Toast.makeText(this@CrashActivity, "Crash report copied", Toast.LENGTH_SHORT).show()
            }
        })

        root.addView(ScrollView(this).apply {
            // A height of 0 with weight 1 makes the scroll view take all vertical space left below
            // the title, hint and button.
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f
            )
            addView(TextView(this@CrashActivity).apply {
                text = trace
                setTextColor(Color.rgb(230, 232, 235))
                typeface = Typeface.MONOSPACE
                textSize = 12f
                setTextIsSelectable(true)
                movementMethod = ScrollingMovementMethod()
                setPadding(0, pad, 0, pad)
            })
        })

        root.gravity = Gravity.START
        setContentView(root)
    }

    private fun resolveTrace(): String {
        val fromIntent = intent?.getStringExtra(EXTRA_TRACE)
        // An empty or whitespace-only extra counts as absent, so the crash file is tried instead.
        if (!fromIntent.isNullOrBlank()) return fromIntent
        return try {
            // A null file, a missing file and blank contents each fall through to the fixed
            // message. Any exception thrown while reading is caught below and reported with its
            // class name and message.
            App.crashFile(this)?.takeIf { it.exists() }?.readText()?.takeIf { it.isNotBlank() }
                ?: "No crash details available."
        } catch (t: Throwable) {
            "Could not read crash report: ${t.javaClass.simpleName}: ${t.message}"
        }
    }

    companion object {
        /**
         * Key for the trace text. MainActivity.viewLastCrash fills it, and resolveTrace prefers it
         * over rereading the file.
         */
        const val EXTRA_TRACE = "com.belnefen.mirror.extra.TRACE"
    }
}
