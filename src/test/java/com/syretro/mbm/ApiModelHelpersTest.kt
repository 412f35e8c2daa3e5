/*
 * Starts the activity and calls five ApiModelHelpers wrappers once each, checking only what they
 * return. The work item keeps the same Intent, the shortcut keeps its id, the media session has a
 * token, and a dialog yields a back dispatcher. The cutout mode set on fresh LayoutParams reads
 * back unchanged.
 */
package com.syretro.mbm

import android.content.Intent
import android.view.WindowManager
import androidx.activity.ComponentDialog
import androidx.core.graphics.ApiModelHelpers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiModelHelpersTest {
    @Test
    fun reichenDieNeuerenApisDurch() {
        // The started activity is the Context for the shortcut and the session.
        val app = starte()
        val absicht = Intent("mbm.arbeit")
        assertSame(absicht, ApiModelHelpers.newJobWorkItem(absicht).intent)
        assertEquals("mbm", ApiModelHelpers.newShortcutInfoBuilder(app, "mbm").build().id)
        assertNotNull(ApiModelHelpers.newMediaSession(app, "MBM", null).sessionToken)
        assertNotNull(ApiModelHelpers.getOnBackInvokedDispatcher(ComponentDialog(app)))
        val lage = WindowManager.LayoutParams()
        ApiModelHelpers.setLayoutInDisplayCutoutMode(lage, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES)
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, lage.layoutInDisplayCutoutMode)
    }
}
