package com.elvaria.companion.dav

// WebDAV 接口
interface DavApi {
    /** 列出某远端目录下条目 */
    suspend fun list(relDir: String): List<DavEntry>

    /** 下载远端文件全部字节 */
    suspend fun get(relPath: String): ByteArray

    /** 上传字节到远端文件 */
    suspend fun put(relPath: String, bytes: ByteArray)
}
