// Stand-in for Fabric Loader's common entrypoint type; the real loader supplies it at run time.
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
