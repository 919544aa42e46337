/*
 * Checks that a PinkNoise copy taken after each of the first eight draws yields exactly the same
 * next sixteen values as the original.
 */
package com.zalretra.neuroreson.player

import org.junit.Assert.assertEquals
import org.junit.Test

class PinkNoiseTest {
    @Test
    fun `a copy continues the same sequence, from odd and even states`() {
        val noise = PinkNoise(7)
        repeat(8) {
            noise.next()
            val copy = noise.copy()
            repeat(16) { assertEquals(noise.next(), copy.next(), 0.0) }
        }
    }
}
