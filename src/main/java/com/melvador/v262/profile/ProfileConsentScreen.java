/*
 * Shows a modal review of a server's mod profile and turns the player's choice into a single
 * outcome. The constructor snapshots the verification results and works out once whether the
 * server and client checks disagree. Later, comparisonReady or comparisonFailed supply the diff
 * between the active and destination files, and layout rebuilds the header lines and the wrapped
 * list rows. Rendering, scrolling, keys and link clicks all read the shared wrappedLines list and
 * the scroll offset. Accept, decline, the no-mods choice, closing and the per-tick connection
 * check all go through the answered flag, so the first one to fire wins and the rest do nothing.
 */
package com.melvador.v262.profile;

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

import org.lwjgl.glfw.GLFW;

/**
 * Modal consent screen for switching to a server's mod profile. It cannot be dismissed with Escape.
 */
final class ProfileConsentScreen extends Screen {
	/**
	 * Drawn in the header when there is room, otherwise moved into the scrolling list;
	 * local-runtime mode shows different text instead.
	 */
	private static final String WARNING = "JARs run code on your computer. Accept only if you trust this server. If files need changing, Minecraft restarts into a temporary profile; your normal mods stay untouched. Client settings and shader packs stay local and carry across profiles. This client independently checks published file identities before download, then checks the received bytes again before use. Hashes go to the linked providers, not JARs. A published match is NOT a malware scan.";
	private final ProfileManifest manifest; private final String targetServer; private final BiConsumer<Boolean, Boolean> callback; private final Runnable zeroProfile; private final BooleanSupplier connectionAvailable;
	private final Runnable expired;
	/**
	 * Stays null until comparisonReady runs; while null, accepting is blocked and the list shows a
	 * progress or error row.
	 */
	private List<ProfileModDiff.Entry> comparison;
	/**
	 * Single-line rows are shrunk to fit on one line instead of wrapping, so each mod's name,
	 * links and status stay together.
	 */
	private record Row(Component text, int background, boolean singleLine) {
		private Row(Component text, int background) { this(text, background, false); }
	}
	/**
	 * One drawn list line; a background of 0 means no fill and no side stripe.
	 */
	private record WrappedRow(FormattedCharSequence text, int background, float scale) {}
	private final List<WrappedRow> wrappedLines = new ArrayList<>();
	private final List<FormattedCharSequence> headerLines = new ArrayList<>();
	private String comparisonError;
	/**
	 * scroll is the index of the first visible entry in wrappedLines; listTop and listBottom bound
	 * the list in pixels.
	 */
	private int left, right, listTop, listBottom, scroll; private boolean answered, remember; private boolean reusable;
	/**
	 * A null verification map means the checks have not finished, and it keeps the accept button
	 * disabled.
	 */
	private final java.util.Map<String, ModPageVerifier.Result> verification; private final boolean firstReview; private final boolean localRuntime; private final boolean serverDisagreement;
	private boolean acknowledgeUnverified; private Button acceptButton;

	/**
	 * The shorter constructors default to no verification, not a first review, no zero-profile
	 * option and not local runtime.
	 */
	ProfileConsentScreen(ProfileManifest manifest, String targetServer, BooleanSupplier connectionAvailable, Runnable expired, BiConsumer<Boolean, Boolean> callback) {
		this(manifest, targetServer, connectionAvailable, expired, callback, null);
	}

	ProfileConsentScreen(ProfileManifest manifest, String targetServer, BooleanSupplier connectionAvailable, Runnable expired, BiConsumer<Boolean, Boolean> callback, java.util.Map<String, ModPageVerifier.Result> verification) {
		this(manifest, targetServer, connectionAvailable, expired, callback, verification, false);
	}

	ProfileConsentScreen(ProfileManifest manifest, String targetServer, BooleanSupplier connectionAvailable, Runnable expired, BiConsumer<Boolean, Boolean> callback, java.util.Map<String, ModPageVerifier.Result> verification, boolean firstReview) {
		this(manifest, targetServer, connectionAvailable, expired, callback, verification, firstReview, null);
	}

	ProfileConsentScreen(ProfileManifest manifest, String targetServer, BooleanSupplier connectionAvailable, Runnable expired, BiConsumer<Boolean, Boolean> callback, java.util.Map<String, ModPageVerifier.Result> verification, boolean firstReview, Runnable zeroProfile) {
		this(manifest, targetServer, connectionAvailable, expired, callback, verification, firstReview, zeroProfile, false);
	}

	ProfileConsentScreen(ProfileManifest manifest, String targetServer, BooleanSupplier connectionAvailable, Runnable expired, BiConsumer<Boolean, Boolean> callback, java.util.Map<String, ModPageVerifier.Result> verification, boolean firstReview, Runnable zeroProfile, boolean localRuntime) {
		super(ProfileUi.text(firstReview || localRuntime ? "Server Mod Profile Consent" : "Verification warning - review before continuing"));
		this.localRuntime = localRuntime;
		// Map.copyOf takes a snapshot, so later changes to the caller's map do not reach this
		// screen.
		this.manifest=manifest; this.targetServer=targetServer; this.callback=callback; this.connectionAvailable=connectionAvailable; this.expired=expired; this.verification=verification == null ? null : java.util.Map.copyOf(verification); this.firstReview=firstReview; this.zeroProfile = zeroProfile;
		// Worked out once, from the results given at construction.
		serverDisagreement = verification != null && ProfileVerification.differsFromServer(manifest, verification);
	}

	/**
	 * font is null before init, so layout waits for init. The accept button is refreshed because
	 * the comparison gates canAccept and reusable changes the label.
	 */
	void comparisonReady(List<ProfileFile> active, boolean reusable) {
		comparison = ProfileModDiff.compare(active, manifest.files());
		this.reusable = reusable;
		if (font != null) layout();
		if (acceptButton != null) { acceptButton.active=canAccept(); acceptButton.setMessage(ProfileUi.text(acceptLabel())); }
	}

	/**
	 * comparison stays null, so accepting remains impossible and the error replaces the progress
	 * row.
	 */
	void comparisonFailed() { comparisonError = "Could not compare the active mods. Decline and reconnect to try again."; if (font != null) layout(); }

	/**
	 * layout runs first because the button positions depend on left and right. On a first review
	 * two toggles share a row: for a 560 px panel each is (560-4)/2 = 278 wide, and the second
	 * starts at left+282.
	 */
	@Override protected void init() {
		layout();
		int checkboxWidth=firstReview ? (right-left-4)/2 : right-left;
		int verificationLeft=firstReview ? left+checkboxWidth+4 : left;
		if (firstReview) {
			// The label is built from remember, so a rebuilt screen keeps the ticked state.
			addRenderableWidget(ProfileUi.button(left, height-44, checkboxWidth, 14, (remember ? "[x] " : "[ ] ")+"Do not show again unless this profile changes", false, button -> {
				remember = !remember;
				button.setMessage(ProfileUi.text((remember ? "[x] " : "[ ] ")+"Do not show again unless this profile changes"));
			}));
		}
		// Hidden for a local runtime, where canAccept ignores verification.
		if (!localRuntime) {
			addRenderableWidget(ProfileUi.button(verificationLeft, height-44, checkboxWidth, 14, acknowledgementLabel(), false, button -> {
				acknowledgeUnverified = !acknowledgeUnverified;
				button.setMessage(ProfileUi.text(acknowledgementLabel()));
				if (acceptButton != null) acceptButton.active = canAccept();
			}));
		}
		int choiceHalf=(right-left-4)/2;
		acceptButton=addRenderableWidget(ProfileUi.button(left,height-26,choiceHalf,18,acceptLabel(),true,b->answer(true)));
		acceptButton.active=canAccept();
		// When zeroProfile is given, this button enters with no mods instead of declining.
		addRenderableWidget(ProfileUi.button(left+choiceHalf+4,height-26,choiceHalf,18,zeroProfile == null ? "Decline" : "Enter with no Mods",false,b->{ if (zeroProfile == null) answer(false); else answerZeroProfile(); }));
	}
	/**
	 * Priority order: pending checks, then a blocking mismatch, then disagreement, then unverified
	 * files, then a plain notice. Only the disagreement and unverified labels show a checkbox, but
	 * the toggle flips acknowledgeUnverified in every case.
	 */
	private String acknowledgementLabel() { return verification == null ? "Verification must finish before accepting" : blocked() ? "Switch blocked — a file or published identity does not match" : serverDisagreement ? (acknowledgeUnverified ? "[x] " : "[ ] ") + "I understand the server and client checks disagree": hasUnverified() ? (acknowledgeUnverified ? "[x] " : "[ ] ") + "I understand unverified JARs may NOT be from these pages" : "Published match means matching bytes — not safe code"; }
	private boolean blocked() { return verification != null && verification.values().stream().anyMatch(r -> r.state() == ModPageVerifier.State.MISMATCH); }
	private boolean hasUnverified() { return verification != null && verification.values().stream().anyMatch(r -> r.state() == ModPageVerifier.State.UNVERIFIED); }
	/**
	 * A local runtime needs only the comparison. Otherwise verification must be done with no
	 * MISMATCH, and either everything matched without disagreement or the acknowledgement is
	 * ticked. For example, one UNVERIFIED file and no mismatch allows accepting only after
	 * ticking.
	 */
	private boolean canAccept() { return comparison != null && (localRuntime || verification != null && !blocked() && ((!hasUnverified() && !serverDisagreement) || acknowledgeUnverified)); }
	private String acceptLabel() { return blocked() ? "Blocked" : reusable ? "Accept and join (no restart)" : firstReview ? "Accept and download" : "Accept and switch"; }

	/**
	 * The panel is at most 560 px wide and centred, with a 12 px margin. At width 400: left =
	 * max(12, -80) = 12 and right = min(388, 480) = 388.
	 */
	private void layout() {
		left=Math.max(12,width/2-280); right=Math.min(width-12,width/2+280);
		int contentWidth=right-left-18;
		headerLines.clear();
		headerLines.addAll(ProfileUi.wrap(font, "Server: "+safe(targetServer)+" | "+safe(manifest.displayName()), contentWidth, ProfileUi.SMALL));
		if (!manifest.runtimeTarget().isCurrent()) headerLines.addAll(ProfileUi.wrap(font, "Minecraft "+manifest.runtimeTarget().minecraft()+" / Fabric "+manifest.runtimeTarget().loader()+" (locally approved runtime)", contentWidth, ProfileUi.SMALL));
		String warningText = localRuntime ? "Use your locally approved Minecraft installation and the exact same Server Enhancements JAR. No runtime or mod is downloaded from this server. The destination mod profile is reviewed separately after reconnecting. Your original client remains available if switching fails." : WARNING;
		List<FormattedCharSequence> warning=ProfileUi.wrap(font, warningText, contentWidth, ProfileUi.SMALL);
		// At 8 px per header line: with height 240 the limit is 120, and 32+(2+12)*8 = 144 exceeds
		// it, so the warning is moved into the list.
		boolean compact=32+(headerLines.size()+warning.size())*8>height-120;
		// listBottom leaves room for the two button rows below the list.
		if (!compact) headerLines.addAll(warning); listTop=30+headerLines.size()*8+7; listBottom=height-49;
		wrappedLines.clear();
		List<Row> rows = new ArrayList<>();
		if (zeroProfile != null) rows.add(new Row(ProfileUi.text("Mods are suggested here. Enter with no Mods uses only your local Server Enhancements bootstrap and its Fabric support."), 0));
		if (serverDisagreement) rows.add(new Row(ProfileUi.text("WARNING: Server and client verification results differ; affected mods are marked below.").copy().withStyle(ChatFormatting.YELLOW), 0xB0702528));
		if (!localRuntime && manifest.serverChecks().isEmpty()) rows.add(new Row(ProfileUi.text("No server verification report was supplied; results below are this client's independent checks."), 0));
		if (firstReview) rows.add(new Row(ProfileUi.text("Pre-download results identify the intended published file. The actual delivery is checked again after acceptance."), 0));
		if (reusable) rows.add(new Row(ProfileUi.text("All files match. Accepting joins with this instance — no download or restart."), 0));
		if (compact) rows.add(new Row(ProfileUi.text(warningText), 0));
		if (comparison == null) rows.add(new Row(ProfileUi.text(comparisonError == null ? "Comparing currently loaded mods…" : comparisonError), 0));
		else for (ProfileModDiff.Change change : ProfileModDiff.Change.values()) {
			List<ProfileModDiff.Entry> entries=comparison.stream().filter(e->e.change()==change).toList();
			if (entries.isEmpty()) continue;
			rows.add(new Row(ProfileUi.text(switch(change){ case ADDED -> "Added on this server"; case REMOVED -> "Removed from the active profile (original files kept)"; case UNCHANGED -> "Unchanged on this server";}).copy().withStyle(ChatFormatting.AQUA), 0));
			for (ProfileModDiff.Entry entry : entries) {
				Component name = ProfileUi.text(modName(entry.file().path()));
				if (change == ProfileModDiff.Change.REMOVED) name = name.copy().withStyle(ChatFormatting.STRIKETHROUGH);
				MutableComponent text = ProfileUi.text("").copy().append(name).append(" - ");
				int background = switch (change) { case ADDED -> ProfileUi.ADD; case REMOVED -> ProfileUi.REMOVE; case UNCHANGED -> 0; };
				// Removed files get no links and no verification status, only the REMOVE tag.
				if (change != ProfileModDiff.Change.REMOVED) {
					ModPage page = manifest.modPages().get(entry.file().path());
					if (page != null) {
						for (int link = 0; link < page.links().size(); link++) {
							if (link > 0) text.append(" | ");
							ModPage destination = page.links().get(link);
							text.append(ProfileUi.text(destination.provider()).copy().withStyle(style -> style.withColor(ChatFormatting.AQUA).withUnderlined(true).withClickEvent(new ClickEvent.OpenUrl(URI.create(destination.url())))));
						}
						text.append(" ");
					}
					ModPageVerifier.Result result = verification == null ? null : verification.get(entry.file().path());
					boolean disagreement = verificationDisagreement(entry.file().path(), result);
					// A local runtime always shows approved bytes and a missing result shows
					// VERIFYING. A disagreement is flagged on MATCHED or UNVERIFIED results, while
					// MISMATCH is shown plainly even when the checks disagree.
					String status = localRuntime ? "[LOCAL APPROVED BYTES]" : result == null ? "[VERIFYING]" : disagreement && result.state() != ModPageVerifier.State.MISMATCH ? "[" + (result.state() == ModPageVerifier.State.MATCHED ? "PUBLISHED MATCH" : "UNVERIFIED") + " — CHECKS DISAGREE]" : switch (result.state()) { case MATCHED -> "[PUBLISHED MATCH]"; case UNVERIFIED -> "[UNVERIFIED]"; case MISMATCH -> "[MISMATCH]";};
					// A disagreement does not change the colour; yellow marks pending or
					// unverified, green a match or local runtime, red a mismatch.
					ChatFormatting color = localRuntime ? ChatFormatting.GREEN : result == null || result.state() == ModPageVerifier.State.UNVERIFIED ? ChatFormatting.YELLOW : result.state() == ModPageVerifier.State.MATCHED ? ChatFormatting.GREEN : ChatFormatting.RED;
					text.append(ProfileUi.text(status).copy().withStyle(color));
				} else {
					text.append(ProfileUi.text("[REMOVE]").copy().withStyle(ChatFormatting.RED));
				}
				rows.add(new Row(text, background, true));
			}
		}
		// Non-JAR destination files are listed with their sizes and are never publisher-checked.
		List<ProfileFile> otherFiles = manifest.files().stream().filter(file -> !ProfileModDiff.isJar(file)).toList();
		if (!otherFiles.isEmpty()) {
			rows.add(new Row(ProfileUi.text("Other destination files").copy().withStyle(ChatFormatting.AQUA), 0));
			otherFiles.forEach(file -> rows.add(new Row(ProfileUi.text(safe(file.path())+"  ("+readableSize(file.size())+") — server-supplied, not publisher-verified"), 0)));
		}
		for (Row row : rows) if (row.singleLine()) {
			// The scale is capped at BODY and shrinks to fit. For example, with contentWidth 300
			// and text 400 px wide the scale is 298/400 = 0.745, if that is below BODY. Math.max
			// guards against a zero width.
			float scale = Math.min(ProfileUi.BODY, (contentWidth - 2F) / Math.max(1, font.width(row.text())));
			wrappedLines.add(new WrappedRow(row.text().getVisualOrderText(), row.background(), scale));
		} else for (FormattedCharSequence line : font.split(row.text(), Math.max(1, (int)(contentWidth/ProfileUi.BODY)))) wrappedLines.add(new WrappedRow(line, row.background(), ProfileUi.BODY));
		// Clamps scroll when a rebuilt list is shorter.
		scroll=Math.min(scroll,maximumScroll());
	}
	@Override public void extractRenderState(GuiGraphicsExtractor graphics,int mouseX, int mouseY,float delta){super.extractRenderState(graphics,mouseX,mouseY,delta);
		ProfileUi.centered(graphics,font,title.getString(),width/2f,12,ProfileUi.TITLE,-1);
		for(int i=0;i<headerLines.size();i++)ProfileUi.draw(graphics,font,headerLines.get(i),left+8,30+i*8,ProfileUi.SMALL,0xFFD5D8DE);
		graphics.fill(left,listTop-3,right,listBottom,ProfileUi.PANEL);graphics.outline(left,listTop-3,right-left,listBottom-listTop+3,ProfileUi.BORDER);
		graphics.enableScissor(left+1,listTop,right-1,listBottom-1);
		// List rows are 11 px tall. Rows with a background get a 1 px stripe, with one colour for
		// ADD and another for any other background.
		for(int i=scroll;i<Math.min(wrappedLines.size(),scroll+visibleRows());i++){WrappedRow row=wrappedLines.get(i);int y=listTop+(i-scroll)*11;if(row.background()!=0){graphics.fill(left+2,y,right-6,y+11,row.background());graphics.fill(left+2,y,left+3,y+11,row.background()==ProfileUi.ADD?0xFFFFC857:0xFFFF6464);}ProfileUi.draw(graphics,font,row.text(),left+7,y+1,row.scale(),0xFFF0F0F0);}
		graphics.disableScissor();
		// The thumb is proportional to the visible share, with a minimum of 7 px. For a 100 px
		// track, 9 visible rows and 30 lines: thumb = 30, max = 21, and scroll 7 puts it 70*7/21 =
		// 23 px down.
		if(maximumScroll()>0){int track=listBottom-listTop-2;int thumb=Math.max(7,track*visibleRows()/wrappedLines.size());int y=listTop+(track-thumb)*scroll/maximumScroll();graphics.fill(right-4,y,right-2,y+thumb,ProfileUi.ACCENT);}
	}
	/**
	 * Each wheel step moves three lines; the event is consumed only when the list can scroll.
	 */
	@Override public boolean mouseScrolled(double x,double y,double horizontal,double vertical){ if(vertical!=0&&maximumScroll()>0){scroll=Math.max(0,Math.min(maximumScroll(),scroll-(int)Math.signum(vertical)*3));return true;}return super.mouseScrolled(x,y,horizontal,vertical);} 
	/**
	 * Maps the click to a wrapped line, then divides x by that row's scale and sums code-point
	 * widths to find the styled character under the cursor. The link opens through a confirmation
	 * screen only if its URL equals one of the manifest's mod-page links.
	 */
	@Override public boolean mouseClicked(MouseButtonEvent event,boolean doubleClick){ if(event.button()==GLFW.GLFW_MOUSE_BUTTON_LEFT&&event.x()>=left+7&&event.x()<right-6&&event.y()>=listTop&&event.y()<listBottom){int index=scroll+(int)((event.y()-listTop)/11.0);if(index>=0&&index<wrappedLines.size()){WrappedRow row=wrappedLines.get(index);double x=(event.x()-left-7.0)/row.scale();int[] advance={0};URI[] destination={null};row.text().accept((position,style,codepoint)->{int end=advance[0]+font.width(FormattedCharSequence.codepoint(codepoint,style));if(x>=advance[0]&&x<end){ClickEvent clickEvent=style.getClickEvent();if(clickEvent instanceof ClickEvent.OpenUrl link)destination[0]=link.uri();}advance[0]=end;return true;});if(destination[0]!=null&&manifest.modPages().values().stream().flatMap(page->page.links().stream()).anyMatch(page->page.url().equals(destination[0].toString()))){ConfirmLinkScreen.confirmLinkNow(this,destination[0],false);return true;}}}return super.mouseClicked(event,doubleClick);} 
	/**
	 * The six handled keys move by one line, by one page, or to the first or last position,
	 * clamped to the scroll range.
	 */
	@Override public boolean keyPressed(KeyEvent event){Integer next=switch(event.key()){case 265->scroll-1;case 264->scroll+1;case 266->scroll-visibleRows();case 267->scroll+visibleRows();case 268->0;case 269->maximumScroll();default->null;};if(next!=null){scroll=Math.max(0,Math.min(maximumScroll(),next));return true;}return super.keyPressed(event);}
	/**
	 * visibleRows is at least 1, so maximumScroll is 0 whenever every line fits.
	 */
	private int visibleRows(){return Math.max(1,(listBottom-listTop-2)/11);} private int maximumScroll(){return Math.max(0,wrappedLines.size()-visibleRows());}
	/**
	 * Escape is ignored, and any other close counts as a decline.
	 */
	@Override public boolean shouldCloseOnEsc(){return false;} @Override public void onClose(){answer(false);} @Override public boolean isPauseScreen(){return false;}
	/**
	 * Accepting re-checks canAccept. answered is set before the connection check, so the expired
	 * path is also final and the callback runs at most once.
	 */
	private void answer(boolean accepted){if(answered || (accepted && !canAccept()))return;answered=true;if(!connectionAvailable.getAsBoolean()){expired.run();return;}callback.accept(accepted,remember);} 
	private void answerZeroProfile(){if(answered)return;answered=true;if(!connectionAvailable.getAsBoolean()){expired.run();return;}zeroProfile.run();}
	/**
	 * If the connection drops before an answer, expired runs once.
	 */
	@Override public void tick(){super.tick();if(!answered&&!connectionAvailable.getAsBoolean()){answered=true;expired.run();}}
	/**
	 * For example, 1536 bytes gives "1.5 KiB"; Locale.ROOT keeps the decimal point fixed.
	 */
	private static String readableSize(long bytes){if(bytes<1024)return bytes+" B";if(bytes<1048576)return String.format(java.util.Locale.ROOT,"%.1f KiB",bytes/1024.0);return String.format(java.util.Locale.ROOT,"%.1f MiB",bytes/1048576.0);} 
	/**
	 * There is no disagreement when there is no client result or no server report. A path missing
	 * from the server report counts as a disagreement; otherwise the server's states are compared
	 * with the client's.
	 */
	private boolean verificationDisagreement(String path,ModPageVerifier.Result result){if(result==null||manifest.serverChecks().isEmpty())return false;var server=manifest.serverChecks().get(path);if(server==null)return true;return !server.equals(ProfileVerification.states(result));}
	/**
	 * "mods/fabric-api-0.92.1+1.20.jar" loses its folder and extension, the regex drops
	 * "-0.92.1+1.20" because a digit follows the dash, and the words become "Fabric API".
	 */
	private static String modName(String path) { String name=path.substring(path.lastIndexOf('/')+1); if(name.toLowerCase(java.util.Locale.ROOT).endsWith(".jar"))name=name.substring(0,name.length()-4); name=name.replaceFirst("-(?=[vV]?\\d+(?:[._-]|$)).*$",""); if(name.indexOf('-')>=0||name.indexOf('_')>=0){StringBuilder words=new StringBuilder();for(String word:name.split("[-_]+"))if(!word.isEmpty()){if(!words.isEmpty())words.append(' ');words.append(word.equalsIgnoreCase("api")?"API":Character.toUpperCase(word.charAt(0))+word.substring(1));}if(!words.isEmpty())name=words.toString();}return safe(name);} 
	/**
	 * Keeps at most 240 code points and replaces control characters, format characters and code
	 * point 167 with '?'.
	 */
	private static String safe(String value){StringBuilder text=new StringBuilder();value.codePoints().limit(240).forEach(c->text.appendCodePoint(Character.isISOControl(c)||Character.getType(c)==Character.FORMAT||c==167?'?':c));return text.toString();}
}
