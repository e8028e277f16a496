/*
 * Each test starts a fresh server program through ServerScript.run, feeds it a console script and
 * checks what it printed. Most checks use assertPrinted, which needs the expected lines in the
 * given order but lets other lines come between them. Each script line is either a console command
 * or a player name followed by an action such as join, move, use, chat or a slash command; tick
 * and wait advance time. Chat and bar lines are what a player was sent, and lines starting with "=
 * " answer a query. The restart test runs two servers one after the other in the same folder.
 */
package com.melvador.v263;

import static com.melvador.v263.ServerScript.assertPrinted;
import static com.melvador.v263.ServerScript.particlesAfter;
import static com.melvador.v263.ServerScript.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Command regions, world spawns, homes, teleport warmups, proxy messages and saved state, run from the server console. */
class ServerTest {
    /**
     * The /home warmup message after the player's name. It includes a clickable cancel link, so
     * any test that starts a home teleport can match it.
     */
    private static final String HOME_WARMUP =
            " chat: /home teleport in 5 seconds. Moving or getting hit restarts the timer. [Cancel] [click: /home cancel]";
    /**
     * The particle box for the r=2 region created at x 20.5, z 0.5. Blocks 18..22 on x and -2..2
     * on z, with y 62..66 around y 64, are outlined from 18 to 23, -2 to 3 and 62 to 67, because
     * each far edge lies one past the last block.
     */
    private static final String REGION_BOX = "252 #34c759 (18.0 62.0 -2.0)..(23.0 67.0 3.0)";

    /**
     * A new folder per test; the restart test reuses it inside one test on purpose.
     */
    @TempDir Path folder;

    @Test
    void commandRegionsRunTheirCommandForPlayersWalkingIn() throws Exception {
        // Alice sets up region #1 (an r=3 radius with an edge moved, command /home, a styled
        // message, two uses per player, Carol excluded) and region #2 from block borders (command
        // /world-spawn info). Bob then walks into region #1 three times, Carol once, and Bob into
        // region #2 once.
        List<String> out = run(folder, "join Alice 4", "join Bob", "join Carol", "Alice /command-region visualize join off",
                "Alice move 20.5 64 0.5", "Alice /command-region create r=3",
                "Alice look -45 0", "Alice use", "tick 3", "Alice move 22.5 64 0.5", "Alice use",
                "setblock 21 64 2 command_block home", "Alice use 21 64 2",
                "Alice /command-region set command", "Alice use 21 64 2",
                "Alice /command-region set message", "Alice chat &aWelcome to &lA", "Alice styles",
                "Alice /command-region set u=2", "Alice /command-region exclude Carol",
                "Alice move 40.5 64 0.5", "Alice /command-region block create", "setblock 40 63 2 stone",
                "Alice use 40 63 2", "tick 3", "Alice look 0 -90", "Alice use", "tick 3", "Alice move 42.5 64 3.5", "Alice use",
                "Alice /command-region block finish",
                "Alice /command-region set command", "Alice proxy CapturedCommand /world-spawn info",
                "Alice /command-region list", "Alice move 60.5 64 0.5", "Bob /home set",
                "Bob move 20.5 64 0.5", "tick 2", "Bob move 10.5 64 0.5", "tick 2", "Bob move 20.5 64 0.5", "tick 2",
                "Bob move 10.5 64 0.5", "tick 2", "Bob move 20.5 64 0.5", "tick 2",
                "Carol move 20.5 64 0.5", "tick 2", "Bob move 41.5 64 2.5", "tick 2");
        // Chat marked &a and &l comes back without its codes, and the styles query shows them as
        // green and green bold. The command block at 21 64 2 can be used until set command
        // captures it; after that, using it fails.
        assertPrinted(out,
                "Alice chat: Command Region edge selected. Move to the endpoint, then right-click again to save and release it.",
                "Alice chat: Command Region saved from [17, 61, -3] to [25, 67, 3].",
                "= Alice uses minecraft:command_block at [21, 64, 2]: SUCCESS",
                "Alice chat: Command Region command set to /home.",
                "= Alice uses minecraft:command_block at [21, 64, 2]: FAIL",
                "Alice chat: Command Region message set to: Welcome to A",
                "= Alice's chat line was not broadcast",
                "= Alice styles: []Command Region message set to:  [#55ff55]Welcome to  [#55ff55 bold]A",
                "Alice chat: Block border 1 placed at [40, 63, 2].",
                "Alice chat: Block border 2 placed at [40, 70, 0].",
                "Alice chat: Block border 3 placed at [42, 70, 3].",
                "Alice chat: Block mode finished. Created one Command Region from [40, 63, 0] to [42, 70, 3].",
                "Alice chat: Command Region command set to /world-spawn info.",
                "Alice chat: #1 - command: /home",
                "Alice chat: Uses per player: 2; excluded: carol",
                "Alice chat: #2 - command: /world-spawn info",
                "Bob chat: Welcome to A",
                "Bob" + HOME_WARMUP,
                "INFO Console - No exact entry spawn is set for minecraft:overworld; Command Region safe-position fallback is active.");
        // Two uses per player, then none; the excluded player never triggers it.
        assertEquals(2, out.stream().filter("Bob chat: Welcome to A"::equals).count());
        // Carol is excluded, so she is never sent a chat message of any kind.
        assertFalse(out.stream().anyMatch(line -> line.startsWith("Carol chat: ")));
    }

    @Test
    void commandRegionEditsAreUndoneDeletedInTwoStepsAndShown() throws Exception {
        // Clearing a command twice shows both replies, and undo, redo and undo then restore it.
        // Delete runs twice with cancel in between, and a second cancel finds nothing active. The
        // later steps check the preview when it is hidden, forced on, or shown on join.
        List<String> out = run(folder, "/command-region visualize join off", "join Alice 4", "join Bob 2", "join Carol",
                "Alice move 20.5 64 0.5", "Alice /command-region create r=2", "Alice /command-region set command",
                "Alice proxy CapturedCommand home", "Alice /command-region clear command",
                "Alice /command-region clear command", "Alice /command-region undo", "Alice /command-region redo",
                "Alice /command-region undo", "Alice /command-region visualize", "tick 5",
                "Alice move 20.5 64 -4.5", "Alice look -45 0", "Alice use", "Alice /command-region delete", "tick 5",
                "Alice /command-region cancel", "Alice /command-region cancel", "tick 3", "Alice use",
                "Alice /command-region delete", "Alice /command-region delete", "Alice /command-region list",
                "Alice /command-region undo", "Alice /command-region visualize", "tick 5",
                "/command-region visualize force on", "tick 5", "/command-region visualize force off",
                "/command-region visualize join on", "join Dave 2", "tick 5");
        assertPrinted(out,
                "Alice chat: Command cleared. The region was saved unchanged in place and edit mode was released.",
                "Alice chat: The selected region already had no command; it was saved in place and edit mode was released.",
                "Alice chat: Undid: Cleared Command Region command.",
                "Alice chat: Redid: Cleared Command Region command.",
                "Alice chat: Command Region visualization shown for 1 region.",
                "Alice particles: " + REGION_BOX,
                "Alice chat: Run /command-region delete to delete this region instead, or /command-region cancel to release it without saving.",
                "Alice chat: The selected Command Region is now yellow.",
                "Alice particles: 252 #ffd60a (18.0 62.0 -2.0)..(23.0 67.0 3.0), 252 #af52de (18.0 62.0 -2.0)..(23.0 67.0 3.0)",
                "Alice chat: Command Region edit/capture cancelled. Any changes already auto-saved before capture remain saved.",
                "Alice chat: No Command Region edit or command capture is active.",
                "Alice chat: The selected Command Region is now yellow.",
                "Alice chat: Deleted Command Region [18, 62, -2] to [22, 66, 2].",
                "Alice chat: No saved Command Regions exist in minecraft:overworld.",
                "Alice chat: Undid: Deleted Command Region.",
                "Alice chat: Command Region visualization hidden for 1 region.");
        // The last "visualize" hides the preview, so no Alice particles may follow the next tick
        // 5.
        int hidden = out.lastIndexOf("> Alice /command-region visualize");
        assertEquals(List.of(), particlesAfter(out.subList(hidden, out.size()), "tick 5", "Alice"));
        // Forced and join previews reach operators only.
        int forced = out.indexOf("> /command-region visualize force on");
        assertEquals(List.of("Bob particles: " + REGION_BOX), particlesAfter(out.subList(forced, out.size()), "tick 5", "Bob"));
        // Dave joins after join previews are switched on and sees the region's box on his first
        // ticks.
        assertEquals(List.of("Dave particles: " + REGION_BOX),
                particlesAfter(out.subList(out.indexOf("> join Dave 2"), out.size()), "tick 5", "Dave"));
        assertFalse(out.stream().anyMatch(line -> line.startsWith("Carol particles")));
    }

    @Test
    void worldSpawnTakesJoiningPlayersWhileForcedOrUsesRemainAndSpawnWarmsUp() throws Exception {
        // The overworld spawn at 10.5 64 -3.5 is forced on every entry, and the nether one is
        // limited to one use. Bob cancels a /spawn warmup after 1.2 s, and a second /spawn
        // completes after 5.3 s. His rejoins then test the forced policy, the one nether use and a
        // join inside a command region.
        List<String> out = run(folder, "/command-region visualize join off", "join Alice 4", "join Bob", "tick 2",
                "Alice move 10.5 64 -3.5 90 10", "Alice /world-spawn set",
                "Alice dimension minecraft:the_nether", "Alice /world-spawn set", "Alice /world-spawn set u=1",
                "Alice /world-spawn info", "Alice dimension minecraft:overworld",
                "Bob /spawn", "wait 1.2", "Bob /spawn cancel", "Bob move 30.5 64 0.5", "Bob /spawn", "wait 5.3", "Bob where",
                "Bob move 30.5 64 0.5", "Bob leave", "join Bob", "tick 2", "Bob where",
                "Bob dimension minecraft:the_nether", "Bob move 50.5 64 0.5", "Bob leave", "join Bob", "tick 2", "Bob where",
                "Bob move 50.5 64 0.5", "Bob leave", "join Bob", "tick 2", "Bob where",
                "Bob dimension minecraft:overworld", "Alice /world-spawn force off",
                "Alice move 30.5 64 0.5", "Alice /command-region create r=2", "Alice /command-region set command",
                "Alice /command-region cancel", "Bob move 40.5 64 0.5", "tick 2", "Bob move 30.5 64 0.5", "tick 2",
                "Bob leave", "join Bob", "tick 2", "Bob where", "Alice /world-spawn clear", "Alice /world-spawn info");
        // The nether line shows u=1 as an automatic teleport limited to each player's first entry.
        // After forcing is turned off, rejoining inside a region sends Bob to 40.5, his last point
        // outside the region.
        assertPrinted(out,
                "Alice chat: Exact entry spawn set for minecraft:overworld at x=10.500, y=64.000, z=-3.500, yaw=90.00, pitch=10.00. Entry policy: forced on every entry.",
                "Alice chat: Exact entry spawn for minecraft:the_nether: x=10.500, y=64.000, z=-3.500, yaw=90.00, pitch=10.00. Entry policy: automatic spawn teleport for each player's first 1 entry.",
                "Bob chat: /spawn teleport in 5 seconds. Moving or getting hit restarts the timer. [Cancel] [click: /spawn cancel]",
                "Bob bar: /spawn in 4s — stay still and avoid damage",
                "Bob chat: /spawn teleport cancelled.",
                "Bob chat: Teleported to the exact spawn for minecraft:overworld.",
                "= Bob at 10.5 64.0 -3.5 in minecraft:overworld",
                // forced
                "= Bob at 10.5 64.0 -3.5 in minecraft:overworld",
                // one use, then none
                "= Bob at 10.5 64.0 -3.5 in minecraft:the_nether",
                "= Bob at 50.5 64.0 0.5 in minecraft:the_nether",
                "Alice chat: Exact entry spawn forcing disabled in minecraft:overworld. Entry policy: automatic spawn teleporting is off.",
                // joined inside a command region: back to the last point outside
                "= Bob at 40.5 64.0 0.5 in minecraft:overworld",
                "Alice chat: Exact entry spawn cleared for minecraft:overworld. Returning players will use their last recorded point outside Command Regions.",
                "Alice chat: No exact entry spawn is set for minecraft:overworld; Command Region safe-position fallback is active.");
    }

    @Test
    void homesAreVisitedSharedAndManagedByOperators() throws Exception {
        // Bob's home stays at 10.5 64 10.5, and Carol accepts his bring request with /home jump.
        // Alice, an operator, sets and later deletes Carol's home. All three warmups run in the
        // same 5.3 s wait, so the arrival lines checked below only have to appear before Bob's
        // where query.
        List<String> out = run(folder, "join Alice 4", "join Bob", "join Carol",
                "Bob move 10.5 64 10.5", "Bob /home set", "Bob /home delete", "Bob /home set", "Bob move 20.5 64 0.5",
                "Bob /home bring Carol", "Alice move 50.5 64 0.5", "Alice /home set Carol", "Alice move 60.5 64 0.5",
                "Bob /home", "Carol /home jump", "Alice /home Carol", "wait 5.3",
                "Bob where", "Carol where", "Alice where", "Alice /home delete Carol", "Carol /home");
        assertPrinted(out,
                "Bob chat: Home set in minecraft:overworld at x=10.500, y=64.000, z=10.500. Setting it again will replace this home.",
                "Bob chat: Your home was deleted.",
                "Carol chat: Bob is requesting for you to jump to their set home. Type /home jump to accept.",
                "Alice chat: Set Carol's home in minecraft:overworld at x=50.500, y=64.000, z=0.500.",
                "= Bob at 10.5 64.0 10.5 in minecraft:overworld",
                "= Carol at 10.5 64.0 10.5 in minecraft:overworld",
                "= Alice at 50.5 64.0 0.5 in minecraft:overworld",
                "Alice chat: Deleted Carol's home.",
                "Carol chat: You do not have a home set. Use /home set first.");
        // The three warmups end in the same tick or in the order they began, as the machine allows.
        for (String arrival : List.of("Bob chat: Teleported to your home.", "Alice chat: Teleported to Carol's home.",
                "Carol chat: Jumped to Bob's home.", "Bob chat: Carol has accepted your request."))
            assertPrinted(out.subList(0, out.indexOf("> Bob where")), arrival);
    }

    @Test
    void teleportWarmupsRestartOnMovesAndDamageAndDropOnDeathAndLeaving() throws Exception {
        // Bob, Carol and Dave each start a /home warmup away from home. Carol leaves and Dave
        // dies, which drops their warmups, so they end where they stood or respawned. Bob's warmup
        // is disturbed several ways before it completes.
        List<String> out = run(folder, "join Bob", "join Carol", "join Dave", "spawn villager 5 64 5",
                "Bob move 30.5 64 0.5", "Bob /home set", "Carol /home set", "Dave move 40.5 64 0.5", "Dave /home set",
                "Bob move 10.5 64 0.5", "Carol move 20.5 64 0.5", "Dave move 45.5 64 0.5",
                "Carol /home", "Dave /home", "Bob /home", "wait 1.2", "Carol leave", "join Carol", "Dave kill",
                // away and back between two ticks: only the movement mixin sees it
                "Bob move 11 64 0", "Bob move 10.5 64 0.5", "tick 1", "wait 1.2", "Bob hurt 2", "wait 1.2",
                "Bob look 90 0", "Bob ride 1", "wait 1.2", "Bob move 11 64 0", "Bob move 10.5 64 0.5", "tick 1",
                "wait 5.3", "Bob where", "Carol where", "Dave where");
        // Dave's empty bar line marks his warmup dropped on death. A move and return within one
        // tick restarts Bob at 5 s, and so does damage. Looking and riding do not: the count keeps
        // falling to 4 s and then 3 s until the second move restarts it.
        assertPrinted(out, "Bob" + HOME_WARMUP,
                "Bob bar: /home in 5s — stay still and avoid damage", "Bob bar: /home in 4s — stay still and avoid damage",
                "Dave bar: ",
                "> tick 1", "Bob bar: /home in 5s — stay still and avoid damage",
                "> Bob hurt 2", "Bob bar: /home in 5s — stay still and avoid damage",
                "> wait 1.2", "Bob bar: /home in 4s — stay still and avoid damage",
                "> wait 1.2", "Bob bar: /home in 3s — stay still and avoid damage",
                "> tick 1", "Bob bar: /home in 5s — stay still and avoid damage",
                "Bob chat: Teleported to your home.",
                "= Bob at 30.5 64.0 0.5 in minecraft:overworld",
                "= Carol at 20.5 64.0 0.5 in minecraft:overworld",
                "= Dave at 0.5 64.0 0.5 in minecraft:overworld");
    }

    @Test
    void proxyPlayerListsFeedNameSuggestionsUpToTenThousandNames() throws Exception {
        // Alice's PlayerList adds Dave, Dora and Erin; bad-name is not offered in any suggestion.
        // Bob's Zoe and the console's query for D bring no suggestions. Fred plus 9999 guests
        // makes 10000 names and is accepted; Gina plus 10000 guests makes 10001 and is refused, so
        // Fred is still suggested.
        List<String> out = run(folder, "join Alice 4", "join Bob",
                "Alice proxy PlayerList Dave Dora Erin bad-name", "Bob proxy PlayerList Zoe",
                "Alice suggest /command-region exclude D", "Alice suggest /command-region include Z",
                "Alice suggest /home set E", "Alice suggest /home delete B", "Alice suggest /home d",
                "suggest /command-region include D",
                "Alice proxy PlayerList Fred Guest*9999", "Alice suggest /home F",
                "Alice proxy PlayerList Gina Guest*10000", "Alice suggest /home set Gi", "Alice suggest /home set F");
        // "/home d" mixes the delete subcommand with player names, ordered alphabetically
        // regardless of case.
        assertPrinted(out,
                "= suggestions for /command-region exclude D: Dave, Dora",
                "= suggestions for /command-region include Z: none",
                "= suggestions for /home set E: Erin",
                "= suggestions for /home delete B: Bob",
                "= suggestions for /home d: Dave, delete, Dora",
                "= suggestions for /command-region include D: none",
                "= suggestions for /home F: Fred",
                "java.io.IOException: Invalid proxy player count: 10001",
                "= suggestions for /home set Gi: none",
                "= suggestions for /home set F: Fred");
    }

    @Test
    void savedStateComesBackAfterARestart() throws Exception {
        // The first run saves protection scoped to Bob, a radius protecting everyone, an r=2
        // region with /home and one use, a nether-less spawn with one use, and two homes. Bob uses
        // his spawn entry and his region use before this run ends.
        run(folder, "/command-region visualize join off", "/world-protection visualize join off",
                "join Alice 4", "join Bob", "tick 2", "Alice /world-protection enabled Bob",
                "Alice move 20.5 64 0.5", "Alice /world-protection enabled r=2", "Alice look -45 0", "Alice use", "tick 3",
                "Alice use", "Alice /command-region create r=2", "Alice /command-region set command",
                "Alice proxy CapturedCommand home", "Alice /command-region set u=1",
                "Alice move 40.5 64 0.5", "Alice /world-spawn set", "Alice /world-spawn set u=1", "Alice /home set",
                "Bob move 5.5 64 5.5", "Bob /home set", "Bob move 20.5 64 0.5", "tick 2", "Bob leave", "join Bob", "tick 2");
        // Each kind of saved state has its own file under world/melvador after the first run.
        for (String file : List.of("command-regions.json", "homes.json", "world-protection.json", "world-spawns.json")) {
            assertTrue(Files.isRegularFile(folder.resolve("world/melvador").resolve(file)), file);
        }
        // The second run uses the same folder, so everything it checks was loaded from those
        // files.
        List<String> out = run(folder, "join Alice 4", "join Bob", "tick 2", "Alice where", "Bob where",
                "Alice /command-region list", "Alice /world-protection list", "Bob use 3 64 3",
                "Bob move 20.5 64 0.5", "Alice move 20.5 64 0.5", "tick 2", "Bob /home");
        // After the restart, Bob's use at 3 64 3 fails, so protection for all players came back.
        // Both players walk into the region; only Alice's entry starts a /home warmup.
        assertPrinted(out,
                "INFO melvador - Loaded world protection: world rules=1, regions=1",
                "INFO melvador - Loaded 1 Command Region(s)",
                "INFO melvador - Loaded 1 exact world spawn(s)",
                "INFO melvador - Loaded 2 UUID-owned player home(s)",
                // Bob used his one spawn entry before the restart, Alice did not.
                "= Alice at 40.5 64.0 0.5 in minecraft:overworld",
                "= Bob at 0.5 64.0 0.5 in minecraft:overworld",
                "Alice chat: #1 - command: /home",
                "Alice chat: Uses per player: 1; excluded: none",
                "Alice chat: #1 - protection enabled; scope: all players",
                "= Bob uses minecraft:air at [3, 64, 3]: FAIL",
                "Alice" + HOME_WARMUP,
                "Bob" + HOME_WARMUP);
        // Bob's one region use was spent before the restart.
        assertEquals(1, out.stream().filter(("Bob" + HOME_WARMUP)::equals).count());
    }

    @Test
    void unreadableSavedStateIsMovedAsideInsteadOfOverwrittenByTheNextEdit() throws Exception {
        // The files get a cut-off JSON text that cannot be parsed before the server starts.
        Path data = Files.createDirectories(folder.resolve("world/melvador"));
        List<String> files = List.of("command-regions.json", "homes.json", "world-protection.json", "world-spawns.json");
        for (String file : files) {
            Files.writeString(data.resolve(file), "{\"regions\": [");
        }
        // Each command here edits one of the four kinds of state, so every file is written again.
        run(folder, "join Alice 4", "Alice /world-protection enabled Bob", "Alice /home set", "Alice /world-spawn set",
                "Alice /command-region create r=2", "Alice /command-region set command", "Alice proxy CapturedCommand home");
        for (String file : files) {
            // The unparseable text survives unchanged beside the file, with .unreadable added to
            // its name.
            assertEquals("{\"regions\": [", Files.readString(data.resolve(file + ".unreadable")), file);
            // The file itself now holds the new edit, which names the overworld.
            assertTrue(Files.readString(data.resolve(file)).contains("minecraft:overworld"), file);
        }
    }

    @Test
    void mistakesAreRefusedWithTheirReason() throws Exception {
        // Each line is refused for a different reason: bad or out-of-range numbers, no region to
        // stand in, no block mode, nothing to undo, no spawn, an unknown player, no home, request
        // or warmup, or commands Bob lacks permission for.
        List<String> out = run(folder, "join Alice 4", "join Bob",
                "Alice /command-region create r=abc", "Alice /command-region create r=600",
                "Alice /command-region set u=-1", "Alice /command-region set u=2", "Alice /command-region exclude Bob",
                "Alice /command-region block finish", "Alice /command-region undo",
                "Alice /world-spawn set u=x", "Alice /world-spawn set u=1", "Alice /home set Zed", "Alice /home Zed",
                "Bob /home bring Zed", "Bob /home", "Bob /home jump", "Bob /home cancel", "Bob /spawn",
                "Bob /command-region list", "Bob /world-spawn info", "Bob /home set Alice");
        // Radius r=600 is over the 512 limit. Bob's three operator commands fail as unknown: /home
        // set Alice at position 9, the two others at position 0.
        assertPrinted(out,
                "Alice chat: Use: /command-region create r=[number]",
                "Alice chat: Radius must be between 1 and 512 blocks.",
                "Alice chat: Use: /command-region set u=[number]; use 0 for unlimited.",
                "Alice chat: Stand inside the saved Command Region whose use limit you want to set.",
                "Alice chat: Stand inside a saved Command Region, or visualize and right-click the region you want to change.",
                "Alice chat: You are not in Command Region block mode.",
                "Alice chat: There is no Command Region action to undo.",
                "Alice chat: Use: /world-spawn set u=[number]; use 0 for no automatic limited-use entry teleports.",
                "Alice chat: No exact entry spawn is set for minecraft:overworld.",
                "Alice chat: No online, cached, or saved player named 'Zed' was found.",
                "Alice chat: No online, cached, or saved player named 'Zed' was found.",
                "Bob chat: No player was found",
                "Bob chat: You do not have a home set. Use /home set first.",
                "Bob chat: You do not have a pending home-jump request.",
                "Bob chat: No /home teleport is warming up.",
                "Bob chat: No exact spawn is configured for minecraft:overworld.",
                "Bob chat: Unknown command at position 0: <--",
                "Bob chat: Unknown command at position 0: <--",
                "Bob chat: Unknown or wrong argument at position 9: home set <--");
    }
}
