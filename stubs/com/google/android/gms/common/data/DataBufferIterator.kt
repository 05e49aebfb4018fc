// Stand-in for play-services-base's DataBuffer and DataBufferIterator.
package com.google.android.gms.common.data

interface DataBuffer<T> {
    val count: Int

    operator fun get(position: Int): T
}

class DataBufferIterator<T>(private val buffer: DataBuffer<T>) : Iterator<T> {
    private var position = 0

    override fun hasNext() = position < buffer.count

    /**
     * No end check here, unlike Play services, which throws NoSuchElementException.
     */
    override fun next(): T = buffer[position++]
}
