/*
 * Wraps single platform constructors and property accesses in static forwarding methods, so
 * callers reach each class only through these calls. No state is shared and calls may come in any
 * order; arguments pass through unchanged, nulls included.
 */
package androidx.core.graphics

import android.app.job.JobWorkItem
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.media.session.MediaSession
import android.os.Bundle
import android.view.WindowManager
import android.window.OnBackInvokedDispatcher
import androidx.activity.ComponentDialog

// Newer-API calls kept out of line in their own static methods.
object ApiModelHelpers {

    @JvmStatic
    fun newJobWorkItem(intent: Intent?): JobWorkItem =
        JobWorkItem(intent)

    @JvmStatic
    fun newShortcutInfoBuilder(context: Context?, id: String?): ShortcutInfo.Builder =
        ShortcutInfo.Builder(context, id)

    /**
     * Passes the Bundle to the three-argument MediaSession constructor.
     */
    @JvmStatic
    fun newMediaSession(context: Context?, tag: String?, sessionToken: Bundle?): MediaSession =
        MediaSession(context, tag, sessionToken)

    @JvmStatic
    fun getOnBackInvokedDispatcher(dialog: ComponentDialog): OnBackInvokedDispatcher =
        dialog.onBackInvokedDispatcher

    @JvmStatic
    fun empty() {
        // Intentionally does nothing.
    }

    /**
     * Mutates the caller's params in place and stores mode without checking its range.
     */
    @JvmStatic
    fun setLayoutInDisplayCutoutMode(params: WindowManager.LayoutParams, mode: Int) {
        params.layoutInDisplayCutoutMode = mode
    }
}
