/*
 * Four shelter classes that WindShelterMath.place picks from an exposure value.
 */
package dev.dorravo.visual

/**
 * Ordered from sealed to open; for example, exposure 0.5 gives SHELTERED.
 */
enum class WindPlace { HOUSE, INDOOR, SHELTERED, OPEN }
