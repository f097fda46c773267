/*
 * Static helpers that read and write typed values in one SharedPreferences file named by
 * DEF_PREF_NAME. Each setter opens that file, changes one key and saves it with apply. This means
 * the write reaches disk asynchronously, while reads in the same process see it at once. Getters
 * return the caller's default when the key is absent. The Editor overload of setStrValue instead
 * works on whatever editor the caller passes in.
 */
package com.prisavio.deepmedimeasure.utils

import android.content.Context
import android.content.SharedPreferences

class PrefUtil {

    companion object {

        const val DEF_PREF_NAME = "CameraPref"

        /**
         * Clears every key in the default file, including keys written by code outside this class.
         */
        fun clearAll(context: Context) {
            val sp = getPref(context, DEF_PREF_NAME)
            val editor = sp.edit()
            editor.clear()
            editor.apply()
        }

        private fun getPref(context: Context, name: String): SharedPreferences {
            // Every helper except the Editor overload of setStrValue reaches the file through
            // here, so all of them share the same file and mode.
            return context.getSharedPreferences(name, Context.MODE_PRIVATE or Context.MODE_MULTI_PROCESS)
        }

        /**
         * Calls apply on the caller's editor, so any other changes pending in that editor are
         * saved at the same time.
         */
        fun setStrValue(editor: SharedPreferences.Editor, name: String, value: String) {
            editor.remove(name)
            editor.putString(name, value)
            editor.apply()
        }

        fun setStrValue(context: Context, name: String, value: String) {
            val pref = getPref(context, DEF_PREF_NAME)
            val editor = pref.edit()
            editor.putString(name, value)
            editor.apply()
        }

        fun setIntValue(context: Context, name: String, value: Int) {
            val pref = getPref(context, DEF_PREF_NAME)
            val editor = pref.edit()
            editor.putInt(name, value)
            editor.apply()
        }

        fun setBoolValue(context: Context, name: String, value: Boolean) {
            val pref = getPref(context, DEF_PREF_NAME)
            val editor = pref.edit()
            editor.putBoolean(name, value)
            editor.apply()
        }

        fun setFloatValue(context: Context, name: String, value: Float) {
            val pref = getPref(context, DEF_PREF_NAME)
            val editor = pref.edit()
            editor.putFloat(name, value)
            editor.apply()
        }

        fun setLongValue(context: Context, name: String, value: Long) {
            val pref = getPref(context, DEF_PREF_NAME)
            val editor = pref.edit()
            editor.putLong(name, value)
            editor.apply()
        }

        fun getStrValue(context: Context, name: String, defValue: String): String {
            val pref = getPref(context, DEF_PREF_NAME)
            // Because defValue is non-null, a missing key yields defValue rather than null, which
            // the non-null assertion depends on.
            return pref.getString(name, defValue)!!
        }

        /**
         * As with the other getters, reading a key that was stored under a different type throws
         * ClassCastException instead of returning the default.
         */
        fun getIntValue(context: Context, name: String, defValue: Int): Int {
            val pref = getPref(context, DEF_PREF_NAME)
            return pref.getInt(name, defValue)
        }
        fun getBoolValue(context: Context, name: String, defValue: Boolean): Boolean {
            val pref = getPref(context, DEF_PREF_NAME)
            return pref.getBoolean(name, defValue)
        }
        fun getFloatValue(context: Context, name: String, defValue: Float): Float {
            val pref = getPref(context, DEF_PREF_NAME)
            return pref.getFloat(name, defValue)
        }
        fun getLongValue(context: Context, name: String, defValue: Long): Long {
            val pref = getPref(context, DEF_PREF_NAME)
            return pref.getLong(name, defValue)
        }
        /**
         * Removes only the named key from the default file; a key that is absent leaves the file
         * unchanged.
         */
        fun removeValue(context: Context, name: String) {
            val pref = getPref(context, DEF_PREF_NAME)
            val editor = pref.edit()
            editor.remove(name)
            editor.apply()
        }

    }
}
