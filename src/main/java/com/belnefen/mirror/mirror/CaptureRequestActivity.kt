package com.belnefen.mirror.mirror

import android.app.Activity
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import androidx.core.content.ContextCompat

/**
 * Asks the system for screen-capture consent. On approval the result is handed to
 * [CaptureService] as a foreground-service start; either way this activity finishes, so a refusal
 * starts nothing.
 */
class CaptureRequestActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            val manager = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
            startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_CAPTURE)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CAPTURE && resultCode == RESULT_OK && data != null) {
            ContextCompat.startForegroundService(
                this, CaptureService.createStartIntent(this, resultCode, data)
            )
        }
        finish()
    }

    private companion object {
        const val REQUEST_CAPTURE = 1
    }
}
