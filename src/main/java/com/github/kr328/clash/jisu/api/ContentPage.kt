package com.github.kr328.clash.jisu.api

/**
 * A text page from /content/page.php, looked up by key ("cs", "tos", "privacy", "about", "backup").
 */
data class ContentPage(
    val key: String,
    val title: String,
    val content: String,
)
