/*
 * Unit checks of pure rules on a two-section in-memory book. They cover mapping a parsed reading
 * position to a paragraph and a percent, and text matching for selections and file-name hints.
 * They also cover the quote file format round trip and settings storage through an in-memory
 * KeyValueStore.
 */
package com.elvaria.companion

import com.elvaria.companion.ai.ProviderProfile
import com.elvaria.companion.book.Book
import com.elvaria.companion.book.BookMeta
import com.elvaria.companion.book.Cutoff
import com.elvaria.companion.book.Section
import com.elvaria.companion.book.TextPoint
import com.elvaria.companion.dav.DavConfig
import com.elvaria.companion.po.PoParser
import com.elvaria.companion.position.SelectionMatcher
import com.elvaria.companion.position.hintScore
import com.elvaria.companion.position.isConfident
import com.elvaria.companion.position.uniqueBest
import com.elvaria.companion.quotes.QuoteBlock
import com.elvaria.companion.quotes.QuoteDocuments
import com.elvaria.companion.quotes.QuoteFormat
import com.elvaria.companion.settings.KeyValueStore
import com.elvaria.companion.settings.Settings
import com.elvaria.companion.settings.SettingsRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * Paragraph lengths are 10, 20, 25 and 50 characters, 105 in all; the worked numbers below
     * rest on them.
     */
    private val book = Book(BookMeta("Повесть", "Автор"), listOf(
        Section("Часть 1", listOf("Часть 1"), listOf("a".repeat(10), "b".repeat(20))),
        Section("Глава 2", listOf("Часть 1", "Глава 2"), listOf("Здесь «Ёлка» — тут стоит.", "c".repeat(50))),
    ))

    @Test
    fun poPositionGivesPointAndPercent() {
        val po = PoParser.parse("1703*1@0#10:42.5%")!!
        // Offsets 24 and 25 sit on either side of the end of the 25-character first paragraph of
        // section 1.
        assertEquals(TextPoint(1, 1), Cutoff.fromPo(book, po.copy(offset = 25)))
        assertEquals(TextPoint(1, 0), Cutoff.fromPo(book, po.copy(offset = 24)))
        // An out-of-range chapter and offset are expected to clamp to the last paragraph.
        assertEquals(TextPoint(1, 1), Cutoff.fromPo(book, po.copy(chapter = 9, offset = 999)))
        assertEquals(42.5, po.percent, 0.0)
        // Without the trailing %, the string is expected not to parse.
        assertNull(PoParser.parse("1703*1@0#10:42.5"))
        // 52.4 matches 55 of 105 characters, the text through the end of paragraph (1, 0), rounded
        // to one decimal place.
        assertEquals(52.4, Cutoff.percentAt(book, TextPoint(1, 0)), 0.0)
        // refine moves forward from (0, 0) to the paragraph holding the snippet, despite the
        // differences in case and Ё.
        assertEquals(TextPoint(1, 0), Cutoff.refine(book, TextPoint(0, 0), "ЁЛКА» — тут"))
        // readText returns every paragraph up to and including the given point.
        assertEquals(listOf("a".repeat(10), "b".repeat(20), "Здесь «Ёлка» — тут стоит."), Cutoff.readText(book, TextPoint(1, 0)))
    }

    @Test
    fun selectionAndHintMatching() {
        // Guillemets are dropped, Ё folds to е, letters go lowercase and the em dash becomes a
        // hyphen.
        assertEquals("елка - тут", SelectionMatcher.normalizeForMatch("«Ёлка» — тут"))
        assertTrue(SelectionMatcher.isShort("Ёлка"))
        assertFalse(SelectionMatcher.isShort("Здесь ёлка тут стоит всегда"))
        assertEquals(listOf(TextPoint(1, 0)), SelectionMatcher.findAll(book, "ёлка — тут стоит"))
        // A selection made only of punctuation finds no match.
        assertTrue(SelectionMatcher.findAll(book, "«»").isEmpty())
        assertEquals(2, hintScore("Tolstoy - Voina i mir.fb2", "Толстого «Война и мир»"))
        assertFalse(isConfident(0, "Толстой"))
        // A tie for the top score gives null; otherwise the winning item is returned paired with
        // its score.
        assertNull(uniqueBest(listOf(2, 2, 1)) { it })
        assertEquals(3 to 3, uniqueBest(listOf(1, 3)) { it })
    }

    @Test
    fun quoteFilesRoundTrip() {
        // Blank lines inside a quote collapse to one newline, and the note's line break becomes a
        // space.
        val text = QuoteFormat.append(null, "Повесть", QuoteFormat.block("Глава 2", "Здесь\n\nёлка", "мысль\nвторая"))
        assertEquals("Цитаты из «Повесть»\n\nГлава 2\n«Здесь\nёлка»\nЗаметка: мысль вторая\n", text)
        // A leading BOM is ignored when parsing, and free text after the entries survives a
        // render.
        val doc = QuoteDocuments.parse("\uFEFF" + text + "\nсвой текст\n")
        assertEquals(text + "\nсвой текст\n", QuoteDocuments.render(doc))
        val entry = doc.entries.single()
        assertEquals(QuoteBlock.Entry("Глава 2", "Здесь\nёлка", "мысль вторая"), entry)
        assertTrue(QuoteFormat.isDuplicate(text, "«здесь ёлка»"))
        // A blank note is stored as no note at all.
        assertEquals(null, QuoteDocuments.withNote(doc, entry, " ").entries.single().note)
        val removal = QuoteDocuments.withoutAll(doc, listOf(entry to 0))!!
        assertTrue(removal.doc.entries.isEmpty())
        assertEquals(doc, QuoteDocuments.restoredAll(removal.doc, removal.removed))
        // Removal is keyed by entry and index together; a wrong index gives null instead of
        // removing anything.
        assertNull(QuoteDocuments.withoutAll(doc, listOf(entry to 1)))
        assertEquals(QuoteFormat.shareText(entry, "Повесть"), QuoteFormat.shareTextMany(listOf(entry), "Повесть"))
        assertEquals("Цитаты из «Повесть».txt", QuoteFormat.fileName("Повесть"))
        assertTrue(QuoteFormat.isQuoteFile("Цитаты из «Повесть».txt") && !QuoteFormat.isQuoteFile("Повесть.fb2"))
        // Russian plural forms: 21 takes the singular, 22 the few form and 11 the many form.
        assertEquals(listOf("22 цитаты", "11 цитат", "21 цитата"), listOf(22, 11, 21).map(QuoteFormat::quotesCount))
    }

    @Test
    fun settingsRepositoryKeepsProfiles() {
        val map = HashMap<String, String?>()
        val repo = SettingsRepository(object : KeyValueStore {
            override fun get(key: String) = map[key]
            override fun put(values: Map<String, String?>) { map.putAll(values) }
        })
        val profiles = listOf(ProviderProfile("a", "RouterAI", "https://routerai.ru/api/v1", "k1", "m1"),
            ProviderProfile("b", "Свой", "http://127.0.0.1:1/v1", "k2", ""))
        val s = Settings(DavConfig("https://dav", "u", "p"), "Cache", "BOOKS", profiles, "b", studyProfileId = "a", wizardDone = true)
        repo.save(s)
        assertEquals(s, repo.load())
        repo.save(s.copy(profiles = listOf(profiles[0].copy(name = "bad\u001Fname")) + profiles[1]))
        assertEquals(listOf("b"), repo.load().profiles.map { it.id })
    }
}
