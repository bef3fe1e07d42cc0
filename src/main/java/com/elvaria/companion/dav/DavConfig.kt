/*
 * Holds the settings for a WebDAV connection.
 */
package com.elvaria.companion.dav

// WebDAV 连接配置；toString 脱敏 password
data class DavConfig(
    val baseUrl: String,
    val user: String,
    val password: String,
) {
    companion object {
        const val MASKED = "***"
    }

    /**
     * Replaces the generated data-class toString, which would print password as is; baseUrl and
     * user still appear.
     */
    override fun toString(): String =
        "DavConfig(baseUrl=$baseUrl, user=$user, password=$MASKED)"
}
