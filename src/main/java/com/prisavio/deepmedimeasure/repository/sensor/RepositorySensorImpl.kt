/*
 * Keeps sensor state in memory: three private flags start false, are exposed read-only and change
 * only through setSensorActive, while the proximity value starts null and is freely writable.
 */
package com.prisavio.deepmedimeasure.repository.sensor

class RepositorySensorImpl : RepositorySensor {
    private var isAccActive: Boolean = false
    override val accActive: Boolean get() = isAccActive

    private var isGyroActive: Boolean = false
    override val gyroActive: Boolean get() = isGyroActive

    private var isLightActive: Boolean = false
    override val lightActive: Boolean get() = isLightActive

    override var proxiValue: Float? = null

    /**
     * Overwrites all three flags at once, so a caller changing one flag must pass the current
     * values of the other two.
     */
    override fun setSensorActive(accActive: Boolean, gyroActive:Boolean,lightActive:Boolean) {
        this.isAccActive = accActive
        this.isGyroActive = gyroActive
        this.isLightActive = lightActive
    }

}
