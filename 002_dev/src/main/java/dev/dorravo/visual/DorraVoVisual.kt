/*
 * Holds the mod identifier string as a single compile-time constant.
 */
package dev.dorravo.visual

object DorraVoVisual {
	const val MOD_ID: String = "dorravo-visual"
}
