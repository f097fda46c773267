/*
 * Holds the record settings in memory, starting at 10 record, 2 pre, no total time and a rate of
 * 30.
 */
package com.prisavio.deepmedimeasure.repository.record

class RepositoryRecordImpl: RepositoryRecord {

    override var recordTime :Int = 10
    override var preTime :Int = 2
    override var totalTime: Int? = null
    override var freqRate :Int  = 30


}
