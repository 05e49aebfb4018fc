/*
 * Opens CutePandaMainActivity against a phone set up by pairPhone. It checks the install button's
 * label for a phone with and without the app, the toast when there is no phone, and the Play Store
 * intent sent to the phone or the failure toast.
 */
package welletia.redpandaonmywatch.giantpandabearwatchface

import android.content.Intent
import android.widget.TextView
import com.google.android.gms.wearable.PairedPhone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun open(connected: Boolean, hasApp: Boolean): CutePandaMainActivity {
        // The phone is paired before the activity is built, so the activity's first check sees
        // this state.
        pairPhone(connected, hasApp)
        return Robolectric.buildActivity(CutePandaMainActivity::class.java).setup().get()
    }

    @Test
    fun labelTellsWhetherThePhoneHasTheApp() {
        val withApp = open(connected = true, hasApp = true)
        assertTrue(withApp.findViewById<TextView>(R.id.mytext).isSelected)
        assertTrue(waitUntil { withApp.textInstall!!.text == "Open on Phone" })
        val withoutApp = open(connected = true, hasApp = false)
        // A connected phone without the app changes the label to the install text.
        assertTrue(waitUntil { withoutApp.textInstall!!.text == "Install on Phone" })
    }

    @Test
    fun tapWithoutPhoneSaysNotConnected() {
        open(connected = false, hasApp = false).installBtn!!.performClick()
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == "Watch not connected" })
    }

    @Test
    fun tapOpensPlayStoreOnThePhoneOrSaysTheRequestFailed() {
        val activity = open(connected = true, hasApp = false)
        // Clicks only after the activity has seen the connected watch.
        assertTrue(waitUntil { activity.isWatchConnect })
        activity.installBtn!!.performClick()
        val intent = PairedPhone.remoteIntents.single()
        // The remote intent asks the phone to view this app's Play Store page.
        assertEquals(listOf(Intent.ACTION_VIEW, "market://details?id=" + activity.packageName), listOf(intent.action, intent.dataString))
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE))
        // With the node removed the same request fails, and the activity reports that with a
        // toast.
        PairedPhone.nodes.clear()
        activity.installBtn!!.performClick()
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast().orEmpty().startsWith("Play Store Request Failed") })
    }
}
