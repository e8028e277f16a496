/*
 * Builds the argument list for a child game process: the launcher command, profile-specific system
 * properties, the inherited arguments with conflicting entries removed or rewritten, and a final
 * quick-play entry pointing at the proxy. The shorter overloads only fill defaults and delegate to
 * the full build.
 */
package com.melvador.v262.profile;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Constructs the Fabric command in which the inherited mods path is
 * replaced by the selected profile before the JVM starts.
 */
public final class ProfileLaunchCommand {
    private ProfileLaunchCommand() {}

    /**
     * @param proxyAddress loopback proxy address to enter on startup
     */
    public static java.util.List<String> build(String command,String[] original,Path profileGame,
            String profile,String fingerprint,String handoff,Path managerRoot,String proxyAddress) {
        // Defaults to no window state.
        return build(command, original, profileGame, profile, fingerprint, handoff, managerRoot, proxyAddress, null);
    }

    public static java.util.List<String> build(String command,String[] original,Path profileGame,
            String profile,String fingerprint,String handoff,Path managerRoot,String proxyAddress,
            ProfileWindowState windowState) {
        // Defaults to no target server.
        return build(command, original, profileGame, profile, fingerprint, handoff, managerRoot, proxyAddress,
                windowState, "");
    }

    public static java.util.List<String> build(String command,String[] original,Path profileGame,
            String profile,String fingerprint,String handoff,Path managerRoot,String proxyAddress,
            ProfileWindowState windowState,String targetServer) {
        // Defaults to a normal, non-zero profile.
        return build(command, original, profileGame, profile, fingerprint, handoff, managerRoot, proxyAddress,
                windowState, targetServer, false);
    }

    /**
     * The list starts with command and the new -D properties, then the filtered original
     * arguments; targetServer must be non-null because isBlank is called on it.
     */
    public static java.util.List<String> build(String command,String[] original,Path profileGame,
            String profile,String fingerprint,String handoff,Path managerRoot,String proxyAddress,
            ProfileWindowState windowState,String targetServer,boolean zeroProfile) {
        java.util.List<String> args=new java.util.ArrayList<>();
        args.add(command);
        // The child Fabric process needs these profile-specific properties before
        // its mod loader discovers the folder and creates the handoff context.
        args.add("-Dfabric.modsFolder="+profileGame.resolve("mods").toAbsolutePath());
        args.add("-Dserverenhancements.profile="+profile);
        args.add("-Dserverenhancements.fingerprint="+fingerprint);
        args.add("-Dserverenhancements.handoff="+handoff);
        args.add("-Dserverenhancements.managerRoot="+managerRoot.toAbsolutePath());
        args.add("-Dserverenhancements.handoff.hidden=true");
        // Records this process's id in the child's properties.
        args.add("-Dserverenhancements.handoff.parentPid="+ProcessHandle.current().pid());
        if (zeroProfile) args.add("-Dserverenhancements.zeroProfile=true");
        if (!targetServer.isBlank()) args.add("-Dserverenhancements.targetServer="+targetServer);
        if (windowState != null) args.add("-Dserverenhancements.handoff.window="+windowState.encode());
        boolean hasDirectory=false;
        for(int i=0;i<original.length;i++){
            String arg=original[i];
            // Argument files and development classpath settings fail the build with
            // IllegalArgumentException instead of producing a command.
            if (arg.startsWith("@") || arg.startsWith("-Dfabric.development=true")
                    || arg.startsWith("-Dfabric.classPathGroups=")) {
                throw new IllegalArgumentException(
                        "This launcher uses development/argument-file overrides that cannot be isolated safely");
            }
            // Inherited mod-folder, add-mods and serverenhancements properties are dropped, so
            // only the values added above reach the child.
            if(arg.startsWith("-Dfabric.addMods=")||arg.startsWith("-Dfabric.modsFolder=")||arg.startsWith("-Dserverenhancements.")) continue;
            // Direct startup targets are dropped together with their value.
            if("--gameDir".equals(arg)&&i+1<original.length){args.add(arg);args.add(profileGame.toAbsolutePath().toString());i++;hasDirectory=true;}
            else if(isQuickPlayArgument(arg)){if(i+1<original.length)i++;}
            else args.add(arg);
        }
        // Example: [-Xmx2G, --gameDir, /old, --quickPlaySingleplayer, World] yields -Xmx2G,
        // --gameDir and the profile game path, followed by --quickPlayMultiplayer and the proxy;
        // with no --gameDir at all, the pair is appended here.
        if(!hasDirectory){args.add("--gameDir");args.add(profileGame.toAbsolutePath().toString());}
        // Route every selection through the loopback proxy.
        args.add("--quickPlayMultiplayer");args.add(proxyAddress);
        // Returns an unmodifiable copy.
        return java.util.List.copyOf(args);
    }

    /**
     * Matches the four quick-play options exactly; the loop drops each one together with the value
     * after it.
     */
    private static boolean isQuickPlayArgument(String arg){
        return arg.equals("--quickPlayPath")||arg.equals("--quickPlaySingleplayer")
                ||arg.equals("--quickPlayMultiplayer")||arg.equals("--quickPlayRealms");
    }
}
