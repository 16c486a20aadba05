package dev.dorravo.visual

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.LongOpenHashSet

/** Tracks HF-tagged sections and, per region, how many of them it holds. */
object HfTerrainTags {
    /**
     * Both collections are guarded by this object's monitor and must change together.
     */
    private val taggedSections = LongOpenHashSet()
    private val regionCounts = Long2IntOpenHashMap()

    fun clear() {
        synchronized(this) {
            taggedSections.clear()
            regionCounts.clear()
        }
    }

    /** Marks or unmarks the section at the given origin and keeps its region count in step. */
    fun setSection(originX: Int, originY: Int, originZ: Int, tagged: Boolean) {
        // shr 4 floors to the 16-block section, including for negative origins.
        val sx = originX shr 4
        val sy = originY shr 4
        val sz = originZ shr 4
        val sKey = HfTerrainMath.sectionKey(sx, sy, sz)
        val rKey = HfTerrainMath.regionKeyFromSection(sx, sy, sz)
        synchronized(this) {
            // Only real transitions touch the count. Repeating a tag or an untag is a no-op, so
            // each region count equals its tagged sections.
            val had = taggedSections.contains(sKey)
            if (tagged && !had) {
                taggedSections.add(sKey)
                regionCounts.addTo(rKey, 1)
            } else if (!tagged && had) {
                taggedSections.remove(sKey)
                // addTo returns the previous value
                val next = regionCounts.addTo(rKey, -1) - 1
                // A region that reaches zero is removed so the map holds no empty regions. An
                // absent key reads as 0.
                if (next <= 0) regionCounts.remove(rKey)
            }
        }
    }

    fun regionHasHf(originX: Int, originY: Int, originZ: Int): Boolean {
        val k = HfTerrainMath.regionKeyFromBlock(originX, originY, originZ)
        synchronized(this) {
            // fastutil returns the default value 0 for a region that was never tagged.
            return regionCounts.get(k) > 0
        }
    }

    fun taggedSections(): Int {
        synchronized(this) {
            return taggedSections.size
        }
    }
}
