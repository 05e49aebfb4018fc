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
    /**
     * The task is already complete, with the asset's own bytes, unlike Play services, which
     * fetches the asset through the data layer.
     */
    fun getFdForAsset(asset: Asset): Task<GetFdForAssetResponse> = Tasks.forResult(GetFdForAssetResponse(asset))

    class GetFdForAssetResponse(private val asset: Asset) {
        fun getInputStream(): InputStream = ByteArrayInputStream(asset.data)
    }
}

class DataMap {
    private val entries = HashMap<String, Any>()

    fun putBoolean(key: String, value: Boolean) = entries.set(key, value)

    fun putInt(key: String, value: Int) = entries.set(key, value)

    fun putLong(key: String, value: Long) = entries.set(key, value)

    fun putString(key: String, value: String) = entries.set(key, value)

    fun putAsset(key: String, value: Asset) = entries.set(key, value)

    fun getBoolean(key: String): Boolean = entries[key] as? Boolean ?: false

    fun getInt(key: String): Int = entries[key] as? Int ?: 0

    fun getLong(key: String): Long = entries[key] as? Long ?: 0L

    fun getString(key: String): String? = entries[key] as? String

    fun getString(key: String, defaultValue: String): String = getString(key) ?: defaultValue

    fun getAsset(key: String): Asset? = entries[key] as? Asset
}

class DataItem(path: String, val dataMap: DataMap) {
    /**
     * The host part is always phone here, whereas Play services puts the source node's id there.
     */
    val uri: Uri = Uri.Builder().scheme("wear").authority("phone").path(path).build()
}

class DataEvent(val type: Int, val dataItem: DataItem) {
    companion object {
        const val TYPE_CHANGED = 1
    }
}

class DataEventBuffer(private val events: List<DataEvent>) : DataBuffer<DataEvent> {
    override val count get() = events.size

    override fun get(position: Int) = events[position]
}

class DataMapItem private constructor(val dataMap: DataMap) {
    companion object {
        @JvmStatic
        fun fromDataItem(dataItem: DataItem) = DataMapItem(dataItem.dataMap)
    }
}
