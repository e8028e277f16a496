/*
 * Feeds scripted console sessions to ServerScript.run, each in a fresh temporary folder, and
 * checks the printed transcript for world-protection behaviour. A script mixes joins, block and
 * entity setup, player actions, ticks and /world-protection subcommands. The tests then look for
 * the expected chat and action-result lines with assertPrinted, and slice the transcript to check
 * particle lines with particlesAfter. The four tests cover per-player base rules, editing a radius
 * region with undo and redo, who receives visualisation particles, and refusal of non-operators
 * and bad arguments.
 */
package com.melvador.v263;

import static com.melvador.v263.ServerScript.assertPrinted;
import static com.melvador.v263.ServerScript.particlesAfter;
import static com.melvador.v263.ServerScript.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** World protection, run from the stand-in server's console with the mod loaded. */
class WorldProtectionTest {
    /**
     * Particle line expected for the r=2 region that Alice makes at her join position in
     * visualisationReachesTheRightPlayers. Blocks -2..2 on x and z give corners -2.0 to 3.0, and
     * 64±2 on y gives 62.0 to 67.0, because the box reaches to the far faces of the edge blocks.
     */
    private static final String SMALL_BOX = "252 #ff3b30 (-2.0 62.0 -2.0)..(3.0 67.0 3.0)";

    /**
     * JUnit supplies a new empty directory for each test, so no saved regions or settings carry
     * over from one test to the next.
     */
    @TempDir Path folder;

    @Test
    void baseRulesProtectAPlayerButLeaveButtonsMenusAndTradesOpen() throws Exception {
        // Alice joins with 4 and Bob without it; refusesNonOperatorsAndBadInput shows that only
        // the former can run the command. The chest holds 5 diamonds, #1 is the villager and #2 is
        // a stack of 4 gold ingots, and protection is first enabled for Bob alone. Later Bob is
        // disabled and a console-wide enable follows. The expected lines show Bob passing while
        // the newly joined Carol fails, and the same coordinates in the nether reading as air and
        // passing.
        List<String> out = run(folder, "join Alice 4", "join Bob",
                "setblock 2 64 0 chest minecraft:diamond 5", "setblock 3 64 0 stone", "setblock 4 64 0 button",
                "spawn villager 1 64 2", "spawn item 0 64 3 minecraft:gold_ingot 4",
                "Alice /world-protection enabled Bob",
                "Bob use 3 64 0", "Bob use 4 64 0", "Bob use-entity 1", "Bob touch 2",
                "Bob use 2 64 0", "Bob click 0", "Bob click 27", "Bob close",
                "Bob give minecraft:stone 1", "Bob sneak on", "Bob use 2 64 0",
                "Alice use 3 64 0", "Alice touch 2", "Alice use 2 64 0", "Alice click 0", "Alice click 27",
                "Alice /world-protection disabled Bob", "/world-protection enabled", "join Carol",
                "Bob use 3 64 0", "Carol use 3 64 0", "Carol dimension minecraft:the_nether", "Carol use 3 64 0");
        // Under protection Bob may press the button, trade, open the chest and take its diamonds.
        // He cannot pick up items, put the stack into slot 27, place stone, or use the chest while
        // sneaking with stone in hand. Alice can do all of these.
        assertPrinted(out,
                "Alice chat: World Protection enabled for Bob in minecraft:overworld.",
                "= Bob uses minecraft:stone at [3, 64, 0]: FAIL",
                "= Bob uses minecraft:stone_button at [4, 64, 0]: SUCCESS",
                "= Bob uses #1: SUCCESS",
                "= Bob picked up 0 of #2",
                "= Bob uses minecraft:chest at [2, 64, 0]: SUCCESS, opened minecraft:generic_9x3",
                "= Bob menu minecraft:generic_9x3:; carried 5 minecraft:diamond",
                "= Bob menu minecraft:generic_9x3:; carried 5 minecraft:diamond",
                "= Bob menu inventory:; carried empty",
                "= Bob uses minecraft:chest at [2, 64, 0]: FAIL",
                "= Alice uses minecraft:stone at [3, 64, 0]: PASS",
                "= Alice picked up 4 of #2",
                "= Alice menu minecraft:generic_9x3: 54=4 minecraft:gold_ingot; carried 5 minecraft:diamond",
                "= Alice menu minecraft:generic_9x3: 27=5 minecraft:diamond 54=4 minecraft:gold_ingot; carried empty",
                "= Bob uses minecraft:stone at [3, 64, 0]: PASS",
                "= Carol uses minecraft:stone at [3, 64, 0]: FAIL",
                "= Carol uses minecraft:air at [3, 64, 0]: PASS");
    }

    @Test
    void radiusRegionIsMovedListedAccessEditedDeletedAndRestored() throws Exception {
        // Alice's first use grabs an edge, and her move of two blocks along x carries that edge
        // from 8 to 10. The other bounds stay at radius 8 around block 0 64 0, giving [-8, 56, -8]
        // to [10, 72, 8]. Later steps exclude, include, undo and redo Bob. Because the region was
        // released, deleting it first needs a visualize and a right-click on its border, and a
        // second cancel finds no edit in progress.
        List<String> out = run(folder, "join Alice 4", "join Bob", "setblock 3 64 0 stone",
                "Alice /world-protection enabled r=8",
                "Alice look -45 0", "Alice use", "tick 3", "Alice move 2.5 64 0.5", "Alice use",
                "Bob use 3 64 0",
                "Alice /world-protection list", "Alice link 1", "Alice link 1",
                "Alice /world-protection exclude Bob", "Bob use 3 64 0",
                "Alice /world-protection include Bob", "Bob use 3 64 0",
                "Alice /world-protection undo", "Bob use 3 64 0", "Alice /world-protection redo",
                "Alice /world-protection visualize", "Alice look -45 0", "tick 3", "Alice use",
                "Alice /world-protection delete", "Alice /world-protection list",
                "Alice /world-protection delete", "Alice /world-protection list",
                "Alice /world-protection undo", "Bob use 3 64 0",
                "Alice /world-protection disabled r=3", "Alice /world-protection cancel", "Alice /world-protection cancel");
        assertPrinted(out,
                "Alice chat: Radius Mode started: protection enabled for all players.",
                "Alice chat: Protection edge selected. Only that edge moves; its lengthwise axis stays fixed.",
                "Alice chat: Radius saved from [-8, 56, -8] to [10, 72, 8].",
                "= Bob uses minecraft:stone at [3, 64, 0]: FAIL",
                "Alice chat: #1 - protection enabled; scope: all players",
                "Alice chat: Return to 2.5 64.0 0.5 (click) [click: /region-navigation return]",
                "Alice chat: Returned to your previous location.",
                "Alice chat: Excluded Bob. The region was saved unchanged in place and edit mode was released.",
                "= Bob uses minecraft:stone at [3, 64, 0]: PASS",
                "= Bob uses minecraft:stone at [3, 64, 0]: FAIL",
                "Alice chat: Undid: Included player in protection radius.",
                "= Bob uses minecraft:stone at [3, 64, 0]: PASS",
                "Alice chat: Redid: Included player in protection radius.",
                "Alice chat: To delete this region instead, run /world-protection delete before releasing it.",
                "Alice chat: The selected region is now yellow.",
                "Alice chat: World Protection regions in minecraft:overworld (1):",
                "Alice chat: Deleted protection region [-8, 56, -8] to [10, 72, 8].",
                "Alice chat: No saved World Protection regions exist in minecraft:overworld.",
                "Alice chat: Undid: Deleted protection radius.",
                "= Bob uses minecraft:stone at [3, 64, 0]: FAIL",
                "Alice chat: World Protection edit mode exited. All previously saved changes remain active and persisted.",
                "Alice chat: You are not currently editing a protection region.");
        // The teleport command carries an argument the test cannot predict, so it is read from the
        // echoed click after the first "> Alice link 1". The centre follows from the saved blocks:
        // x -8..10 spans corners -8.0 to 11.0, giving 1.5; y 56..72 gives 64.5; z gives 0.5.
        assertTrue(out.contains("Alice chat: Center: 1.5 64.5 0.5 (click to teleport) [click: /region-navigation teleport "
                + out.get(out.indexOf("> Alice link 1") + 1).substring("= Alice clicks /region-navigation teleport ".length()) + "]"));
    }

    @Test
    void visualisationReachesTheRightPlayers() throws Exception {
        // Carol sits in the nether throughout, and Zed never joins. Dave joins while the join
        // preview is on, and Erin joins after Alice turns it off. Bob tries force on without
        // operator rights, and Alice's force on and force off come before the final tick.
        List<String> out = run(folder, "join Alice 4", "join Bob", "join Carol", "Carol dimension minecraft:the_nether",
                "Alice /world-protection enabled r=2", "Alice /world-protection exclude Zed",
                "join Dave", "tick 5",
                "Alice /world-protection visualize join off", "join Erin", "tick 200", "tick 5",
                "Bob /world-protection visualize", "tick 5",
                "Bob /world-protection visualize force on",
                "Alice /world-protection visualize force on", "tick 5",
                "Carol /world-protection visualize",
                "Alice /world-protection visualize force off", "Bob /world-protection visualize", "tick 5");
        // On joining, players see the saved regions for 10 seconds, unless that preview is off.
        assertEquals(List.of("Dave particles: " + SMALL_BOX), particlesAfter(out, "tick 5", "Dave"));
        // Erin joined after the join preview was switched off, so she receives nothing even during
        // the long tick.
        assertEquals(List.of(), particlesAfter(out, "tick 200", "Erin"));
        // Dave's preview began at his join, so it still draws during "tick 200". By its end 5 +
        // 200 = 205 ticks have passed, which is more than the 10 seconds of 20 ticks each.
        assertFalse(particlesAfter(out, "tick 200", "Dave").isEmpty());
        for (String player : List.of("Alice", "Bob", "Dave", "Erin")) {
            int after200 = out.indexOf("> tick 200");
            // The slice starts after "tick 200", so particlesAfter picks up the first "tick 5"
            // that follows it, when no preview may still be running.
            assertEquals(List.of(), particlesAfter(out.subList(after200 + 1, out.size()), "tick 5", player));
        }
        // A personal visualisation is for that player only; the forced one for everyone in the dimension.
        int personal = out.indexOf("> Bob /world-protection visualize");
        // Slicing from Bob's command makes "tick 5" mean the tick right after it, before any force
        // is on.
        assertEquals(List.of("Bob particles: " + SMALL_BOX), particlesAfter(out.subList(personal, out.size()), "tick 5", "Bob"));
        assertEquals(List.of(), particlesAfter(out.subList(personal, out.size()), "tick 5", "Alice"));
        int forced = out.indexOf("> Alice /world-protection visualize force on");
        for (String player : List.of("Alice", "Bob", "Dave", "Erin")) {
            // Each overworld player, including Erin who joined with the preview off, gets exactly
            // one box line from the forced visualisation.
            assertEquals(List.of(player + " particles: " + SMALL_BOX), particlesAfter(out.subList(forced, out.size()), "tick 5", player));
        }
        // Carol is in another dimension, so neither the forced display nor her own request draws
        // the overworld box for her.
        assertFalse(out.stream().anyMatch(line -> line.startsWith("Carol particles")));
        assertPrinted(out, "Bob chat: Personal radius visualization shown for 1 saved region in minecraft:overworld.",
                "Bob chat: Unknown or wrong argument at position 27: world-protection visualize <--",
                "Alice chat: Forced radius visualization enabled for everyone in minecraft:overworld (1 saved region).",
                "Carol chat: Personal radius visualization shown for 0 saved regions in minecraft:the_nether.");
        // The last tick comes after force off and Bob's second visualize, and it must carry no
        // particle line for anyone.
        int last = out.lastIndexOf("> tick 5");
        assertFalse(out.subList(last, out.size()).stream().anyMatch(line -> line.contains(" particles: ")));
    }

    @Test
    void refusesNonOperatorsAndBadInput() throws Exception {
        // Position 17 points just past "world-protection", so a non-operator sees it as an unknown
        // command. Radii 0 and 513 fall outside 1..512, and a radius cannot be combined with a
        // username. Delete and undo with nothing selected or recorded only print help, and Bob's
        // last use still passes.
        List<String> out = run(folder, "join Alice 4", "join Bob",
                "Bob /world-protection enabled", "Bob /world-protection list",
                "Alice /world-protection enabled r=0", "Alice /world-protection enabled r=513",
                "Alice /world-protection enabled r=5 Bob", "Alice /world-protection delete",
                "Alice /world-protection undo", "Bob use 1 64 1");
        assertPrinted(out,
                "Bob chat: Unknown or wrong argument at position 17: world-protection <--",
                "Bob chat: Unknown or wrong argument at position 17: world-protection <--",
                "Alice chat: Radius must be between 1 and 512 blocks.",
                "Alice chat: Radius must be between 1 and 512 blocks.",
                "Alice chat: Use: /world-protection enabled [username] [r=[number] or r=number]",
                "Alice chat: First use /world-protection visualize, then right-click the border you want to delete.",
                "Alice chat: There is no world-protection action to undo.",
                "= Bob uses minecraft:air at [1, 64, 1]: PASS");
    }
}
