/*
 * Shows the screen that lets the user install or open the app through the phone. onCreate sets up
 * the button and the helper, and each onResume asks the helper to connect to the watch and, on
 * success, to check the watch state. The shared isWatchConnect flag is changed only by those
 * callbacks. A click reads that flag to choose between opening the Play Store on the phone and
 * showing a toast.
 */
package welletia.redpandaonmywatch.giantpandabearwatchface

import android.app.Activity
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView

class CutePandaMainActivity : Activity() {

    /**
     * Starts false and becomes true only through isWearConnected, so any click before that
     * callback arrives shows the toast.
     */
    var isWatchConnect = false

    var installBtn: LinearLayout? = null
    var textInstall: TextView? = null
    var installationHelper: CutePandaConnectionHelper? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        installBtn = findViewById<LinearLayout>(R.id.lin_open)
        textInstall = findViewById<TextView>(R.id.txt_open)

        val mytext = findViewById<TextView>(R.id.mytext)
        // A TextView must be selected for marquee ellipsizing to scroll its text.
        mytext?.isSelected = true

        // Created here so that onResume, which always runs after onCreate, can use it with !!.
        installationHelper = CutePandaConnectionHelper(this)
        installBtn!!.setOnClickListener {
            if (!isWatchConnect) {
                toast(this, "Watch not connected")
            } else {
                installationHelper!!.openPlayStoreOnPhone()
            }
        }

    }

    override fun onResume() {
        super.onResume()

        // Built again on every resume, so the connection and state check repeat each time the
        // activity comes back to the foreground.
        val callback: CutePandaConnectionHelper.Callback =
            object : CutePandaConnectionHelper.Callback {
                override fun failed() {
                    isWatchConnect = false
                }

                override fun success() {
                    val stateListener: CutePandaConnectionHelper.ButterflyOnWatchState =
                        object : CutePandaConnectionHelper.ButterflyOnWatchState {
                            override fun isWearAppInstalled(isInstalled: Boolean) {
                                if (isInstalled) {
                                    // The label changes with the reported install state, but the
                                    // click action does not read that state.
                                    textInstall!!.text = "Open on Phone"
                                } else {
                                    textInstall!!.text = "Install on Phone"
                                }
                            }

                            override fun isWearConnected() {
                                isWatchConnect = true
                            }
                        }

                    installationHelper!!.startWearStateVerification(stateListener)
                }
            }

        installationHelper!!.connectToWatch(this, callback)

    }

}
