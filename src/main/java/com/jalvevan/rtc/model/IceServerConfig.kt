/*
 * Holds one ICE server's URLs plus optional username and credential for authentication.
 */
package com.jalvevan.rtc.model

data class IceServerConfig(
    val urls: List<String>,
    val username: String? = null,
    val credential: String? = null
)
