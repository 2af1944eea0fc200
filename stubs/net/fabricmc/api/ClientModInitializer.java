// Stand-in for Fabric Loader's client entrypoint type; the real loader supplies it at run time.
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
