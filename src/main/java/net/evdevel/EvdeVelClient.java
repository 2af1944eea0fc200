package net.evdevel;

import net.fabricmc.api.ClientModInitializer;

/**
 * Client-side entry point for the EvdeVel mod.
 */
public class EvdeVelClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        // Only logs; no client-side setup happens here.
        System.out.println("[EvdeVel] Initializing Client V6 Dual-Engine Pipeline...");
    }
}
