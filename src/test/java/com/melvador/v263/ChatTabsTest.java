package com.melvador.v263;

import static com.melvador.v263.ClientScript.count;
import static com.melvador.v263.ClientScript.printedAfter;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Chat tabs in the client program: player chat and system messages apart, the HUD notice, switching. */
class ChatTabsTest {
    /**
     * The reply to /home set, counted in the HUD.
     */
    private static final String HOME_SET = "Home set in minecraft:overworld at";
    private static List<String> output;

    @BeforeAll
    static void play(@TempDir Path folder) throws Exception {
        // The hud echoes are: 1 on the Chat tab, 2 after switching to System, 3 back on Chat, and
        // 4 after Alice's own command.
        output = ClientScript.run(folder,
                "server: join Bob",
                "server: Bob chat hello",
                "server: Alice /home set",
                "wait 10",
                "hud",
                "chat",
                "screen",
                // The tab strip sits on the topmost chat line shown: one line, so at y 180..191; System
                // is the second tab.
                "click 40 185",
                "hud",
                "server: Bob chat again",
                "wait 10",
                "screen",
                // Now three lines of the system message: the strip at y 164..175; Chat is the first tab.
                "click 10 170",
                "hud",
                "key escape",
                "say /home set",
                "wait 10",
                "hud");
    }

    @Test
    void messagesLandInTheirTabs() {
        // The Chat tab shows player chat only. The system reply waits as unseen.
        List<String> hud = printedAfter(output, "hud", 1);
        assertEquals(1, count(hud, "<Bob> hello"), String.join("\n", output));
        assertEquals(0, count(hud, HOME_SET));
        assertEquals(1, count(hud, "1 new in System"));
        assertEquals(1, count(printedAfter(output, "screen", 1), "System (1)"));
        hud = printedAfter(output, "hud", 2);
        assertEquals(0, count(hud, "<Bob> hello"));
        // A command shows the system tab: its reply is seen, player chat is not, and nothing is unseen.
        hud = printedAfter(output, "hud", 4);
        assertEquals(2, count(hud, HOME_SET), String.join("\n", output));
        assertEquals(0, count(hud, "<Bob> hello"));
        assertEquals(0, hud.stream().filter(line -> line.contains(" new in ")).count());
    }

    @Test
    void aMessageInAHiddenTabIsNeitherLostNorDoubled() {
        assertEquals(1, count(printedAfter(output, "hud", 2), HOME_SET), String.join("\n", output));
        // Bob's second line, sent while System was shown, is counted as unseen on the Chat tab.
        assertEquals(1, count(printedAfter(output, "screen", 2), "Chat (1)"));
        List<String> hud = printedAfter(output, "hud", 3);
        // Back on Chat, both of Bob's lines show once each, and no system reply does.
        assertEquals(1, count(hud, "<Bob> hello"), String.join("\n", output));
        assertEquals(1, count(hud, "<Bob> again"));
        assertEquals(0, count(hud, HOME_SET));
    }
}
