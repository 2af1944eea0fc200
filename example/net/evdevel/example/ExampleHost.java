/*
 * Runs the mod outside the game: reads fabric.mod.json from the classpath, then builds and
 * initializes its main entrypoints followed by its client ones. It then drives the two mixin hooks
 * by reflection, passing the arguments the game would pass. main first starts the mod and runs the
 * terrain hook, then prints the engine state of the manager that EvdeVelMod's instance holds. Next
 * it creates a running client with a player at the origin and reports, for each coordinate
 * argument, whether the entity hook lets that entity render. The static running client and its
 * player are state that main and renders both rely on.
 */
package net.evdevel.example;

import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.evdevel.EvdeVelMod;
import net.evdevel.engine.DualEngineManager;
import net.evdevel.mixin.EntityRendererMixin;
import net.evdevel.mixin.LevelRendererMixin;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.minecraft.class_1297;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4597;

import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Example host, not part of the mod: does Fabric Loader's part (entrypoints from fabric.mod.json)
 * and the game's part (calling the mixin hooks where the game would run them), and no more.
 */
public class ExampleHost {

    public static void main(String[] args) throws Exception {
        startMod();
        runTerrainHook();
        // startMod must have run first, because getInstance returns the main entrypoint it
        // created, as HostStartTest checks.
        DualEngineManager manager = EvdeVelMod.getInstance().getDualEngineManager();
        System.out.println("Active engine: " + manager.getActiveEngineType());
        System.out.println("Initialized: " + manager.isInitialized());
        // A fallback is recorded only when the configured engine could not start and another one
        // took over; in DualEngineManagerTest a Vulkan device failure ends on OPENGL_AZDO.
        if (manager.getConfig().isFallbackOccurred()) {
            System.out.println("Fallback reason: " + manager.getConfig().getFallbackReason());
        }

        // Creating the client makes it the running one, and its player at the origin is what each
        // entity below is measured against; in HostStartTest 32 blocks away still renders and 33
        // is culled.
        new class_310().field_1724 = new class_1297(0, 0, 0);
        for (String arg : args) {
            String[] xyz = arg.split(",");
            // Each argument is x,y,z, for example 0,0,33; fewer than three parts throws
            // ArrayIndexOutOfBoundsException and a non-number throws NumberFormatException, either
            // of which ends the run.
            class_1297 entity = new class_1297(Double.parseDouble(xyz[0]), Double.parseDouble(xyz[1]), Double.parseDouble(xyz[2]));
            System.out.println("Entity at " + arg + ": " + (renders(entity) ? "renders" : "culled"));
        }
    }

    /**
     * As Fabric Loader: creates the main and client entrypoints fabric.mod.json names and
     * initializes them; returns the main ones.
     */
    public static List<ModInitializer> startMod() throws Exception {
        List<ModInitializer> mains = new ArrayList<>();
        JsonObject entrypoints;
        // try-with-resources closes the reader as soon as the entrypoints object is parsed; a
        // missing resource gives a null stream, and the reader constructor then throws
        // NullPointerException.
        try (Reader reader = new InputStreamReader(ExampleHost.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            entrypoints = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("entrypoints");
        }
        // Every main entrypoint is constructed and initialized, in file order, before any client
        // entrypoint runs.
        for (JsonElement name : entrypoints.getAsJsonArray("main")) {
            ModInitializer main = (ModInitializer) create(name.getAsString());
            main.onInitialize();
            mains.add(main);
        }
        for (JsonElement name : entrypoints.getAsJsonArray("client")) {
            ((ClientModInitializer) create(name.getAsString())).onInitializeClient();
        }
        return mains;
    }

    /**
     * The class needs an accessible no-argument constructor; any reflection failure is passed up
     * to the caller.
     */
    private static Object create(String className) throws Exception {
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }

    /** As WorldRenderer.setupTerrain with LevelRendererMixin applied: runs its hook at HEAD. */
    public static void runTerrainHook() throws Exception {
        // The hook is looked up by name and parameter types, so renaming it or changing its
        // signature makes this throw NoSuchMethodException; setAccessible lets it be invoked
        // whatever its access.
        Method hook = LevelRendererMixin.class.getDeclaredMethod("onSetupTerrain", CallbackInfo.class);
        hook.setAccessible(true);
        // This CallbackInfo is not cancellable, so the hook can only run before the target and
        // cannot skip it.
        hook.invoke(new LevelRendererMixin(), new CallbackInfo("setupTerrain", false));
    }

    /** As EntityRenderer.render with EntityRendererMixin applied: false when the hook cancels the call. */
    public static boolean renders(class_1297 entity) throws Exception {
        Method hook = EntityRendererMixin.class.getDeclaredMethod("aggressiveCullEntities", class_1297.class,
                float.class, float.class, class_4587.class, class_4597.class, int.class, CallbackInfo.class);
        hook.setAccessible(true);
        // The CallbackInfo is cancellable so the hook can cancel the render, and isCancelled below
        // reads that back.
        CallbackInfo ci = new CallbackInfo("render", true);
        // A fresh mixin instance is used per call, and the two floats, the matrix stack, the null
        // vertex consumer provider and the light value are fixed, so only the entity changes the
        // result.
        hook.invoke(new EntityRendererMixin(), entity, 0f, 0f, new class_4587(), null, 0xF000F0, ci);
        return !ci.isCancelled();
    }
}
