package dev.dorravo.visual

/**
 * Swing state of one hinge: current angle, angular velocity and the previous angle.
 */
class HingeSim(var angle: Float = 0f, var vel: Float = 0f, var prev: Float = 0f)
