// Stand-in for Play services' Wearable data items: a data event is made from a path and a data map,
// an asset carries the bytes that the phone sent.
package com.google.android.gms.wearable

import android.net.Uri
import com.google.android.gms.common.data.DataBuffer
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.ByteArrayInputStream
import java.io.InputStream

class Asset private constructor(val data: ByteArray) {
    companion object {
        @JvmStatic
        fun createFromBytes(data: ByteArray) = Asset(data)
    }
}

class DataClient {
    fun getFdForAsset(asset: Asset): Task<GetFdForAssetResponse> = Tasks.forResult(GetFdForAssetResponse(asset))

    class GetFdForAssetResponse(private val asset: Asset) {
        fun getInputStream(): InputStream = ByteArrayInputStream(asset.data)
    }
}

class DataMap {
    @JvmField
    val zza = HashMap<String, Any?>()

    fun getString(key: String): String? = zza[key] as? String

    fun getString(key: String, defaultValue: String): String = getString(key) ?: defaultValue

    fun getInt(key: String): Int = zza[key] as? Int ?: 0
}

class DataItem(path: String, val dataMap: DataMap) {
    val uri: Uri = Uri.Builder().scheme("wear").authority("phone").path(path).build()
}

class DataEvent(val type: Int, val dataItem: DataItem)

class DataEventBuffer(private val events: List<DataEvent>) : DataBuffer<DataEvent> {
    override val count get() = events.size

    override fun get(position: Int) = events[position]
}

class DataMapItem private constructor(@JvmField val zzb: DataMap) {
    companion object {
        @JvmStatic
        fun fromDataItem(dataItem: DataItem) = DataMapItem(dataItem.dataMap)
    }
}
