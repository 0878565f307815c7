// Stand-in for Minecraft's CollisionContext: who asks for a shape; the stand-in carries nothing.
package net.minecraft.world.phys.shapes;

public interface CollisionContext {
    static CollisionContext empty() { return new CollisionContext() {}; }
}
