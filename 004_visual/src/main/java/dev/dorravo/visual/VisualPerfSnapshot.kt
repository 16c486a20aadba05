/*
 * Holds one read of the VisualPerf counters plus tagged sections; gpuSkips has no field here.
 */
package dev.dorravo.visual

data class VisualPerfSnapshot(
    val frames: Int,
    val hfRegions: Int,
    val liteRegions: Int,
    val tesrSubmits: Int,
    val instanceParts: Int,
    val remesh: Int,
    val glGets: Int,
    val taggedSections: Int,
)
