/*
 * Writes recorded PPG, accelerometer and gyroscope samples as tab-separated text files into the
 * shared cache directory filePath, then copies them into a folder on external storage. Each save
 * method deletes its target file, reopens it in append mode and writes one line per sample. The
 * public save methods then post Event(true) to the caller's LiveData. saveDataExternal expects the
 * cache files to exist already, and names its destination folder after the profile's id and state
 * or after the current time.
 */
package com.prisavio.deepmedimeasure.utils

import android.annotation.SuppressLint
import android.os.Environment
import androidx.lifecycle.MutableLiveData
import com.prisavio.deepmedialgorithms.structure.DataACC
import com.prisavio.deepmedialgorithms.structure.DataGYRO
import com.prisavio.deepmedialgorithms.structure.DataPPG
import com.prisavio.deepmedialgorithms.utils.Event
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FileWriter
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

class SaveUtil {

    /**
     * Each line holds time, sig[0], sig[1] and sig[2] joined by tabs, so sig needs at least three
     * entries. postValue lets this run off the main thread, and if writing throws, no event is
     * posted.
     */
    fun saveGuidePPGFile(ppgList : ArrayList<DataPPG>, _complete: MutableLiveData<Event<Boolean>>) {
        fileDelete(filePath, guideName)
        val bw = BufferedWriter(FileWriter(File(filePath, guideName), true)) //BufferedWriter for performance, true to set append to file flag
        for(dataPPG in ppgList) {
            bw.append( "${dataPPG.time}" + '\t' + "${dataPPG.sig[0]}" + '\t' + "${dataPPG.sig[1]}" + '\t' + "${dataPPG.sig[2]}") // write
            bw.append('\n')
        }
        bw.close()
        _complete.postValue(Event(true))
    }

    /**
     * Writes the three files in order and posts completion only after all of them succeed; an
     * exception in one skips the files after it and the event.
     */
    fun saveDataSet(ppgList : ArrayList<DataPPG>, accList : ArrayList<DataACC>,  gyroList : ArrayList<DataGYRO>, _complete: MutableLiveData<Event<Boolean>>) {
        savePPGFile(ppgList)
        saveAccFile(accList)
        saveGyroFile(gyroList)
        _complete.postValue(Event(true))
    }

    /**
     * The destination is external root/folderName/subfolder. The subfolder is id_expState, with
     * profile.txt written into it, when userProfile is true, and a yyyyMMdd_HHmmss timestamp
     * otherwise. Each of the four cache files is copied independently.
     */
    fun saveDataExternal(folderName : String, userProfile : Boolean) {
        val cacheFolder = filePath
        val externalFolder = Environment.getExternalStorageDirectory()
        val externalFolderName = createVideoFolder(externalFolder, folderName)
        val externalSubFoldcerName : File
        if(userProfile) {
            externalSubFoldcerName = createIDFilder(externalFolderName)
            saveProfileFile(externalSubFoldcerName, profileName)
        } else {
            externalSubFoldcerName = createSubFolder(externalFolderName)
        }
        copyData(cacheFolder, externalSubFoldcerName, guideName)
        copyData(cacheFolder, externalSubFoldcerName, ppgName)
        copyData(cacheFolder, externalSubFoldcerName, accName)
        copyData(cacheFolder, externalSubFoldcerName, gyroName)
    }

    private fun savePPGFile(listPPG : ArrayList<DataPPG>) {
        fileDelete(filePath, ppgName)
        val bw = BufferedWriter(FileWriter(File(filePath, ppgName), true)) //BufferedWriter for performance, true to set append to file flag
        for(dataPPG in listPPG) {
            bw.append( "${dataPPG.time}" + '\t' + "${dataPPG.sig[0]}" + '\t' + "${dataPPG.sig[1]}" + '\t' + "${dataPPG.sig[2]}") // write
            bw.append('\n')
        }
        bw.close()

    }

    private fun saveAccFile(listACC : ArrayList<DataACC>) {
        fileDelete(filePath, accName)
        val bw = BufferedWriter(FileWriter(File(filePath, accName), true)) //BufferedWriter for performance, true to set append to file flag
        for(dataACC in listACC) {
            bw.append( "${dataACC.time}" + '\t' + "${dataACC.x}" + '\t' + "${dataACC.y}" + '\t' + "${dataACC.z}") // write
            bw.append('\n')
        }
        bw.close()
    }

    private fun saveGyroFile(listGYRO : ArrayList<DataGYRO>) {
        fileDelete(filePath, gyroName)
        val bw = BufferedWriter(FileWriter(File(filePath, gyroName), true)) //BufferedWriter for performance, true to set append to file flag
        for(dataGYRO in listGYRO) {
            bw.append( "${dataGYRO.time}" + '\t' + "${dataGYRO.x}" + '\t' + "${dataGYRO.y}" + '\t' + "${dataGYRO.z}") // write
            bw.append('\n')
        }
        bw.close()
    }

    /**
     * Writes key = value lines ending in CRLF; a null profile field is written as the text null.
     */
    private fun saveProfileFile(f : File, fileName : String) {
        fileDelete(f, fileName)
        val bw = BufferedWriter(FileWriter(File(f, fileName), true))
        bw.append("id = ${UserProfileUtil.id}" + "\r\n")
        bw.append("state = ${UserProfileUtil.expState}" + "\r\n")
        bw.append("gender = ${UserProfileUtil.gender}" + "\r\n")
        bw.append("age = ${UserProfileUtil.age}" + "\r\n")
        bw.append("height = ${UserProfileUtil.height}" + "\r\n")
        bw.append("weight = ${UserProfileUtil.weight}" + "\r\n")
        bw.append("sys = ${UserProfileUtil.sys}" + "\r\n")
        bw.append("dia = ${UserProfileUtil.dia}" + "\r\n")
        bw.close()
    }

    @SuppressLint("SimpleDateFormat")
    private fun createSubFolder(mFolder : File) : File{
        // The name resolves only to the second, so two exports within the same second share one
        // folder and overwrite its files.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val mVideoSubFolder = File(mFolder, timeStamp)
        if(!mVideoSubFolder.exists()) {
            mVideoSubFolder.mkdirs()
        }
        return mVideoSubFolder
    }

    private fun createIDFilder(mFolder: File) : File{
        // With id 7 and expState 2 the folder is 7_2; unset fields put null into the name.
        val folerName = "${UserProfileUtil.id}_${UserProfileUtil.expState}"
        val mVideoSubFolder = File(mFolder, folerName)
        if(!mVideoSubFolder.exists()) {
            mVideoSubFolder.mkdirs()
        }
        return mVideoSubFolder
    }

    private fun createVideoFolder(mFile : File, folderName: String) : File {
        val mVideoFolder = File(mFile, folderName)
        if(!mVideoFolder.exists()){
            mVideoFolder.mkdirs()
        }
        return mVideoFolder
    }

    /**
     * The output stream is opened before the input, so a missing cache file leaves an empty file
     * at the destination; its FileNotFoundException is an IOException and is only printed.
     */
    private fun copyData(cacheFolder: File, mVideoSubFolder : File, dataName: String) {
        try {
            // use closes both streams when the copy fails, too.
            FileOutputStream(File(mVideoSubFolder,dataName)).use { newFile ->
            FileInputStream(File(cacheFolder, dataName)).use { oldFile ->

            val buf = ByteArray(1024)
            var len: Int
            // read returns -1 at end of file, which ends the loop; each pass copies at most 1024
            // bytes.
            while (oldFile.read(buf).also { len = it } > 0) {
                newFile.write(buf, 0, len)
            }

            newFile.flush()
            newFile.close()
            oldFile.close()
            } }

        } catch (e: IOException) {
            e.printStackTrace()
        }

    }

    /**
     * Removing the old file first makes the append-mode writers start from an empty file; the
     * result of delete is not checked.
     */
    private fun fileDelete(mFile : File, fileName : String) {
        val path = File(mFile, fileName)
        if(path.exists()) {
            path.delete()
        }
    }

    companion object {
        /**
         * Shared cache directory for all instances; it must be assigned before any save or copy,
         * or the lateinit access throws.
         */
        lateinit var filePath: File
        const val profileName = "profile.txt"
        const val guideName = "ppgSignalGuide.txt"
        const val ppgName = "ppgSignal.txt"
        const val accName = "accSignal.txt"
        const val gyroName = "gyroSignal.txt"
    }
}
