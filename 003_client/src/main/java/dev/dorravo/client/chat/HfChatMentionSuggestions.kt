/*
 * Gathers online player names and the server's custom tab suggestions from the current connection
 * and turns them into deduplicated mention tokens through HfChatMentionTokens. With no local
 * player it returns an empty list.
 */
package dev.dorravo.client.chat

import net.minecraft.client.Minecraft

object HfChatMentionSuggestions {
    fun collectTokens(): List<String> {
        val player = Minecraft.getInstance().player ?: return emptyList()
        val connection = player.connection
        val names = buildList {
            for (info in connection.onlinePlayers) {
                val name = info.profile.name
                if (!name.isNullOrBlank()) add(name)
            }
            addAll(connection.suggestionsProvider.customTabSuggestions)
        }
        return HfChatMentionTokens.tokensFromNames(names)
    }
}
