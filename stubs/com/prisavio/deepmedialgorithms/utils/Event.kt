// Stand-in for the missing com.prisavio.deepmedialgorithms library: the one-shot wrapper that
// every LiveData of the measurement code carries.
package com.prisavio.deepmedialgorithms.utils

class Event<out T>(private val content: T) {

    private var handled = false

    /** The content the first time, then null. */
    fun getContentIfNotHandled(): T? {
        if (handled) return null
        handled = true
        return content
    }

    fun peekContent(): T = content
}
