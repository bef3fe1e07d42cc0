package com.elvaria.companion.study

/** 一个 chunk 的结果：摘要 + 实体笔记。 */
data class ChunkNotes(val chunkIndex: Int, val summary: String, val entities: List<EntityNote>)
