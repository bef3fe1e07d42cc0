/*
 * Describes one remote item, as returned in DavApi.list.
 */
package com.elvaria.companion.dav

data class DavEntry(
    val path: String,
    val name: String,
    val isDir: Boolean,
    val lastModifiedMs: Long,
    val size: Long,
)
