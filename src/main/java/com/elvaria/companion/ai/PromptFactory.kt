/*
 * Builds the chat-message lists sent to a language model to explain a passage the reader selected
 * in a book and to answer later questions about it. initial assembles a system prompt and one user
 * message from a StudyContext, ending with the selection. followUp keeps the earlier conversation
 * and appends a new user message with extra blocks and the question. The strict flag switches
 * between a wide mode (annotation, earlier series books, general world knowledge) and a mode
 * limited to the read part. Block builders return null on empty input, so no empty heading is
 * sent.
 */
package com.elvaria.companion.ai

object PromptFactory {
    /**
     * Budget for the story summary, counted as the sum of the part lengths only; numbering, gap
     * markers and the heading are not counted.
     */
    const val STORY_CHARS = 12_000
    /**
     * How many opening story parts firstAndLatest tries to keep before it fills the rest of the
     * budget from the end.
     */
    private const val KEEP_FIRST = 2
    private const val GAP = "…"

    /**
     * Appended to each follow-up question in wide mode only; it raises the answer limit to ten
     * sentences and again forbids later plot.
     */
    const val FOLLOW_UP_WIDE =
        "Ответь развёрнуто, до 10 предложений. Смело опирайся на общие знания о мире и " +
            "сеттинге серии и реальные факты (с пометкой «(по миру серии)»), если в прочитанном " +
            "мало. Сюжет этой книги дальше текущего места и события следующих книг серии " +
            "по-прежнему под запретом."

    /**
     * Wide-mode prompt: allows earlier series books, the annotation for setup only, and general
     * world knowledge, asks for source labels, and forbids anything past the reader's current
     * place.
     */
    val SYSTEM = """
        Ты — помощник читателя художественной книги. Тебе даны материалы: краткое содержание прочитанной части, заметки о персонажах и понятиях, дословные фрагменты из прочитанного, текущее место чтения, а также аннотация книги и материалы из предыдущих книг серии.
        Разрешённые источники (опирайся только на них):
        1. Прочитанная часть текущей книги: пересказ, заметки, фрагменты и текущее место.
        2. Предыдущие книги серии — читатель их уже прочёл: можно напоминать события и цитировать фрагменты.
        3. Аннотация описывает книгу целиком, а не место, где сейчас читатель: используй её только для общей завязки и мира, никогда не выдавай её как то, что уже произошло, и не пересказывай из неё события, которых ещё не было в прочитанном.
        4. Общие знания о мире и сеттинге серии, а также реальные факты (термины вселенной, история, география, значения слов) — если это не сюжет этой книги дальше текущего места и не события следующих книг серии.
        Никаких спойлеров: запрещены события этой книги после текущего места чтения и события следующих книг серии — судьбы персонажей, разоблачения, сюжетные повороты, которых ещё не было в прочитанном; не строй прогнозов сюжета.
        Помечай источник: факты из предыдущих книг — «(из книги «…»)», общие знания о мире — «(по миру серии)».
        Тон: никогда не отвечай одним „данных нет“: скажи, что известно из разрешённых источников; если подробностей нет — нейтрально: „в прочитанном об этом пока ничего не сказано“. Не намекай, что что-то раскроется или произойдёт дальше.
        Отвечай по-русски, по существу, 3–8 предложений (на уточняющий вопрос — до 10); при необходимости сошлись на эпизод («когда …»).
        Отвечай сразу по сути, без вступлений вроде „На данный момент“, „Из прочитанного известно, что“, „Судя по тексту“.
    """.trim()

    /**
     * Strict-mode prompt: only the supplied materials about the read part, with no outside
     * knowledge of the book or series.
     */
    val SYSTEM_STRICT = """
        Ты — помощник читателя художественной книги. Тебе даны материалы только о прочитанной части: краткое содержание прочитанных частей, заметки о персонажах и понятиях, дословные фрагменты и текущее место чтения.
        Правила:
        1. Опирайся только на эти материалы: сопоставляй эпизоды, делай выводы, напоминай, что происходило раньше.
        2. Не используй знания об этой книге, серии, авторе, экранизациях или вики извне — даже если узнал произведение.
        3. Никаких спойлеров: не упоминай и не намекай на то, чего нет в материалах, не строй прогнозов сюжета.
        4. Никогда не отвечай одним „данных нет“: скажи, что известно из разрешённых источников; если подробностей нет — нейтрально: „в прочитанном об этом пока ничего не сказано“. Не намекай, что что-то раскроется или произойдёт дальше.
        5. Отвечай по-русски, по существу, 3–8 предложений; при необходимости сошлись на эпизод («когда …»).
        6. Отвечай сразу по сути, без вступлений вроде „На данный момент“, „Из прочитанного известно, что“, „Судя по тексту“.
    """.trim()

    /**
     * Blocks are joined with blank lines in a fixed order: context notes, the current place, and
     * finally the selection with the request to explain it.
     */
    fun initial(selection: String, ctx: StudyContext, strict: Boolean = false): List<ChatMessage> {
        val blocks = buildList {
            addAll(notesBlocks(selection, ctx, strict))
            // An empty prefix leaves current-place lines as they are, unlike the dash-prefixed
            // lists.
            listBlock("Текущее место (читатель здесь):", ctx.current, prefix = "")?.let { add(it) }
            add("---\nВыделено: «${selection.trim()}»\nОбъясни, кто или что это.")
        }
        val systemPrompt = if (strict) SYSTEM_STRICT else SYSTEM
        return listOf(ChatMessage("system", systemPrompt), ChatMessage("user", blocks.joinToString("\n\n")))
    }

    fun followUp(
        history: List<ChatMessage>,
        question: String,
        extra: StudyContext,
        strict: Boolean = false,
    ): List<ChatMessage> {
        val questionBlock = buildString {
            append("---\nВопрос: ").append(question.trim())
            if (!strict) {
                append("\n").append(FOLLOW_UP_WIDE)
            }
        }
        val blocks = buildList {
            addAll(followUpBlocks(extra, strict))
            add(questionBlock)
        }
        val systemPrompt = if (strict) SYSTEM_STRICT else SYSTEM
        // Only a leading system message is swapped for the current mode's prompt, so changing
        // strict mid-conversation takes effect. Without one, the history is kept as is and no
        // system prompt is added; an empty history yields just the new user message.
        val system = if (history.isNotEmpty() && history[0].role == "system") {
            listOf(ChatMessage("system", systemPrompt)) + history.drop(1)
        } else history
        return system + ChatMessage("user", blocks.joinToString("\n\n"))
    }

    /**
     * Follow-ups resend no book, annotation, story or current place; those stay in the history.
     * Only the extra facts and passages are added.
     */
    private fun followUpBlocks(extra: StudyContext, strict: Boolean): List<String> = buildList {
        listBlock("Заметки по вопросу:", extra.entityFacts, prefix = "— ")?.let { add(it) }
        listBlock("Фрагменты из прочитанного:", extra.passages, prefix = "— ")?.let { add(it) }
        if (!strict) {
            listBlock("Фрагменты из предыдущих книг серии:", extra.seriesPassages, prefix = "— ")?.let { add(it) }
        }
    }

    /**
     * Order of the blocks: book, annotation, earlier series books, story summary, facts about the
     * selection, passages, then series passages. Strict mode drops the annotation and both series
     * blocks.
     */
    private fun notesBlocks(selection: String, ctx: StudyContext, strict: Boolean): List<String> = buildList {
        bookBlock(ctx.bookTitle, ctx.bookAuthor)?.let { add(it) }
        if (!strict) {
            annotationBlock(ctx.annotation)?.let { add(it) }
        }
        if (!strict) {
            listBlock("Предыдущие книги серии (прочитаны читателем):", ctx.seriesBooks, prefix = "— ")?.let { add(it) }
        }
        storyBlock(ctx.storySoFar)?.let { add(it) }
        entityBlock(selection, ctx.entityFacts)?.let { add(it) }
        listBlock("Фрагменты из прочитанного:", ctx.passages, prefix = "— ")?.let { add(it) }
        if (!strict) {
            listBlock("Фрагменты из предыдущих книг серии:", ctx.seriesPassages, prefix = "— ")?.let { add(it) }
        }
    }

    /**
     * Example: a blank title with author " A " gives "Книга: автор: A." followed by the hint line;
     * both blank gives no block.
     */
    private fun bookBlock(title: String, author: String): String? {
        if (title.isBlank() && author.isBlank()) return null
        val parts = listOf(
            if (title.isBlank()) "" else "«${title.trim()}»",
            if (author.isBlank()) "" else "автор: ${author.trim()}",
        ).filter { it.isNotEmpty() }
        return "Книга: ${parts.joinToString(", ")}.\n" +
            "Если выделено название этой книги или имя её автора — так и скажи и коротко поясни."
    }

    private fun annotationBlock(annotation: String): String? =
        annotation.ifBlank { null }?.let { "Аннотация книги:\n$it" }

    /**
     * Numbers use index + 1, so kept parts keep their original numbers. For [0, 1, null, 3, null]
     * the lines are 1., 2., the marker, 4., and the marker.
     */
    private fun storyBlock(story: List<String>): String? {
        if (story.isEmpty()) return null
        val positions = storyPositions(story, STORY_CHARS)
        val text = positions.joinToString("\n") { index ->
            if (index == null) GAP else "${index + 1}. ${story[index]}"
        }
        return "Краткое содержание прочитанного по частям:\n$text"
    }

    private fun entityBlock(selection: String, facts: List<String>): String? {
        if (facts.isEmpty()) return null
        return "Что известно о «$selection» к этому моменту:\n" + facts.joinToString("\n") { "— $it" }
    }

    private fun listBlock(title: String, items: List<String>, prefix: String): String? {
        if (items.isEmpty()) return null
        return "$title\n" + items.joinToString("\n") { "$prefix$it" }
    }

    // Indices of story parts that fit into maxChars; null marks each run of skipped parts.
    private fun storyPositions(items: List<String>, maxChars: Int): List<Int?> {
        // Example with the 12 000 budget and parts of 5000, 3000, 4000, 2000 and 6000 chars (20
        // 000 in total): parts 0 and 1 are kept (8000), 4 does not fit, 3 fits (10 000), and 2
        // does not fit. The result is [0, 1, null, 3, null].
        if (items.sumOf { it.length } <= maxChars) return items.indices.toList()
        val picked = firstAndLatest(items, maxChars)
        // A marker stands where parts were skipped: before, between or after the kept ones.
        val positions = mutableListOf<Int?>()
        // The first kept part gets a marker only if its index is above 0, and each later one only
        // if it skips past the previous index + 1. For picked [0, 1, 3]: 0 and 1 get none, and 3 >
        // 2 gets one.
        picked.forEachIndexed { i, index ->
            if (index > (if (i == 0) 0 else picked[i - 1] + 1)) positions += null
            positions += index
        }
        // A trailing marker is added when the last part was skipped. If nothing fits at all,
        // picked is empty and the result is a single null.
        if ((picked.lastOrNull() ?: -1) < items.lastIndex) positions += null
        return positions
    }

    // Keeps the first parts, then fills the remaining budget with the latest ones.
    private fun firstAndLatest(items: List<String>, maxChars: Int): List<Int> {
        // An insertion-ordered set, so the backward pass cannot add an opening part twice.
        val chosen = linkedSetOf<Int>()
        var used = 0
        for (index in items.indices.take(KEEP_FIRST)) {
            // Stops at the first opening part that does not fit. A later opening part may still be
            // picked by the backward pass.
            if (used + items[index].length > maxChars) break
            chosen += index
            used += items[index].length
        }
        // Walks from the newest part back and skips parts that do not fit instead of stopping, so
        // older, shorter parts can still use the leftover budget.
        for (index in items.indices.reversed()) {
            if (index in chosen) continue
            if (used + items[index].length <= maxChars) {
                chosen += index
                used += items[index].length
            }
        }
        // Sorting restores story order, which storyPositions needs to place the gap markers.
        return chosen.sorted()
    }
}
