/*
 * Replaces the custom-suggestion lookup made in CommandSuggestions.updateCommandInfo: it takes the
 * last word of the chat input, filters the collected mention tokens against it, and falls back to
 * the provider's own list when nothing matches.
 */
package dev.dorravo.client.mixin;

import dev.dorravo.client.chat.HfChatMentionSuggestions;
import dev.dorravo.client.chat.HfChatMentionTokens;
import java.util.Collection;
import java.util.List;
import net.minecraft.client.gui.components.CommandSuggestions;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.multiplayer.ClientSuggestionProvider;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * While the last word typed in chat starts with @, the chat box suggests the matching @mention tokens in place of
 * the server's plain custom suggestions.
 */
@Mixin(CommandSuggestions.class)
public abstract class ChatMentionSuggestionsMixin {

	/**
	 * The chat edit box, read on each suggestion update so the current text is used.
	 */
	@Shadow @Final EditBox input;

	@Redirect(method = "updateCommandInfo", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/multiplayer/ClientSuggestionProvider;getCustomTabSuggestions()Ljava/util/Collection;"))
	private Collection<String> dorravo$mentionSuggestions(ClientSuggestionProvider provider) {
		String text = input.getValue();
		// Cut the text from the index lastWordIndex returns, so only the word being typed is
		// matched.
		String word = text.substring(HfChatMentionTokens.INSTANCE.lastWordIndex(text));
		List<String> mentions = HfChatMentionTokens.INSTANCE.matching(HfChatMentionSuggestions.INSTANCE.collectTokens(), word);
		// With no match, the server's custom suggestions come back unchanged.
		return mentions.isEmpty() ? provider.getCustomTabSuggestions() : mentions;
	}
}
