/*
 * Exercises the ComputerCraft peripherals as Lua would call them. A panel with a pedal and an
 * indicator bulb is found through the peripheral capability, its modules are listed, fetched by
 * name or type and driven through dynamic Lua objects. Range checks, the removal error and the
 * module's saved data are then checked. The same test places a gearbox and configures its gear
 * ratios through the ultra_gearbox peripheral, including a map that leaves out a gear number.
 */
package dev.ralvebex.computer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dan200.computercraft.api.lua.IDynamicLuaObject;
import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.lua.MethodResult;
import dan200.computercraft.api.lua.ObjectArguments;
import dan200.computercraft.api.peripheral.PeripheralCapability;

import dev.ralvebex.DashPanelsUltra;
import dev.ralvebex.Game;
import dev.ralvebex.compat.cc.CreateCc;
import dev.ralvebex.compat.cc.UltraPanelPeripheral;
import dev.ralvebex.compat.create.CreateGearbox;
import dev.ralvebex.module.MachineModule;
import dev.ralvebex.module.UltraModules;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import moth.boxxed.panels.api.panel.AbstractPanelBlockEntity;
import moth.boxxed.panels.index.PanelItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class CcLuaTest {
    /** Calls a ModuleLua method as the Lua VM would, running the main-thread task at once. */
    private static Object call(IDynamicLuaObject object, String method, Object... args) throws LuaException {
        // Methods are called by index, the way the Lua VM calls them, so the name is turned into
        // its position in getMethodNames.
        int index = Arrays.asList(object.getMethodNames()).indexOf(method);
        // Runs the main-thread task at once and wraps its return value, then returns only the
        // first result value.
        return object.callMethod(task -> MethodResult.of(task.execute()), index, new ObjectArguments(args)).getResult()[0];
    }

    /** Job 26: control_panel lists the network's modules, getModule drives them, getModulesOfType filters; ultra_gearbox configures. */
    @Test
    void controlPanelAndGearboxPeripherals() throws LuaException {
        try (Game game = new Game()) {
            BlockPos pos = game.place(DashPanelsUltra.PANEL.get(), new BlockPos(0, 64, 0));
            game.look(new Vec3(0.5, 67, 0.5), new Vec3(0.5, 65, 0.5));
            // The pedal goes near the north-west corner of the panel top and the bulb near the
            // south-east corner.
            game.use(new ItemStack(UltraModules.ITEMS.get(UltraModules.Kind.PEDAL).get()), pos, Direction.UP, new Vec3(0.3, 65, 0.3));
            game.use(new ItemStack(PanelItems.INDICATOR_BULB.get()), pos, Direction.UP, new Vec3(0.8, 65, 0.8));
            game.tick(2);
            var panel = (AbstractPanelBlockEntity) game.level.getBlockEntity(pos);
            // The peripheral is taken from the north face.
            var peripheral = (UltraPanelPeripheral) PeripheralCapability.get().getCapability(game.level, pos, Direction.NORTH);

            assertEquals(panel.network.toString(), peripheral.getNetwork());
            List<Map<String, Object>> modules = peripheral.listModules();
            assertEquals(2, modules.size());
            // Modules are found by their full type id, and the pedal's listing reports it as
            // mounted on the "up" face.
            Map<String, Object> pedalInfo = modules.stream().filter(m -> m.get("type").equals("dashpanels_ultra:pedal")).findFirst().orElseThrow();
            assertEquals("up", pedalInfo.get("face"));
            String pedalName = (String) pedalInfo.get("name");

            IDynamicLuaObject pedal = peripheral.getModule(pedalName);
            // A value of 9 is accepted and returns true. 16 is rejected with false and leaves the
            // signal at 9.
            assertEquals(true, call(pedal, "setValue", 9.0));
            assertEquals(false, call(pedal, "setValue", 16.0));
            assertEquals(9, call(pedal, "getSignal"));
            assertEquals(9, ((MachineModule) panel.getModule(pedalName)).getAnalog());
            // The pedal's Lua object has no setSignal method; it offers setValue instead.
            assertFalse(Arrays.asList(pedal.getMethodNames()).contains("setSignal"));

            // A type without a namespace ("indicator_bulb") still finds the bulb.
            IDynamicLuaObject bulb = peripheral.getModulesOfType("indicator_bulb").getFirst();
            // 12.5 is accepted and saved as 12, while NaN is refused.
            assertEquals(true, call(bulb, "setSignal", 12.5));
            assertEquals(false, call(bulb, "setSignal", Double.NaN));
            CompoundTag saved = new CompoundTag();
            panel.getModule((String) call(bulb, "getName")).saveData(saved, game.level.registryAccess());
            assertEquals(12, saved.getInt("value"));
            assertEquals(1, peripheral.getModulesOfType("dashpanels_ultra:pedal").size());
            // An unknown type name gives an empty list rather than an error.
            assertTrue(peripheral.getModulesOfType("pedal_2").isEmpty());
            assertEquals("No module: nothing", assertThrows(LuaException.class, () -> peripheral.getModule("nothing")).getMessage());

            panel.removeModule(pedalName);
            // The Lua object outlives the module, and calling it after removal raises a
            // LuaException with this message.
            assertEquals("Module was removed or unloaded", assertThrows(LuaException.class, () -> call(pedal, "getValue")).getMessage());

            BlockPos boxPos = game.place(CreateGearbox.BLOCK.get(), new BlockPos(4, 64, 0));
            var box = (CreateCc.GearboxPeripheral) PeripheralCapability.get().getCapability(game.level, boxPos, Direction.UP);
            assertEquals("ultra_gearbox", box.getType());
            // Keys are gear numbers passed as Lua numbers. Gears 1 to 5 with these ratios are
            // accepted and report gearCount 4, with the ratios listed in gear order.
            assertTrue(box.setRatios(Map.of(1.0, 0.5, 2.0, 1.0, 3.0, 1.5, 4.0, 2.0, 5.0, 0.25)));
            assertEquals(4, box.getSettings().get("gearCount"));
            assertEquals(List.of(0.5f, 1f, 1.5f, 2f, 0.25f), box.getSettings().get("ratios"));
            // A map that skips gear 4 is refused.
            assertFalse(box.setRatios(Map.of(1.0, 0.5, 2.0, 1.0, 3.0, 1.5, 5.0, 0.25)));
        }
    }
}
