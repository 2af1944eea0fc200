/*
 * Checks ExampleHost end to end: startMod yields exactly one main entrypoint, which is the
 * EvdeVelMod singleton, and the terrain hook then initializes its manager. It also checks the
 * entity hook's distance cull against the player and that Sodium is absent.
 */
package net.evdevel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.evdevel.example.ExampleHost;
import net.fabricmc.api.ModInitializer;
import net.minecraft.class_1297;
import net.minecraft.class_310;

class HostStartTest {
    @Test
    void entrypointsStartTheModThatGetInstanceReturns() throws Exception {
        List<ModInitializer> mains = ExampleHost.startMod();
        assertEquals(1, mains.size());
        assertSame(mains.get(0), EvdeVelMod.getInstance());

        ExampleHost.runTerrainHook();
        assertTrue(((EvdeVelMod) mains.get(0)).getDualEngineManager().isInitialized());
    }

    @Test
    void entityHookCullsPast32BlocksFromThePlayer() throws Exception {
        class_310 client = new class_310();
        // The new client's player field is still null, so even an entity 40 blocks out is not
        // culled.
        assertTrue(ExampleHost.renders(new class_1297(40, 0, 0)), "no player: left alone");

        client.field_1724 = new class_1297(0, 0, 0);
        // 32 blocks (squared 1024) still renders while 33 (squared 1089) is culled, so the limit
        // is inclusive and counts height as well as horizontal distance.
        assertTrue(ExampleHost.renders(new class_1297(0, 32, 0)));
        assertFalse(ExampleHost.renders(new class_1297(0, 0, 33)));
    }

    @Test
    void noSodiumOnTheClasspath() {
        assertTrue(EvdeVelMod.assertNoSodiumDependency());
    }
}
