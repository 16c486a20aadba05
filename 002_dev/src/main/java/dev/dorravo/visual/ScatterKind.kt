/*
 * Five scatter categories, with NONE first at ordinal 0.
 */
package dev.dorravo.visual

enum class ScatterKind {
    NONE,
    PETAL,
    FLOWER,
    LITTER,
    LEAVES,
}
