package dev.dorravo.visual

/** A visual-settings entry whose current value is computed on demand. */
data class VisualSetting(
    val id: String,
    val category: String,
    val name: String,
    val description: String,
    val value: () -> String,
    val dependencies: List<String>,
) {
    fun matches(query: String): Boolean {
        // A blank or whitespace-only query matches every setting, and matching ignores case.
        val q = query.trim()
        return name.contains(q, true) || description.contains(q, true)
    }
}
