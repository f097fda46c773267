// Stand-in for the missing com.prisavio.deepmedialgorithms library: the sample types that the
// measurement code builds and saves.
package com.prisavio.deepmedialgorithms.structure

/** One camera frame: sig holds its mean R, G and B, time its timestamp. */
class DataPPG(val sig: FloatArray, val time: Long)

class DataACC(val x: Float, val y: Float, val z: Float, val time: Long)

class DataGYRO(val x: Float, val y: Float, val z: Float, val time: Long)

class DataPROXI(private val value: Float, val time: Long) {
    fun getVal(): Float = value
}

class DataPOS

class DataRespi

class DataMatImg
