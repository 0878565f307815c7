/*
 * Lets an object get and set a UUID through ultra$id accessors.
 */
package dev.ralvebex.network;

import java.util.UUID;

public interface Endpoint {
    UUID ultra$id();
    void ultra$id(UUID id);
}
