// Stand-in for the Fabric loader's ClientModInitializer: a mod's client entrypoint, called once on the
// client after every main entrypoint.
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
