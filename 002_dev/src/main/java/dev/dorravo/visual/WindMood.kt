package dev.dorravo.visual

/** Wind strength category, weakest first. */
enum class WindMood { CALM, LIGHT, BREEZE, WINDY, GALE }
