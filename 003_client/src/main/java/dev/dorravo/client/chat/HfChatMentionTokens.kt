/*
 * Turns raw names into "@"-prefixed mention tokens and filters them against the word being typed.
 * lastWordIndex finds where that word starts, and matching returns the tokens that begin with it,
 * ignoring case.
 */
package dev.dorravo.client.chat

import java.util.regex.Pattern

object HfChatMentionTokens {
    const val PREFIX = "@"

    fun isMentionWord(word: String): Boolean = word.startsWith(PREFIX)

    fun lastWordIndex(text: String): Int {
        if (text.isEmpty()) return 0
        var index = 0
        val matcher = whitespace.matcher(text)
        while (matcher.find()) {
            index = matcher.end()
        }
        return index
    }

    fun token(raw: String): String? {
        val cleaned = raw.removePrefix(PREFIX).trim()
        if (cleaned.isEmpty()) return null
        return "$PREFIX$cleaned"
    }

    fun tokensFromNames(names: Iterable<String>): List<String> {
        val seen = LinkedHashSet<String>()
        val out = ArrayList<String>()
        for (raw in names) {
            val token = token(raw) ?: continue
            val key = token.removePrefix(PREFIX).lowercase()
            if (seen.add(key)) out.add(token)
        }
        return out
    }

    fun matching(tokens: Collection<String>, word: String): List<String> {
        // A bare "@" matches every token.
        if (!isMentionWord(word)) return emptyList()
        val needle = word.lowercase()
        return tokens.filter { it.lowercase().startsWith(needle) }
    }

    private val whitespace = Pattern.compile("(\\s+)")
}
