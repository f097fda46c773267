/*
 * Buffers per-frame camera colour and check samples in memory and writes them as a tab-separated
 * text log on external storage. Construction creates folderName under the storage root and, inside
 * it, a subfolder named after the current date and time, so each instance writes into its own
 * timestamped folder. setData appends one value to each of fourteen parallel lists. saveLogData
 * rewrites the file with a header and one row per buffered sample, and removeAll starts a new
 * empty buffer.
 */
package com.prisavio.deepmedimeasure.utils

import android.annotation.SuppressLint
import android.os.Environment
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date

class LogCheckUtil(private val folderName: String, private val fileName: String) {

    val filePath = Environment.getExternalStorageDirectory()
    /**
     * The folders are made when the object is built, so the subfolder name is fixed at
     * construction and not at save time.
     */
    val mFile = createSubFolder(createFolder(filePath, folderName))

    /**
     * Index i across all fourteen lists is one sample, so they must keep equal length; only
     * setData and removeAll change them.
     */
    private var cameraType = arrayListOf<String>()
    private var timeStamp = arrayListOf<Long>()
    private var colorR = arrayListOf<Float>()
    private var colorG = arrayListOf<Float>()
    private var colorB = arrayListOf<Float>()
    private var isRecordCheck = arrayListOf<Boolean>()
    private var fingerCheck = arrayListOf<Boolean>()
    private var postureCheck = arrayListOf<Boolean>()
    private var proxiCheck = arrayListOf<Boolean>()
    private var ppgQualStateCheck = arrayListOf<Boolean>()
    private var ppgQualIndCheck = arrayListOf<Double>()
    private var scgQualStateCheck = arrayListOf<Boolean>()
    private var scgQualIndCheck = arrayListOf<Double>()
    private var camParamFixCheck = arrayListOf<Boolean>()


    /**
     * Adds exactly one element to every list, which keeps the index alignment that saveLogData
     * relies on when it reads row i from each list.
     */
    fun setData(
        camType: String,
        timeVal: Long,
        chennelR: Float,
        chennelG: Float,
        chennelB: Float,
        isRecord: Boolean,
        fingerDectect: Boolean,
        postureDetect: Boolean,
        proxiDetect: Boolean,
        ppgQualState: Boolean,
        ppgQualInd: Double,
        scgQualState: Boolean,
        scgQualInd: Double,
        iscamParamFix: Boolean

    ) {
        cameraType.add(camType)
        timeStamp.add(timeVal)
        colorR.add(chennelR)
        colorG.add(chennelG)
        colorB.add(chennelB)
        isRecordCheck.add(isRecord)
        fingerCheck.add(fingerDectect)
        postureCheck.add(postureDetect)
        proxiCheck.add(proxiDetect)
        ppgQualStateCheck.add(ppgQualState)
        ppgQualIndCheck.add(ppgQualInd)
        scgQualStateCheck.add(scgQualState)
        scgQualIndCheck.add(scgQualInd)
        camParamFixCheck.add(iscamParamFix)
    }

    /**
     * Drops the buffered samples but leaves the file on disk; the next save replaces that file
     * with only the samples added afterwards.
     */
    fun removeAll() {
        cameraType = arrayListOf<String>()
        timeStamp = arrayListOf<Long>()
        colorR = arrayListOf<Float>()
        colorG = arrayListOf<Float>()
        colorB = arrayListOf<Float>()
        isRecordCheck = arrayListOf<Boolean>()
        fingerCheck = arrayListOf<Boolean>()
        postureCheck = arrayListOf<Boolean>()
        proxiCheck = arrayListOf<Boolean>()
        ppgQualStateCheck = arrayListOf<Boolean>()
        ppgQualIndCheck = arrayListOf<Double>()
        scgQualStateCheck = arrayListOf<Boolean>()
        scgQualIndCheck = arrayListOf<Double>()
        camParamFixCheck = arrayListOf<Boolean>()
    }


    fun saveLogData() {

        // Deleting first turns the append-mode writer below into a full rewrite, so the file holds
        // only the current buffer and not earlier saves.
        fileDelete(mFile, fileName)

        val bw = BufferedWriter(FileWriter(File(mFile, fileName), true))
        bw.append("cameraType" + "\t" + "timeStamp" + "\t" + "colorR" + "\t" + "colorG" + "\t" + "colorB" + "\t"
                +"isRecordCheck"+"\t"+"fingerCheck"+"\t"+"postureCheck"+"\t"+"proxiCheck"+"\t"+
                "ppgQualStateCheck"+"\t"+"ppgQualIndCheck"+"\t"+"scgQualStateCheck"+"\t"+"scgQualIndCheck"+"\t"+"iscamParamFixCheck"+"\r\n")


        // Timestamps are written relative to the first sample
        for (i in 0 until timeStamp.size) {
            // Stamps 1000, 1033 and 1066 are written as 0, 33 and 66. On an empty buffer the loop
            // never runs, timeStamp[0] is never read, and only the header is written.
            bw.append(cameraType[i] + "\t" + (timeStamp[i] - timeStamp[0]).toString() + "\t" + colorR[i] + "\t" + colorG[i] + "\t" + colorB[i] + "\t"
                      +isRecordCheck[i] +"\t"+fingerCheck[i] +"\t"+postureCheck[i] +"\t"+proxiCheck[i] +"\t"+ppgQualStateCheck[i] +"\t"+
                      ppgQualIndCheck[i]+"\t"+scgQualStateCheck[i]+"\t"+scgQualIndCheck[i]+"\t"+camParamFixCheck[i]+"\r\n")
        }
        // Closing flushes the buffered text to the file.
        bw.close()
    }

    /**
     * Removes the file named path inside file if it exists; a missing file is simply skipped.
     */
    private fun fileDelete(file: File, path: String) {
        val f = File(file, path)
        if (f.exists()) {
            f.delete()
        }
    }

    @SuppressLint("SimpleDateFormat")
    private fun createSubFolder(mFolder: File): File {
        // The name has second precision, so two instances built in the same second share one
        // subfolder.
        val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val mSubFolder = File(mFolder, timestamp)
        if (!mSubFolder.exists()) {
            mSubFolder.mkdirs()
        }
        return mSubFolder
    }

    /**
     * Returns the folder under mFile whether it already existed or was just created.
     */
    private fun createFolder(mFile: File, folderName: String): File {
        val mVideoFolder = File(mFile, folderName)
        if (!mVideoFolder.exists()) {
            mVideoFolder.mkdirs()
        }
        return mVideoFolder
    }
}
