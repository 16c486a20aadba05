package dev.dorravo.visual

/** What kind of body a hanging assembly is. */
enum class SwayKind { LANTERN, CHAIN, VINE, PAYLOAD, STALK }
