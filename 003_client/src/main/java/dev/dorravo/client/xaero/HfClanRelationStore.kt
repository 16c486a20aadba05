package dev.dorravo.client.xaero

/**
 * In-memory clan relation cache. Provides ALLY/ENEMY/NEUTRAL/MINE lookups
 * against the local player's clan.
 */
object HfClanRelationStore {
    data class WarInfo(
        val id: Long,
        val attackerClanId: Long,
        val defenderClanId: Long,
        val attackerTag: String,
        val defenderTag: String,
        val attackerScore: Int,
        val defenderScore: Int,
    )

    data class ClanBrief(
        val clanId: Long,
        val tag: String,
        val name: String,
        val online: List<String>,
        val onlineCount: Int,
        val memberCount: Int,
    )

    data class State(
        val myClanId: Long? = null,
        val myClanTag: String? = null,
        val myClanName: String? = null,
        val allyClanIds: Set<Long> = emptySet(),
        val enemyClanIds: Set<Long> = emptySet(),
        val wars: List<WarInfo> = emptyList(),
        val briefs: Map<Long, ClanBrief> = emptyMap(),
    )

    @Volatile
    private var state: State = State()

    fun clear() {
        state = State()
    }

    fun apply(newState: State) {
        state = newState
    }

    fun current(): State = state

    /** ALLY/ENEMY/NEUTRAL/MINE for a target clan against the local player's clan. */
    fun relationOf(clanId: Long): ClanRelation {
        // Reading state once keeps every check on one snapshot while apply or clear run on other
        // threads.
        val s = state
        val mine = s.myClanId
        // Checked first, so my own clan is never reported as ALLY or ENEMY.
        if (mine != null && clanId == mine) return ClanRelation.MINE
        if (s.allyClanIds.contains(clanId) && (mine == null || clanId != mine)) return ClanRelation.ALLY
        if (s.enemyClanIds.contains(clanId)) return ClanRelation.ENEMY
        return ClanRelation.NEUTRAL
    }

    fun brief(clanId: Long): ClanBrief? = state.briefs[clanId]

    fun warsInvolving(clanId: Long): List<WarInfo> =
        state.wars.filter { it.attackerClanId == clanId || it.defenderClanId == clanId }

    /**
     * The war between *my* side (my clan and its allies) and [clanId],
     * or null if no such war exists. A war that [clanId] leads comes first; otherwise a clan in
     * the enemy set matches any war with my side.
     */
    fun warVersus(clanId: Long): WarInfo? {
        val myClanId = state.myClanId ?: return null
        // My side is my own clan plus any known allies.
        val mySide: Set<Long> = if (state.allyClanIds.isEmpty()) setOf(myClanId) else state.allyClanIds + myClanId
        if (mySide.contains(clanId)) return null // the other side is one of my allies — not a war.
        // Wars that [clanId] leads are tried first; the sort keeps the listed order otherwise.
        return state.wars.sortedByDescending { it.attackerClanId == clanId || it.defenderClanId == clanId }.firstOrNull { w ->
            val attackMine = mySide.contains(w.attackerClanId)
            val defendMine = mySide.contains(w.defenderClanId)
            // Wars with both sides or neither side on my side are skipped; only a war where
            // exactly one side is mine counts.
            if (attackMine == defendMine) return@firstOrNull false
            val enemyLead = if (attackMine) w.defenderClanId else w.attackerClanId
            // Any clan in the enemy set matches the first such war, even if it is neither side of
            // it.
            clanId == enemyLead || state.enemyClanIds.contains(clanId)
        }
    }

    /** Upserts a single brief. */
    fun upsertBrief(brief: ClanBrief) {
        state = state.copy(briefs = state.briefs + (brief.clanId to brief))
    }
}
