/*
 * Splits claims into clusters of chunks that share an edge, separately per world and clan id, and
 * labels each cluster with its clan tag, name, size and mean chunk coordinate. Clusters come from
 * a breadth-first flood fill over a set of unvisited coordinates.
 */
package dev.dorravo.client.claim

object ClaimClusterLabeler {
    fun computeLabels(claims: Collection<ClaimChunk>): List<ClaimClusterLabel> =
        claims
            .groupBy { it.world to it.clanId }
            .flatMap { (key, clanClaims) ->
                val (world, clanId) = key
                // Removing a coordinate from this set marks it visited, so each coordinate joins
                // one cluster only and duplicates collapse.
                val coords = clanClaims.map { it.chunkX to it.chunkZ }.toMutableSet()
                val byCoord = clanClaims.associateBy { it.chunkX to it.chunkZ }
                val labels = mutableListOf<ClaimClusterLabel>()
                while (coords.isNotEmpty()) {
                    val start = coords.first()
                    val component = mutableListOf<Pair<Int, Int>>()
                    val queue = ArrayDeque<Pair<Int, Int>>()
                    queue.add(start)
                    coords.remove(start)
                    while (queue.isNotEmpty()) {
                        val (cx, cz) = queue.removeFirst()
                        component.add(cx to cz)
                        // Only the four edge neighbours count, so chunks (0,0) and (1,1) form two
                        // clusters.
                        listOf(cx + 1 to cz, cx - 1 to cz, cx to cz + 1, cx to cz - 1).forEach { neighbor ->
                            if (coords.remove(neighbor)) queue.add(neighbor)
                        }
                    }
                    val sample = byCoord[component.first()] ?: continue
                    // Chunks (0,0), (1,0), (2,0) give centerX 1.0.
                    val centerX = component.sumOf { it.first }.toDouble() / component.size
                    val centerZ = component.sumOf { it.second }.toDouble() / component.size
                    labels +=
                        ClaimClusterLabel(
                            world = world,
                            clanId = clanId,
                            label = "[${sample.clanTag}] ${sample.clanName}",
                            centerChunkX = centerX,
                            centerChunkZ = centerZ,
                            chunkCount = component.size,
                        )
                }
                labels
            }
}
