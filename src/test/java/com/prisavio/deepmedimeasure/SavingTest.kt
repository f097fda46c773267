/*
 * Checks how recordings, a log and preferences reach files. RecordViewModel writes its sample
 * lists into SaveUtil.filePath. SaveUtil then copies them into external storage under a time-named
 * or profile-named folder. LogCheckUtil writes tab-separated rows, and PrefUtil wraps one
 * SharedPreferences file. Sample files hold one tab-separated sample per line, time first. The
 * first test depends on order: the lists must be written before the export copies them.
 */
package com.prisavio.deepmedimeasure

import android.os.Environment
import android.os.Looper
import com.prisavio.deepmedialgorithms.structure.DataACC
import com.prisavio.deepmedialgorithms.structure.DataGYRO
import com.prisavio.deepmedialgorithms.structure.DataPPG
import com.prisavio.deepmedimeasure.di.recordModule
import com.prisavio.deepmedimeasure.di.recordViewModule
import com.prisavio.deepmedimeasure.utils.LogCheckUtil
import com.prisavio.deepmedimeasure.utils.PrefUtil
import com.prisavio.deepmedimeasure.utils.SaveUtil
import com.prisavio.deepmedimeasure.utils.UserProfileUtil
import com.prisavio.deepmedimeasure.viewmodel.RecordViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SavingTest {

    @get:Rule
    val folder = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun theRecordingIsSavedAndExported() {
        // Pointing filePath at the temporary folder keeps the written files inside the test.
        SaveUtil.filePath = folder.root
        val vm = startKoin { androidContext(app); modules(recordModule, recordViewModule) }.koin.get<RecordViewModel>()
        vm.ppgList += DataPPG(floatArrayOf(200f, 30.5f, 20f), 1000L)
        vm.accList += DataACC(0.5f, 9f, 1f, 1001L)
        vm.gyroList += DataGYRO(0.1f, 0.2f, 0.3f, 1002L)
        // Saving twice still leaves one line per file, so each save replaces its file rather than
        // appending.
        repeat(2) {
            vm.saveData()
            vm.saveGuideData()
        }
        stopKoin()
        // saveComplete is read only after the main looper has run the posted work.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(vm.saveComplete.value!!.peekContent())
        // The guide file holds the PPG rows, matching the PPG sample.
        val files = mapOf(SaveUtil.ppgName to "1000\t200.0\t30.5\t20.0\n", SaveUtil.accName to "1001\t0.5\t9.0\t1.0\n",
            SaveUtil.gyroName to "1002\t0.1\t0.2\t0.3\n", SaveUtil.guideName to "1000\t200.0\t30.5\t20.0\n")
        files.forEach { (name, text) -> assertEquals("written afresh each time", text, File(folder.root, name).readText()) }

        SaveUtil().saveDataExternal("PPG", false)
        // With false, the folder is named after the export time, 8 date digits and 6 time digits,
        // and holds a copy of every file.
        val byTime = File(Environment.getExternalStorageDirectory(), "PPG").listFiles()!!.single()
        assertTrue(byTime.name.matches(Regex("\\d{8}_\\d{6}")))
        files.forEach { (name, text) -> assertEquals(text, File(byTime, name).readText()) }

        UserProfileUtil.id = 12
        UserProfileUtil.expState = 3
        UserProfileUtil.age = 40
        // With true, the folder is named id_expState, 12_3 here. It also gets a profile file
        // listing each field on a CRLF-ended line, with unset fields written as null.
        SaveUtil().saveDataExternal("PPG", true)
        val byId = File(Environment.getExternalStorageDirectory(), "PPG/12_3")
        assertEquals(files.keys + SaveUtil.profileName, byId.list()!!.toSet())
        assertEquals("id = 12\r\nstate = 3\r\ngender = null\r\nage = 40\r\nheight = null\r\nweight = null\r\nsys = null\r\ndia = null\r\n",
            File(byId, SaveUtil.profileName).readText())
    }

    @Test
    fun theLogHasTimesRelativeToItsFirstRow() {
        val log = LogCheckUtil("logs", "log.txt")
        // Rows stamped 5000 and 5033 are written as 0 and 33, relative to the first row.
        log.setData("CAMERA1", 5000L, 1f, 2f, 3f, true, true, false, true, true, 0.5, false, 0.25, false)
        log.setData("CAMERA2", 5033L, 4f, 5f, 6f, false, false, true, false, false, 1.5, true, 2.5, true)
        log.saveLogData()
        val file = File(log.mFile, "log.txt")
        assertEquals(File(Environment.getExternalStorageDirectory(), "logs"), log.mFile.parentFile)
        val lines = file.readText().split("\r\n")
        // The four pieces are the header, two rows and the empty piece after the final CRLF.
        assertEquals(4, lines.size)
        assertTrue(lines[0].startsWith("cameraType\ttimeStamp\tcolorR"))
        assertEquals("CAMERA1\t0\t1.0\t2.0\t3.0\ttrue\ttrue\tfalse\ttrue\ttrue\t0.5\tfalse\t0.25\tfalse", lines[1])
        assertEquals("CAMERA2\t33\t4.0\t5.0\t6.0\tfalse\tfalse\ttrue\tfalse\tfalse\t1.5\ttrue\t2.5\ttrue", lines[2])

        log.removeAll()
        log.saveLogData()
        // removeAll drops the rows, but saving still writes the header.
        assertEquals("only the header", 1, file.readLines().size)
    }

    @Test
    fun preferencesAreKeptRemovedAndCleared() {
        PrefUtil.setStrValue(app, "cam", "1")
        PrefUtil.setIntValue(app, "ev", -2)
        PrefUtil.setBoolValue(app, "torch", true)
        PrefUtil.setFloatValue(app, "gain", 1.5f)
        PrefUtil.setLongValue(app, "time", 1L shl 40)
        // Values land in the preferences file named DEF_PREF_NAME, which is read here directly.
        assertEquals("1", app.getSharedPreferences(PrefUtil.DEF_PREF_NAME, 0).getString("cam", null))
        assertEquals(-2, PrefUtil.getIntValue(app, "ev", 0))
        assertTrue(PrefUtil.getBoolValue(app, "torch", false))
        assertEquals(1.5f, PrefUtil.getFloatValue(app, "gain", 0f))
        assertEquals(1L shl 40, PrefUtil.getLongValue(app, "time", 0L))

        PrefUtil.removeValue(app, "cam")
        assertEquals("0", PrefUtil.getStrValue(app, "cam", "0"))
        // The Editor overload writes to the same file.
        PrefUtil.setStrValue(app.getSharedPreferences(PrefUtil.DEF_PREF_NAME, 0).edit(), "cam", "2")
        assertEquals("2", PrefUtil.getStrValue(app, "cam", "0"))
        // clearAll removes every key, so the getters return their defaults.
        PrefUtil.clearAll(app)
        assertEquals(0, PrefUtil.getIntValue(app, "ev", 0))
        assertEquals("0", PrefUtil.getStrValue(app, "cam", "0"))
    }
}
