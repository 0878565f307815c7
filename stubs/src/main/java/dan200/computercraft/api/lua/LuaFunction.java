// Stand-in for ComputerCraft's @LuaFunction: marks a peripheral method that Lua may call.
package dan200.computercraft.api.lua;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This lacks the name list and unsafe flag of ComputerCraft's annotation.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface LuaFunction {
    /** Run the method on the server thread rather than the computer thread. */
    boolean mainThread() default false;
}
