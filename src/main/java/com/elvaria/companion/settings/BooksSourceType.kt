/*
 * Two constants, WEBDAV and LOCAL, naming the kinds of books source.
 */
package com.elvaria.companion.settings

enum class BooksSourceType { WEBDAV, LOCAL }
