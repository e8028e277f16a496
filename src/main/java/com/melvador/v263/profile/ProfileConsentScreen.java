/*
 * Shows a server's mod profile for the player to accept or decline, with a wrapped header and
 * warning, a scrolling list of added, removed and unchanged mods carrying provider links and
 * verification status, and accept and decline buttons. The shorter constructors chain into the
 * last one. The mod comparison arrives later through comparisonReady or comparisonFailed, which
 * rebuild the layout and refresh the accept button. layout flattens every row into wrappedLines;
 * drawing, scrolling, keys and link clicks all index that list through scroll. Any outcome passes
 * once through answer, answerZeroProfile or tick, which run expired instead whenever
 * connectionAvailable reports false.
 */
package com.melvador.v263.profile;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;

import org.lwjgl.sdl.SDLMouse;

final class ProfileConsentScreen extends Screen {
    /**
     * Used as the warning when localRuntime is false; layout moves it into the list instead of the
     * header when the screen is too short.
     */
    private static final String WARNING = "JARs run code on your computer. Accept only if you trust this server. If files need changing, Minecraft restarts into a temporary profile; your normal mods stay untouched. Client settings and shader packs stay local and carry across profiles. This client independently checks published file identities before download, then checks the received bytes again before use. Hashes go to the linked providers, not JARs. A published match is NOT a malware scan.";
    private final ProfileManifest manifest;
    private final String targetServer;
    /**
     * Receives (accepted, remember), and only from answer.
     */
    private final BiConsumer<Boolean, Boolean> callback;
    /**
     * When non-null, the second button reads "Enter with no Mods" and runs this instead of
     * declining.
     */
    private final Runnable zeroProfile;
    private final BooleanSupplier connectionAvailable;
    private final Runnable expired;
    /**
     * Stays null until comparisonReady; canAccept returns false while it is null.
     */
    private List<ProfileModDiff.Entry> comparison;
    /**
     * Single-line rows are scaled down to fit one line, while other rows are word-wrapped; the
     * two-argument constructor makes a wrapped row.
     */
    private record Row(Component text, int background, boolean singleLine) {
        private Row(Component text, int background) { this(text, background, false); }
    }
    /**
     * One drawn line, 11 pixels tall. Its scale is used both to draw it and to turn a click
     * position back into text units.
     */
    private record WrappedRow(FormattedCharSequence text, int background, float scale) {}
    private final List<WrappedRow> wrappedLines = new ArrayList<>();
    private final List<FormattedCharSequence> headerLines = new ArrayList<>();
    private String comparisonError;
    /**
     * Set by layout. scroll is the index in wrappedLines of the first visible line.
     */
    private int left; private int right; private int listTop; private int listBottom; private int scroll;
    /**
     * answered guarantees a single outcome. remember is toggled by the first-run checkbox and
     * passed to the callback. reusable comes from comparisonReady.
     */
    private boolean answered; private boolean remember; private boolean reusable;
    /**
     * Null means verification has not finished. Map.copyOf throws on null keys or values.
     */
    private final Map<String, ModPageVerifier.Result> verification;
    private final boolean firstReview;
    private final boolean localRuntime;
    private final boolean serverDisagreement;
    /**
     * acceptButton is kept so its enabled state and label can be refreshed after init.
     */
    private boolean acknowledgeUnverified; private Button acceptButton;

    ProfileConsentScreen(ProfileManifest manifest, String targetServer,
            BooleanSupplier connectionAvailable, Runnable expired, BiConsumer<Boolean, Boolean> callback) {
        // Defaults in this chain are: no verification, firstReview false, no zeroProfile, and
        // localRuntime false.
        this(manifest, targetServer, connectionAvailable, expired, callback, null);
    }
    ProfileConsentScreen(ProfileManifest manifest, String targetServer,
            BooleanSupplier connectionAvailable, Runnable expired,
            BiConsumer<Boolean, Boolean> callback, Map<String, ModPageVerifier.Result> verification) {
        this(manifest, targetServer, connectionAvailable, expired, callback, verification, false);
    }
    ProfileConsentScreen(ProfileManifest manifest, String targetServer,
            BooleanSupplier connectionAvailable, Runnable expired,
            BiConsumer<Boolean, Boolean> callback, Map<String, ModPageVerifier.Result> verification,
            boolean firstReview) {
        this(manifest, targetServer, connectionAvailable, expired, callback, verification,
                firstReview, null);
    }
    ProfileConsentScreen(ProfileManifest manifest, String targetServer,
            BooleanSupplier connectionAvailable, Runnable expired,
            BiConsumer<Boolean, Boolean> callback, Map<String, ModPageVerifier.Result> verification,
            boolean firstReview, Runnable zeroProfile) {
        this(manifest, targetServer, connectionAvailable, expired, callback, verification,
                firstReview, zeroProfile, false);
    }
    ProfileConsentScreen(ProfileManifest manifest, String targetServer,
            BooleanSupplier connectionAvailable, Runnable expired,
            BiConsumer<Boolean, Boolean> callback, Map<String, ModPageVerifier.Result> verification,
            boolean firstReview, Runnable zeroProfile, boolean localRuntime) {
        // The warning title is used only when neither firstReview nor localRuntime is set.
        super(ProfileUi.text(!firstReview && !localRuntime
                ? "Verification warning - review before continuing" : "Server Mod Profile Consent"));
        this.localRuntime=localRuntime;
        this.manifest=manifest; this.targetServer=targetServer; this.callback=callback;
        this.connectionAvailable=connectionAvailable; this.expired=expired;
        this.verification=verification == null ? null : Map.copyOf(verification);
        this.firstReview=firstReview; this.zeroProfile=zeroProfile;
        // Computed once here, so it stays false when the screen is built with null verification.
        this.serverDisagreement=verification != null
                && ProfileVerification.differsFromServer(manifest, verification);
    }

    /**
     * font is null before init, which runs layout itself, so layout is done here only once the
     * screen is open. The accept button's state and label are then refreshed from the new
     * comparison and reusable flag.
     */
    void comparisonReady(List<ProfileFile> active, boolean reusable) {
        comparison = ProfileModDiff.compare(active, manifest.files());
        this.reusable = reusable; if (font != null) layout();
        if (acceptButton != null) { acceptButton.active = canAccept();
            acceptButton.setMessage(ProfileUi.text(acceptLabel())); }
    }
    void comparisonFailed() {
        comparisonError = "Could not compare the active mods. Decline and reconnect to try again.";
        if (font != null) layout();
    }

    /**
     * layout must run first, because left and right place every button.
     */
    @Override protected void init() {
        layout();
        // With left 100 and right 660, firstReview splits the 560 pixels into two 278-pixel
        // checkboxes, and the acknowledgement box starts at 382; otherwise it takes the full
        // width.
        int checkboxWidth=firstReview ? ((right-left)-4)/2 : right-left;
        int acknowledgementLeft=firstReview ? left+checkboxWidth+4 : left;
        if (firstReview) addRenderableWidget(ProfileUi.button(left, height-44, checkboxWidth, 14,
                (remember ? "[x] " : "[ ] ") + "Do not show again unless this profile changes",
                false, b -> { remember = !remember;
                    b.setMessage(ProfileUi.text((remember ? "[x] " : "[ ] ") + "Do not show again unless this profile changes")); }));
        // No acknowledgement button is added for localRuntime, because canAccept ignores
        // acknowledgement in that mode. Toggling it re-evaluates whether accepting is allowed.
        if (!localRuntime) addRenderableWidget(ProfileUi.button(acknowledgementLeft, height-44, checkboxWidth, 14,
                acknowledgementLabel(), false, b -> { acknowledgeUnverified=!acknowledgeUnverified;
                    b.setMessage(ProfileUi.text(acknowledgementLabel())); if(acceptButton!=null) acceptButton.active=canAccept(); }));
        int buttonWidth=((right - left) - 4) / 2;
        acceptButton=addRenderableWidget(ProfileUi.button(left, height - 26,
                buttonWidth, 18, acceptLabel(), true, button -> answer(true)));
        acceptButton.active=canAccept();
        addRenderableWidget(ProfileUi.button(left + buttonWidth + 4, height - 26,
                buttonWidth, 18, zeroProfile == null ? "Decline" : "Enter with no Mods", false,
                button -> { if (zeroProfile == null) answer(false); else answerZeroProfile(); }));
    }
    /**
     * Checked in order: pending verification, any MISMATCH, server disagreement, any UNVERIFIED.
     * Only the disagreement and unverified cases show a checkbox mark; the others are plain
     * notices.
     */
    private String acknowledgementLabel() {
        if (verification == null) return "Verification must finish before accepting";
        return blocked() ? "Switch blocked — a file or published identity does not match"
                : serverDisagreement
                ? (acknowledgeUnverified ? "[x] " : "[ ] ") + "I understand the server and client checks disagree"
                : hasUnverified()
                ? (acknowledgeUnverified ? "[x] " : "[ ] ") + "I understand unverified JARs may NOT be from these pages"
                : "Published match means matching bytes — not safe code";
    }
    private boolean blocked() { return verification != null && verification.values().stream()
            .anyMatch(r -> r.state() == ModPageVerifier.State.MISMATCH); }
    private boolean hasUnverified() { return verification != null && verification.values().stream()
            .anyMatch(r -> r.state() == ModPageVerifier.State.UNVERIFIED); }
    /**
     * localRuntime needs only the comparison. Otherwise verification must be finished with no
     * MISMATCH, and the acknowledgement is required if any file is UNVERIFIED or the server
     * disagrees.
     */
    private boolean canAccept() { return comparison != null && (localRuntime || (verification != null && !blocked()
            && (!(hasUnverified() || serverDisagreement) || acknowledgeUnverified))); }
    private String acceptLabel() { return blocked() ? "Blocked"
                : reusable ? "Accept and join (no restart)"
                : firstReview ? "Accept and download" : "Accept and switch"; }

    /**
     * The panel is at most 560 pixels wide and keeps at least a 12-pixel margin. At width 800,
     * left is 120, right is 680 and contentWidth is 542.
     */
    private void layout() {
        left = Math.max(12, width / 2 - 280); right = Math.min(width - 12, width / 2 + 280);
        int contentWidth = right - left - 18;
        headerLines.clear();
        headerLines.addAll(ProfileUi.wrap(font, "Server: " + safe(targetServer)
                + " | " + safe(manifest.displayName()), contentWidth, ProfileUi.SMALL));
        // The runtime line is shown only when the manifest targets a runtime other than the
        // current one.
        if (!manifest.runtimeTarget().isCurrent()) {
            headerLines.addAll(ProfileUi.wrap(font, "Minecraft " + manifest.runtimeTarget().minecraft()
                    + " / Fabric " + manifest.runtimeTarget().loader()
                    + " (locally approved runtime)", contentWidth, ProfileUi.SMALL));
        }
        String warningText=localRuntime
                ? "Use your locally approved Minecraft installation and the exact same Server Enhancements JAR. No runtime or mod is downloaded from this server. The destination mod profile is reviewed separately after reconnecting. Your original client remains available if switching fails."
                :WARNING;
        List<FormattedCharSequence> warning=ProfileUi.wrap(font,warningText,contentWidth,ProfileUi.SMALL);
        // Header lines are 8 pixels each, below a 32-pixel offset. At height 240 the budget is
        // 120, so more than 11 header and warning lines make the screen compact and move the
        // warning into the list.
        boolean compact=32+(headerLines.size()+warning.size())*8>height-120;
        if (!compact)headerLines.addAll(warning);
        // The header starts at y 30 and is followed by a 7-pixel gap. The list stops 49 pixels
        // above the bottom, leaving room for the two button rows.
        listTop = 30 + headerLines.size() * 8 + 7; listBottom = height - 49;
        wrappedLines.clear(); List<Row> rows = new ArrayList<>();
        if (zeroProfile != null) rows.add(new Row(ProfileUi.text("Mods are suggested here. Enter with no Mods uses only your local Server Enhancements bootstrap and its Fabric support."), 0));
        if (serverDisagreement) rows.add(new Row(ProfileUi.text("WARNING: Server and client verification results differ; affected mods are marked below.")
                .copy().withStyle(ChatFormatting.YELLOW), 0xB0702528));
        if (!localRuntime && manifest.serverChecks().isEmpty())
            rows.add(new Row(ProfileUi.text("No server verification report was supplied; results below are this client's independent checks."), 0));
        if (firstReview) rows.add(new Row(ProfileUi.text("Pre-download results identify the intended published file. The actual delivery is checked again after acceptance."), 0));
        if (reusable) rows.add(new Row(ProfileUi.text("All files match. Accepting joins with this instance — no download or restart."), 0));
        if (compact) rows.add(new Row(ProfileUi.text(warningText), 0));
        if (comparison == null) rows.add(new Row(ProfileUi.text(comparisonError == null ? "Comparing currently loaded mods…" : comparisonError), 0));
        else for (ProfileModDiff.Change change : ProfileModDiff.Change.values()) {
            List<ProfileModDiff.Entry> group = comparison.stream().filter(entry -> entry.change() == change).toList();
            if (group.isEmpty()) continue;
            String heading = switch (change) {
                case ADDED -> "Added on this server";
                case REMOVED -> "Removed from the active profile (original files kept)";
                case UNCHANGED -> "Unchanged on this server";
            };
            rows.add(new Row(ProfileUi.text(heading).copy().withStyle(ChatFormatting.AQUA), 0));
            for (ProfileModDiff.Entry entry : group) {
                Component name = ProfileUi.text(modName(entry.file().path()));
                // Removed mods are struck through. They get no links and no status, only a
                // [REMOVE] tag.
                if (change == ProfileModDiff.Change.REMOVED) name = name.copy().withStyle(ChatFormatting.STRIKETHROUGH);
                MutableComponent content = ProfileUi.text("").copy().append(name).append(" - ");
                int background = switch (change) {
                    case ADDED -> ProfileUi.ADD; case REMOVED -> ProfileUi.REMOVE; case UNCHANGED -> 0;
                };
                if (change != ProfileModDiff.Change.REMOVED) {
                    ModPage page = manifest.modPages().get(entry.file().path());
                    if (page != null) {
                        // Each provider name becomes an underlined link to its page, with " | "
                        // between links. URI.create throws on a malformed url.
                        for (int i = 0; i < page.links().size(); i++) {
                            if (i > 0) content.append(" | ");
                            ModPage link = page.links().get(i);
                            content.append(ProfileUi.text(link.provider()).copy()
                                    .withStyle(style -> style.withColor(ChatFormatting.AQUA)
                                            .withUnderlined(true)
                                            .withClickEvent(new ClickEvent.OpenUrl(URI.create(link.url())))));
                        }
                        content.append(" ");
                    }
                    ModPageVerifier.Result result = verification == null
                            ? null : verification.get(entry.file().path());
                    boolean disagreement=verificationDisagreement(entry.file().path(),result);
                    // Precedence: local runtime, then pending verification, then a disagreement
                    // (unless the file is a MISMATCH, which keeps its own tag), then the plain
                    // state.
                    String status = localRuntime ? "[LOCAL APPROVED BYTES]" : result == null ? "[VERIFYING]" : disagreement && result.state() != ModPageVerifier.State.MISMATCH ? "[" + (result.state()==ModPageVerifier.State.MATCHED?"PUBLISHED MATCH":"UNVERIFIED")+" — CHECKS DISAGREE]" : switch (result.state()) {
                        case MATCHED -> "[PUBLISHED MATCH]";
                        case UNVERIFIED -> "[UNVERIFIED]";
                        case MISMATCH -> "[MISMATCH]";
                    };
                    // The color follows the underlying state, so a disagreeing published match is
                    // still green.
                    ChatFormatting color = localRuntime ? ChatFormatting.GREEN : result == null
                            ? ChatFormatting.YELLOW : result.state() == ModPageVerifier.State.UNVERIFIED
                            ? ChatFormatting.YELLOW : result.state() == ModPageVerifier.State.MATCHED
                            ? ChatFormatting.GREEN : ChatFormatting.RED;
                    content.append(ProfileUi.text(status).copy().withStyle(color));
                } else content.append(ProfileUi.text("[REMOVE]").copy().withStyle(ChatFormatting.RED));
                // Mod rows are single-line, so long names shrink instead of wrapping.
                rows.add(new Row(content, background, true));
            }
        }
        // Non-JAR files are listed whether or not the comparison has finished.
        List<ProfileFile> otherFiles = manifest.files().stream().filter(file -> !ProfileModDiff.isJar(file)).toList();
        if (!otherFiles.isEmpty()) {
            rows.add(new Row(ProfileUi.text("Other destination files").copy().withStyle(ChatFormatting.AQUA), 0));
            otherFiles.forEach(file -> rows.add(new Row(ProfileUi.text(safe(file.path()) + "  ("
                    + readableSize(file.size()) + ") — server-supplied, not publisher-verified"), 0)));
        }
        for (Row row : rows) {
            if (row.singleLine()) {
                // With contentWidth 542 and a text width of 800, the scale is 540/800 = 0.675,
                // capped at BODY. Math.max(1, ...) avoids dividing by zero for empty text.
                float scale = Math.min(ProfileUi.BODY, (contentWidth - 2F) / Math.max(1, font.width(row.text())));
                wrappedLines.add(new WrappedRow(row.text().getVisualOrderText(), row.background(), scale));
                continue;
            }
            // The wrap width is divided by BODY so that lines drawn at BODY scale fill
            // contentWidth.
            int wrapWidth = Math.max(1, (int) (contentWidth / ProfileUi.BODY));
            font.split(row.text(), wrapWidth).forEach(line -> wrappedLines.add(new WrappedRow(line, row.background(), ProfileUi.BODY)));
        }
        // The line count may have shrunk, so scroll is clamped to stay in range.
        scroll = Math.min(scroll, maximumScroll());
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float deltaTicks) {
        super.extractRenderState(graphics, mouseX, mouseY, deltaTicks);
        ProfileUi.centered(graphics, font, title.getString(), width / 2F, 12, ProfileUi.TITLE, 0xFFFFFFFF);
        for (int i = 0; i < headerLines.size(); i++) ProfileUi.draw(graphics, font,
                headerLines.get(i), left + 8, 30 + i * 8, ProfileUi.SMALL, 0xFFD5D8DE);
        graphics.fill(left, listTop - 3, right, listBottom, ProfileUi.PANEL);
        graphics.outline(left, listTop - 3, right - left, listBottom - listTop + 3, ProfileUi.BORDER);
        // Clips lines that are scaled or wrapped past the panel edges.
        graphics.enableScissor(left + 1, listTop, right - 1, listBottom - 1);
        for (int i = scroll; i < Math.min(wrappedLines.size(), scroll + visibleRows()); i++) {
            WrappedRow row = wrappedLines.get(i); int y=listTop+(i-scroll)*11;
            if (row.background() != 0) {
                graphics.fill(left+2,y,right - 6,y+11,row.background());
                // A one-pixel stripe on the left edge uses one color for ADD rows and another for
                // every other colored row.
                graphics.fill(left+2,y,left+3,y+11,row.background()==ProfileUi.ADD ? 0xFFFFC857 : 0xFFFF6464);
            }
            ProfileUi.draw(graphics,font,row.text(),left+7,y+1,row.scale(),0xFFF0F0F0);
        }
        graphics.disableScissor();
        // With a track of 200, 18 visible lines and 60 lines in all, the thumb is max(7, 60) = 60.
        // maximumScroll is 42, so at scroll 21 the thumb sits at listTop + 140*21/42 = listTop +
        // 70.
        if (maximumScroll() > 0) { int track = listBottom - listTop - 2; int thumb = Math.max(7, track * visibleRows() / wrappedLines.size()); int y = listTop + (track - thumb) * scroll / maximumScroll(); graphics.fill(right - 4, y, right - 2, y + thumb, ProfileUi.ACCENT); }
    }
    public boolean mouseScrolled(double mouseX, double mouseY,
            double horizontalAmount, double verticalAmount) {
        // Each wheel event moves 3 lines and ignores the amount's magnitude. A positive amount
        // moves toward the top.
        if (verticalAmount != 0 && maximumScroll() > 0) { scroll = Math.max(0, Math.min(maximumScroll(), scroll - (int) Math.signum(verticalAmount) * 3)); return true; }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }
    public boolean mouseClicked(MouseButtonEvent event, boolean repeated) {
        // Only a left click inside the list body is handled here. Any other click, or a click that
        // hits no listed link, goes to the default screen handling.
        if (event.button() == SDLMouse.SDL_BUTTON_LEFT && event.x() >= left + 7 && event.x() < right - 6 && event.y() >= listTop && event.y() < listBottom) {
            // Maps the click height to a wrapped line using the 11-pixel row height.
            int index = scroll + (int) ((event.y() - listTop) / 11D);
            if (index >= 0 && index < wrappedLines.size()) {
                WrappedRow row = wrappedLines.get(index);
                // Converts the click to unscaled font units measured from the text start at left +
                // 7.
                double target = (event.x() - left - 7D) / row.scale();
                int[] cursor = new int[] { 0 }; URI[] found = new URI[] { null };
                // Adds up codepoint widths to find the glyph under the click, keeping its OpenUrl
                // event if it has one.
                row.text().accept((position, style, codepoint) -> {
                    int next = cursor[0] + font.width(FormattedCharSequence.codepoint(codepoint, style));
                    if (target >= cursor[0] && target < next && style.getClickEvent() instanceof ClickEvent.OpenUrl link) found[0] = link.uri();
                    cursor[0] = next; return true;
                });
                // A URI opens, through the confirmation screen, only if it equals a link listed in
                // the manifest's mod pages.
                if (found[0] != null && manifest.modPages().values().stream().flatMap(page -> page.links().stream()).anyMatch(link -> link.url().equals(found[0].toString()))) {
                    ConfirmLinkScreen.confirmLinkNow(this, found[0], false); return true;
                }
            }
        }
        return super.mouseClicked(event, repeated);
    }
    public boolean keyPressed(KeyEvent event) {
        // Each handled key code maps to a scroll target: one line, one page, the top or the
        // bottom. The target is clamped before use.
        Integer next = switch (event.key()) {
            case 82 -> scroll - 1; case 81 -> scroll + 1; case 75 -> scroll - visibleRows();
            case 78 -> scroll + visibleRows(); case 74 -> 0; case 77 -> maximumScroll(); default -> null;
        };
        if (next != null) { scroll = Math.max(0, Math.min(maximumScroll(), next)); return true; }
        return super.keyPressed(event);
    }
    /**
     * Counts whole 11-pixel lines in the list, never fewer than 1.
     */
    private int visibleRows() { return Math.max(1, (listBottom - listTop - 2) / 11); }
    private int maximumScroll() { return Math.max(0, wrappedLines.size() - visibleRows()); }
    /**
     * Esc does nothing, while onClose counts as declining.
     */
    public boolean shouldCloseOnEsc() { return false; }
    public void onClose() { answer(false); }
    public boolean isPauseScreen() { return false; }
    /**
     * Only the first answer counts. An accept that is not allowed is ignored without setting
     * answered, so the player can still choose. If the connection is gone, expired runs instead of
     * the callback.
     */
    private void answer(boolean accept) { if (answered || (accept&&!canAccept())) return; answered = true; if (!connectionAvailable.getAsBoolean()){expired.run();return;} callback.accept(accept,remember); }
    private void answerZeroProfile() { if (answered) return; answered=true; if (!connectionAvailable.getAsBoolean()) { expired.run(); return; } zeroProfile.run(); }
    /**
     * Expires the screen once if the connection drops before any answer.
     */
    @Override public void tick() { super.tick(); if (!answered && !connectionAvailable.getAsBoolean()) { answered=true; expired.run(); } }
    /**
     * 1023 gives "1023 B", and 1536 gives "1.5 KiB". Formatting uses Locale.ROOT so the decimal
     * point never changes with the locale.
     */
    private static String readableSize(long bytes) {
        if (bytes<1024L) return bytes+" B"; if(bytes<1024L*1024L) return String.format(Locale.ROOT,"%.1f KiB",bytes/1024.0); return String.format(Locale.ROOT,"%.1f MiB",bytes/(1024.0*1024));
    }

    /**
     * Returns false when there is no result or the server sent no checks. A path missing from the
     * server checks counts as a disagreement, and otherwise the server and client state maps are
     * compared.
     */
    private boolean verificationDisagreement(String path,ModPageVerifier.Result result) {
        if(result==null||manifest.serverChecks().isEmpty())return false;
        Map<String,ModPageVerifier.State>server=manifest.serverChecks().get(path);
        return server==null||!server.equals(ProfileVerification.states(result));
    }

    /**
     * "mods/fabric-api-0.92.2+1.20.1.jar" loses its directory and extension, and the regex cuts
     * from the first hyphen followed by a version number, leaving "fabric-api". Splitting on
     * hyphens and underscores and capitalizing each part then gives "Fabric API".
     */
    private static String modName(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1); if (name.toLowerCase(Locale.ROOT).endsWith(".jar")) name = name.substring(0, name.length() - 4);
        name = name.replaceFirst("-(?=[vV]?\\d+(?:[._-]|$)).*$", ""); if (name.indexOf('-') >= 0 || name.indexOf('_') >= 0) {
            StringBuilder out = new StringBuilder(); for (String part : name.split("[-_]+")) if (!part.isEmpty()) { if (!out.isEmpty()) out.append(' ');
                out.append(part.equalsIgnoreCase("api") ? "API" : Character.toUpperCase(part.charAt(0)) + part.substring(1)); }
            // If every part was empty, as with "--", the name is kept as it was.
            if (!out.isEmpty()) name = out.toString();
        } return safe(name);
    }
    /**
     * Keeps at most 240 code points and turns control characters, format characters and the
     * Minecraft formatting sign § into '?'.
     */
    private static String safe(String value) { StringBuilder text = new StringBuilder(); value.codePoints().limit(240).forEach(c -> text.appendCodePoint(Character.isISOControl(c)||Character.getType(c)==Character.FORMAT||c=='§'?'?':c)); return text.toString(); }
}
