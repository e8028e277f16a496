package com.melvador.v263;

import static com.melvador.v263.ClientScript.printedAfter;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The chat input in the readable font (the game's uniform font, 5 wide a character; the default is 6)
 * in the client program: the text, its command colours, the suggestions and the cursor.
 */
class ReadableChatFontTest {
    private static List<String> output;

    @BeforeAll
    static void type(@TempDir Path folder) throws Exception {
        // The screen echoes are: 1 a partial command with its suggestion, 2 an unknown command, 3
        // a line longer than the box, and 4 after a click into it.
        output = ClientScript.run(folder,
                "chat /home se",
                "wait 10",
                "screen",
                "key escape",
                "chat /xyz",
                "wait 10",
                "screen",
                "key escape",
                "chat",
                "type The quick brown fox jumps over the lazy dog and keeps running",
                "screen",
                "key home",
                "click 60 232",
                "type X",
                "screen");
    }

    @Test
    void inputAndSuggestionsDrawInTheReadableFont() {
        // "/home se" is 8 characters at 5 wide, so 40 wide from x 4 to 44. The suggested "t" and
        // the cursor follow at 44, and the two colour runs cover 6 and 2 of the 8 characters. The
        // suggestion box is 17 wide: "set" at 15 plus a pixel on each side.
        assertDrawn(printedAfter(output, "screen", 1),
                "text 4.0,228.0 44.0,237.0 #FFE0E0E0 [uniform] \"/home se\" #AAAAAA:6 #FF5555:2",
                "text 44.0,228.0 49.0,237.0 #FF808080 [uniform] \"t\"",
                "fill 44.0,227.0 45.0,237.0 #FFD0D0D0",
                "fill 33.0,213.0 50.0,225.0 #D0000000",
                "text 34.0,215.0 49.0,224.0 #FFFFFF00 [uniform] \"set\"");
        // "/xyz" is 4 × 5 = 20 wide, from 4 to 24. "Unknown command" is 15 characters, so 75 wide,
        // from 4 to 79.
        assertDrawn(printedAfter(output, "screen", 2),
                "text 4.0,228.0 24.0,237.0 #FFE0E0E0 [uniform] \"/xyz\" #AAAAAA:1 #FF5555:3",
                "fill 3.0,213.0 80.0,225.0 #D0000000",
                "text 4.0,215.0 79.0,224.0 #FFFFFFFF [uniform] \"Unknown command\" #FF5555:15");
    }

    /**
     * The click at x 60 is 56 right of the text's start, 11.2 characters in, so the cursor goes
     * after the 11th. Once X is typed, the cursor sits after 12 characters: 4 + 12 × 5 = 64.
     */
    @Test
    void theCursorStaysOnTheTextWhenItScrolls() {
        // 36 characters fit in the box (180 of 183 wide); the end is shown with the cursor after it.
        assertDrawn(printedAfter(output, "screen", 3),
                "text 4.0,228.0 184.0,237.0 #FFE0E0E0 [uniform] \" over the lazy dog and keeps running\"",
                "fill 184.0,227.0 185.0,237.0 #FFD0D0D0");
        // A click 56 right of the text's start puts the cursor after the 11th character.
        assertDrawn(printedAfter(output, "screen", 4),
                "text 4.0,228.0 184.0,237.0 #FFE0E0E0 [uniform] \"The quick bXrown fox jumps over the \"",
                "fill 64.0,227.0 65.0,237.0 #FFD0D0D0");
    }

    private static void assertDrawn(List<String> printed, String... draws) {
        for (String draw : draws) {
            // Draw lines are printed indented by two spaces, and each must appear exactly as
            // given.
            assertTrue(printed.contains("  " + draw), draw + "\n--- output:\n" + String.join("\n", output));
        }
    }
}
