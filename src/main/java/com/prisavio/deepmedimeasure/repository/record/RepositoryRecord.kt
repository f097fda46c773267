/*
 * Declares mutable timing settings for a recording: record and pre times, an optional total time
 * and a frequency rate.
 */
package com.prisavio.deepmedimeasure.repository.record

interface RepositoryRecord {

    var recordTime: Int
    var preTime: Int
    var totalTime: Int?
    var freqRate: Int

}
