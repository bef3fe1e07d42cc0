package com.elvaria.companion.dav

// 远端文件/目录不存在
class DavNotFoundException(message: String) : DavException(message)
