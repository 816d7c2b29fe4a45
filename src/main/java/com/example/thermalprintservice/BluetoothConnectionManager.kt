/*
 * Holds one RFCOMM socket to a Bluetooth device: connect() opens it, sendData() writes and flushes
 * bytes, close() releases it and nulls the field; failures return false instead of throwing.
 */
package com.example.thermalprintservice

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket

import java.io.IOException
import java.io.OutputStream
import java.util.UUID

class BluetoothConnectionManager(private val device: BluetoothDevice) {

    private var socket: BluetoothSocket? = null
    private val sppUuid: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    /**
     * On IOException close() runs, leaving socket null, so later sendData() calls return false.
     */
    fun connect(): Boolean {
        return try {
            socket = device.createRfcommSocketToServiceRecord(sppUuid)
            socket?.connect()
            true
        } catch (e: IOException) {
            e.printStackTrace()
            close()
            false
        }
    }

    fun sendData(data: ByteArray): Boolean {
        if (socket == null || !socket!!.isConnected) return false
        return try {
            val outputStream: OutputStream? = socket?.outputStream
            outputStream?.write(data)
            outputStream?.flush()
            true
        } catch (e: IOException) {
            e.printStackTrace()
            false
        }
    }

    fun close() {
        // Stream and socket close in separate try blocks, so a failed stream close still lets the
        // socket close.
        try {
            Thread.sleep(400)
            socket?.outputStream?.close()
        } catch (e: Exception) {
            // Ignore
        }
        try {
            socket?.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        socket = null
    }
}
