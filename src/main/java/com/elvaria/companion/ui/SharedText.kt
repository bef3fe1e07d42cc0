package com.elvaria.companion.ui

/** Выцепляет чистый текст из сырого выделения, пришедшего через шеринг:
 *  отделяет строки-метки, подпись после цитаты и хвостовые ссылки. */
object SharedText {
   /** @param text очищенный текст
    *  @param hint метки или подпись к цитате, или null, если их нет */
   data class Shared(val text: String, val hint: String?)

   /** Хвостовые строки-ссылки, которые отбрасываются. */
   private val urlLine = Regex("^https?://\\S+$")

   /** Разбирает сырой текст. Строки с `|` в начале дают подсказку; иначе,
    *  если текст начинается с открывающей кавычки, одна-две короткие строки
    *  после последней закрывающей считаются подписью.
    *  @param raw текст выделения как пришёл
    *  @return      разобранный текст и подсказка */
   fun parse(raw: String?): Shared {
      if (raw.isNullOrBlank()) return Shared("", null)
      val lines = raw.replace("\r\n", "\n").replace("\r", "\n")
         .split("\n").map { it.trim() }.toMutableList()
      while (lines.isNotEmpty() && lines.last().isEmpty()) lines.removeAt(lines.size - 1)
      /**
       * Leading blanks are removed first so a cue line after them is still found.
       */
      while (lines.isNotEmpty() && lines.first().isEmpty()) lines.removeAt(0)

      // Любое число `|`-строк в начале — метки подсказки; вырезаем и собираем их.
      val cues = ArrayList<String>()
      while (lines.isNotEmpty() && lines.first().startsWith("|")) {
         val c = lines.removeAt(0)
            .removePrefix("|")
            .trim()
         // A bare `|` line is consumed but adds no cue.
         if (c.isNotEmpty()) cues.add(c)
      }
      if (cues.isNotEmpty()) {
         val hint = cues.joinToString(", ")
         // С метками: отрезаем хвостовые ссылки и пустые строки по краям.
         while (lines.isNotEmpty() && urlLine.matches(lines.last())) lines.removeAt(lines.size - 1)
         while (lines.isNotEmpty() && lines.last().isEmpty()) lines.removeAt(lines.size - 1)
         while (lines.isNotEmpty() && lines.first().isEmpty()) lines.removeAt(0)
         // The cues are returned even when no text remains.
         if (lines.isEmpty()) return Shared("", hint)
         return Shared(lines.joinToString("\n").trim(), hint)
      }

      // Без меток: отрезаем хвостовые ссылки и пустые строки.
      while (lines.isNotEmpty() && urlLine.matches(lines.last())) lines.removeAt(lines.size - 1)
      while (lines.isNotEmpty() && lines.last().isEmpty()) lines.removeAt(lines.size - 1)
      if (lines.isEmpty()) return Shared("", null)

      val joined = Shared(lines.joinToString("\n").trim(), null)
      val head = lines.first()
      if (head.isEmpty()) return joined
      val opener = head[0]
      val closer = if (opener in openingQuotes) {
         // Ищем последнюю строку, оканчивающуюся закрывающей кавычкой.
         var c = -1
         var i = 0
         while (i < lines.size) {
            // Keeps the last match, so earlier lines ending in a quote stay in the body.
            if (lines[i].isNotEmpty() && lines[i].last() in closingQuotes) c = i
            i++
         }
         c
      } else -1
      if (closer < 0) return joined

      val rest = lines.subList(closer + 1, lines.size).filter { it.isNotEmpty() }
      /**
       * Zero or more than two trailing lines means no caption, and the whole text is returned.
       */
      if (rest.size !in 1..2) return joined
      for (l in rest) if (l.length > 150) return joined   // длинная строка — не подпись

      val hint = rest.joinToString(", ")
      /**
       * Drops the first and last character, the outer quotes: `"Hi"` gives `Hi`; under two
       * characters the text is empty.
       */
      val begin = lines.subList(0, closer + 1).joinToString("\n")
      val body = if (begin.length >= 2) begin.substring(
         1,
         begin.length - 1
      ).trim() else ""
      return Shared(body, hint)
   }

   /** Только текст из [parse], без подсказки. */
   fun extract(raw: String?): String = parse(
      raw
   ).text

   // Открывающие и закрывающие кавычки, включая «» и „“.
   private val openingQuotes: Set<Char> = setOf('"', '«', '“', '„')
   /**
    * '“' is in both sets, so „…“ quotes close, and a line ending in '“' counts as closing.
    */
   private val closingQuotes: Set<Char> = setOf('"', '»', '”', '“')
}
