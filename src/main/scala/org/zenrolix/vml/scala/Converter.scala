/*
 * Gives one 32-bit slot two views, so a value written through asInt can be read back as a float
 * holding the same bits.
 */
package org.zenrolix.vml.scala

import javolution.io.Union

class Converter extends Union {
    val asInt = new Signed32()
    val asFloat = new Float32()
}
