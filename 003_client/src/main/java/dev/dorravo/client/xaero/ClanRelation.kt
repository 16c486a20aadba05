/*
 * Classifies a clan as mine, ally, enemy or neutral; each value selects a claim visibility toggle
 * and a label.
 */
package dev.dorravo.client.xaero

enum class ClanRelation { MINE, ALLY, ENEMY, NEUTRAL }
