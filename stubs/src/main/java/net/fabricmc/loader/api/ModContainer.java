// Stand-in for the Fabric loader's ModContainer: a loaded mod, here only where it came from.
package net.fabricmc.loader.api;

import net.fabricmc.loader.api.metadata.ModOrigin;

public interface ModContainer {
    ModOrigin getOrigin();
}
