package com.elvaria.companion.dav

// WebDAV 操作错误
open class DavException(message: String) : Exception(message)
