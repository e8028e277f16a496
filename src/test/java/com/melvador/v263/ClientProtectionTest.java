/*
 * Runs the client program joined to the server program through ClientScript.run and checks, from
 * the log lines both print, how world protection acts on the client. The first test protects an
 * area around Alice and checks her attacks, item use and chest clicks inside it, outside it, and
 * after she reconnects to the server started without the mod. The second test has Alice, as an
 * operator, move one edge of a radius by right-clicking.
 */
package com.melvador.v263;

import static com.melvador.v263.ServerScript.assertPrinted;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The client's side of world protection, through the client program joined to the server program. */
class ClientProtectionTest {
    /**
     * Start of each client log line about one of Alice's actions; every expected line adds the
     * action and its PASS or FAIL result.
     */
    private static final String LOG = "INFO Minecraft - Alice ";

    /**
     * JUnit gives each test a new empty folder, so the world, config and client directories start
     * fresh.
     */
    @TempDir Path folder;

    @Test
    void protectedClientRefusesAttacksItemUseAndTakingItemsUntilItLeavesTheAreaOrTheServer() throws Exception {
        // Op turns on r=4 protection, includes Alice and leaves. Alice then acts inside the area,
        // again at x 10.5, back inside, and last on the plain server reached through PLAIN_PORT.
        ClientScript.Output out = ClientScript.run(folder, List.of(),
                "server: join Op 4", "server: setblock 0 65 3 stone", "server: setblock 10 65 3 stone",
                "server: setblock 2 64 0 chest minecraft:diamond 5", "server: spawn villager 0.5 64 -1.5",
                "server: Op /world-protection enabled r=4", "server: Op /world-protection include Alice",
                "server: Op leave", "wait 10",
                "attack", "look 180 0", "attack", "look 0 -90", "use",
                // The chest opens; slot 0 is taken and put back, the drop into inventory slot 27 is refused.
                "look -90 29", "use", "wait 10", "click 140 60", "click 140 126", "click 140 60", "key escape",
                "move 10.5 64 0.5 0 0", "wait 10", "attack", "look 0 -90", "use",
                "move 0.5 64 0.5 0 0", "wait 10", "attack",
                "leave", "wait 5", "connect 127.0.0.1:PLAIN_PORT", "use");
        // The order matters here: three refusals inside the area, two passes at x 10.5, a refusal
        // back inside, and a pass on the plain server.
        assertPrinted(out.client(), LOG + "attacks minecraft:stone at [0, 65, 3]: FAIL",
                LOG + "attacks AbstractVillager at (0.5, 64.0, -1.5): FAIL", LOG + "uses the held item: FAIL",
                LOG + "attacks minecraft:stone at [10, 65, 3]: PASS", LOG + "uses the held item: PASS",
                LOG + "attacks minecraft:stone at [0, 65, 3]: FAIL", LOG + "uses the held item: PASS");
        assertPrinted(out.server(), "INFO ServerConnectionListener - Alice uses minecraft:chest at [2, 64, 0]: SUCCESS");
        // Only the take and the put-back of slot 0 reach the server; the refused drop into slot 27
        // sends no click at all.
        assertEquals(List.of("INFO ServerConnectionListener - Alice clicks slot 0 (PICKUP 0) in menu 1",
                "INFO ServerConnectionListener - Alice clicks slot 0 (PICKUP 0) in menu 1"),
                out.server().stream().filter(line -> line.contains(" clicks slot ")).toList());
    }

    @Test
    void operatorEditingARadiusMovesItsEdgeByRightClickingIntoAir() throws Exception {
        // The first use comes before radius mode starts. The next two uses select an edge and then
        // save it after Alice moves to x 2.5.
        ClientScript.Output out = ClientScript.run(folder, List.of("--op", "Alice"),
                "use", "say /world-protection enabled r=8", "wait 10", "look -45 0", "use", "wait 10",
                "move 2.5 64 0.5", "use", "wait 10");
        assertPrinted(out.client(), LOG + "uses the held item: PASS",
                "INFO ChatComponent - [CHAT] Radius Mode started: protection enabled for all players.",
                "INFO ChatComponent - [CHAT] Protection edge selected. Only that edge moves; its lengthwise axis stays fixed.",
                "INFO ChatComponent - [CHAT] Radius saved from [-8, 56, -8] to [10, 72, 8].");
        // Only the first use is logged as a held-item use; the two uses that edit the radius add
        // no such line.
        assertEquals(1, out.client().stream().filter(line -> line.startsWith(LOG + "uses")).count());
    }
}
