// Stand-in for Mojang's MapCodec: a block's codec, only handed around here (nothing encodes with it).
package com.mojang.serialization;

/**
 * Empty here; DataFixerUpper's MapCodec is abstract with encode and decode.
 */
public class MapCodec<A> {}
