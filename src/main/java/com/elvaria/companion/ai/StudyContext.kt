package com.elvaria.companion.ai

/**
 * Контекст по книге: сводка прочитанного, факты о персонажах, выдержки,
 * аннотация и сведения о серии.
 */
data class StudyContext(
    val storySoFar: List<String>, // сводка "что было ранее"
    val entityFacts: List<String>, // кто есть кто
    val passages: List<String>, // выдержки по поиску
    val current: List<String>,
    val annotation: String = "",
    val seriesBooks: List<String> = emptyList(), // книги серии по порядку
    val seriesPassages: List<String> = emptyList(), // выдержки из книг серии
    val bookTitle: String = "", // название текущей книги
    val bookAuthor: String = ""
)
