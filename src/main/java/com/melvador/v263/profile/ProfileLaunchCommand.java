/*
 * Builds the argument list for a new game process. It holds the given command first, then -D
 * properties that point the Fabric mods folder at the profile's game directory and pass the
 * profile, fingerprint, handoff token, manager root and parent process id. The caller's arguments
 * follow after filtering, and the list ends with a game directory and a multiplayer quick-play
 * target. The shorter overloads supply no window state, an empty target server and zeroProfile
 * false. Arguments that cannot be isolated make it throw instead of returning, and the returned
 * list is immutable.
 */
package com.melvador.v263.profile;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Builds the command line that relaunches the game in an isolated profile directory. */
public final class ProfileLaunchCommand {
    private ProfileLaunchCommand() {}

    public static List<String> build(
            String command,
            String[] originalArguments,
            Path gameDirectory,
            String profile,
            String fingerprint,
            String handoffToken,
            Path managerRoot,
            String proxyAddress) {
        return build(command, originalArguments, gameDirectory, profile, fingerprint, handoffToken,
                managerRoot, proxyAddress, null);
    }

    public static List<String> build(
            String command,
            String[] originalArguments,
            Path gameDirectory,
            String profile,
            String fingerprint,
            String handoffToken,
            Path managerRoot,
            String proxyAddress,
            ProfileWindowState windowState) {
        return build(command, originalArguments, gameDirectory, profile, fingerprint, handoffToken,
                managerRoot, proxyAddress, windowState, "");
    }

    public static List<String> build(
            String command,
            String[] originalArguments,
            Path gameDirectory,
            String profile,
            String fingerprint,
            String handoffToken,
            Path managerRoot,
            String proxyAddress,
            ProfileWindowState windowState,
            String targetServer) {
        return build(command, originalArguments, gameDirectory, profile, fingerprint, handoffToken,
                managerRoot, proxyAddress, windowState, targetServer, false);
    }

    public static List<String> build(
            String command,
            String[] originalArguments,
            Path gameDirectory,
            String profile,
            String fingerprint,
            String handoffToken,
            Path managerRoot,
            String proxyAddress,
            ProfileWindowState windowState,
            String targetServer,
            boolean zeroProfile) {
        List<String> arguments = new ArrayList<>();
        // Profile properties are added before the original arguments; any of the launcher's own
        // melvador or mod-folder properties are dropped below so these are not
        // overridden.
        arguments.add(command);
        // Directories are resolved to absolute paths here and below, so a relative gameDirectory
        // does not depend on the new process's working directory.
        arguments.add("-Dfabric.modsFolder=" + gameDirectory.resolve("mods").toAbsolutePath());
        arguments.add("-Dserverenhancements.profile=" + profile);
        arguments.add("-Dserverenhancements.fingerprint=" + fingerprint);
        arguments.add("-Dserverenhancements.handoff=" + handoffToken);
        arguments.add("-Dserverenhancements.managerRoot=" + managerRoot.toAbsolutePath());
        arguments.add("-Dserverenhancements.handoff.hidden=true");
        // Passes the pid of the current process.
        arguments.add("-Dserverenhancements.handoff.parentPid=" + ProcessHandle.current().pid());
        if (zeroProfile) arguments.add("-Dserverenhancements.zeroProfile=true");
        // targetServer must not be null; a blank value leaves the property out.
        if (!targetServer.isBlank()) arguments.add("-Dserverenhancements.targetServer=" + targetServer);
        if (windowState != null) {
            arguments.add("-Dserverenhancements.handoff.window=" + windowState.encode());
        }
        boolean replacedGameDirectory = false;
        // A manual index lets a flag and its value be consumed together.
        for (int index = 0; index < originalArguments.length; index++) {
            String argument = originalArguments[index];
            // Argument files ("@...") and Fabric development or class-path-group settings cause an
            // IllegalArgumentException instead of a command.
            if (argument.startsWith("@") || argument.startsWith("-Dfabric.development=true")
                    || argument.startsWith("-Dfabric.classPathGroups=")) {
                throw new IllegalArgumentException(
                        "This launcher uses development/argument-file overrides that cannot be isolated safely");
            }
            // These are matched by prefix only, so "-Dfabric.addMods=x.jar" is skipped whatever
            // its value.
            if (argument.startsWith("-Dfabric.addMods=") || argument.startsWith("-Dfabric.modsFolder=")
                    || argument.startsWith("-Dserverenhancements.")) {
                continue;
            }
            // A "--gameDir" followed by a value keeps its position but gets the profile directory,
            // so ["--gameDir", "/old"] becomes ["--gameDir", "<absolute game directory>"]. A
            // trailing "--gameDir" with no value is copied unchanged, and a full pair is appended
            // at the end.
            if (argument.equals("--gameDir") && index + 1 < originalArguments.length) {
                arguments.add(argument);
                arguments.add(gameDirectory.toAbsolutePath().toString());
                index++;
                replacedGameDirectory = true;
            } else if (isQuickPlayArgument(argument)) {
                if (index + 1 < originalArguments.length) index++;
            } else {
                arguments.add(argument);
            }
        }
        if (!replacedGameDirectory) {
            arguments.add("--gameDir");
            arguments.add(gameDirectory.toAbsolutePath().toString());
        }
        // The proxy address is always the quick-play multiplayer target, whatever targetServer
        // holds.
        arguments.add("--quickPlayMultiplayer");
        arguments.add(proxyAddress);
        return List.copyOf(arguments);
    }

    private static boolean isQuickPlayArgument(String value) {
        return value.equals("--quickPlayPath")
                || value.equals("--quickPlaySingleplayer")
                || value.equals("--quickPlayMultiplayer")
                || value.equals("--quickPlayRealms");
    }
}
