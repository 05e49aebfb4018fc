// Stand-in for play-services-base's GoogleApiClient implementation (see GoogleApiClient.kt).
package com.google.android.gms.common.api.internal

import android.content.Context
import com.google.android.gms.common.api.GoogleApiClient

class zabe(context: Context) : GoogleApiClient(context)
