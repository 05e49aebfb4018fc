package welletia.redpandaonmywatch.giantpandabearwatchface

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast

fun log(context: Context, tag: String, message: String) {
    Log.d(tag, context.javaClass.simpleName + ": " + message)
}

// Posted to the main thread, so that a worker thread may call it too.
fun toast(context: Context, message: String) {
    Handler(Looper.getMainLooper()).post { Toast.makeText(context, message, Toast.LENGTH_SHORT).show() }
}
