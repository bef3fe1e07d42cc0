/*
 * Filters registered quote files by a title query, and normalizes both the query and each title
 * with SelectionMatcher before comparing them.
 */
package com.elvaria.companion.quotes

import com.elvaria.companion.position.SelectionMatcher

/**
 * 按书名在已登记的引用文件中查找。
 */
object QuoteSearch {

    /**
     * 返回显示书名（经规范化后）包含 [query] 的 [refs]；查询规范化后为空时返回空列表。
     */
    fun booksMatching(refs: List<QuoteFileRef>, query: String): List<QuoteFileRef> {
        val needs = SelectionMatcher.normalizeForMatch(query)
        // A query that normalizes to empty would be contained in every title, so it returns
        // nothing instead.
        if (needs.isEmpty()) return emptyList()
        return refs.filter { ref ->
            SelectionMatcher.normalizeForMatch(displayTitle(ref)).contains(needs)
        }
    }

    /** 优先用书名；书名为空时用从文件名得出的标题，再不行就用文件名本身。 */
    fun displayTitle(ref: QuoteFileRef): String =
        ref.bookTitle.trim().ifEmpty { QuoteFormat.titleOf(null, ref.fileName).ifBlank { ref.fileName } }
}
