/*
 * Contract to start and stop tun2socks; getTunStats returns null unless an implementer overrides
 * it.
 */
package com.belvetec.ang.contracts

interface Tun2SocksControl {
    fun startTun2Socks()
    fun stopTun2Socks()
    fun getTunStats(): LongArray? = null
}
