/*
 * Decides whether a claim chunk is shown. A case-insensitive substring search over clan tag and
 * name runs first, then the visibility setting for the clan's relation applies. The object also
 * gives a Russian label for a clan's relation.
 */
package dev.dorravo.client.xaero

import dev.dorravo.client.claim.ClaimChunk
import dev.dorravo.client.config.HfClientConfig

object HfClaimFilter {

    fun passes(claim: ClaimChunk): Boolean {
        val q = HfClientConfig.claimSearchQuery().trim()
        if (q.isNotEmpty()) {
            // The space lets a query span both fields, so "abc foo" matches tag "ABC" with name
            // "Foo".
            val hay = (claim.clanTag + " " + claim.clanName).lowercase()
            if (q.lowercase() !in hay) return false
        }
        return when (HfClanRelationStore.relationOf(claim.clanId)) {
            ClanRelation.MINE -> HfClientConfig.showClaimMine()
            ClanRelation.ALLY -> HfClientConfig.showClaimAlly()
            ClanRelation.ENEMY -> HfClientConfig.showClaimEnemy()
            ClanRelation.NEUTRAL -> HfClientConfig.showClaimNeutral()
        }
    }

    fun relationLabel(clanId: Long): String = when (HfClanRelationStore.relationOf(clanId)) {
        ClanRelation.MINE -> "мой клан"
        ClanRelation.ALLY -> "союзник"
        ClanRelation.ENEMY -> "враг"
        ClanRelation.NEUTRAL -> "нейтрал"
    }
}
