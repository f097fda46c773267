/*
 * Declares sensor state: a nullable, writable proximity value and three read-only active flags
 * that setSensorActive sets as a group.
 */
package com.prisavio.deepmedimeasure.repository.sensor

interface RepositorySensor {
    var proxiValue: Float?
    val accActive: Boolean
    val gyroActive: Boolean
    val lightActive: Boolean
    fun setSensorActive(accActive: Boolean, gyroActive:Boolean,lightActive:Boolean)
}
