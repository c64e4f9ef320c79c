/*
 * Overlays a 32-bit signed integer and float on the same bytes.
 */
package org.zenrolix.vml.java;

import javolution.io.Struct;
import javolution.io.Union;

class Converter extends Union {
	
	Struct.Signed32 asInt = new Struct.Signed32();
	Struct.Float32 asFloat = new Struct.Float32();
}
