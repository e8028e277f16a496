// Stand-in for the game's Minecraft: the client. It owns the window, the font, the HUD with the open
// screen (gui), the mouse, and while in a world the player, the level and what the crosshair points
// at (hitResult). Its task queue belongs to the client thread; run() is the game loop: 20 times a
// second it runs the queued tasks, ticks (the crosshair target, the attack and use keys), extracts a
// frame (kept as lastFrame for the console) and opens the game menu when the window has lost the
// focus.
package net.minecraft.client;

import com.mojang.blaze3d.platform.DisplayData;
import com.mojang.blaze3d.platform.Window;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;
import net.minecraft.util.thread.BlockableEventLoop;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Minecraft extends BlockableEventLoop<Runnable> {
    private static final Logger LOGGER = LoggerFactory.getLogger(Minecraft.class);
    private static volatile Minecraft instance;

    public final Font font = new Font();
    public final MouseHandler mouseHandler;
    public final Gui gui;
    /** What the crosshair points at; null while not in a world. */
    public HitResult hitResult;
    public LocalPlayer player;
    public ClientLevel level;
    private final String username;
    private final Window window;
    private int rightClickDelay;
    private int useClicks;
    private int attackClicks;
    private volatile boolean running = true;
    private volatile GuiGraphicsExtractor lastFrame;
    private volatile int lastHudDrawCount;

    public Minecraft(String username) {
        instance = this;
        this.username = username;
        this.window = new Window(new DisplayData(854, 480, false), "Game 26.3");
        this.mouseHandler = new MouseHandler(this);
        this.gui = new Gui(this);
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public String getUsername() {
        return username;
    }

    public Window getWindow() {
        return window;
    }

    /** The connection in play, or null while not in a world. */
    public ClientPacketListener getConnection() {
        return player == null ? null : player.connection;
    }

    /** The frame extracted last: what the HUD drew (the first lastHudDrawCount calls), then the open screen. */
    public GuiGraphicsExtractor lastFrame() {
        return lastFrame;
    }

    public int lastHudDrawCount() {
        return lastHudDrawCount;
    }

    /** Presses the use key once (taken at the next tick). */
    public void clickUse() {
        useClicks++;
    }

    /** Presses the attack key once (taken at the next tick). */
    public void clickAttack() {
        attackClicks++;
    }

    /** Leaves the world: the player, the level and the crosshair target are gone. */
    public void clearClientLevel() {
        player = null;
        level = null;
        hitResult = null;
    }

    /** Leaves the server, telling it why; the connection's host then ends the play listener. */
    public void disconnect(Component reason) {
        ClientPacketListener connection = getConnection();
        if (connection != null) {
            connection.getConnection().disconnect(reason);
        }
    }

    /** Ends the game loop after the current frame. */
    public void stop() {
        running = false;
    }

    /** The game loop, on the thread that made the client; returns once stop() was called. */
    public void run() {
        long next = System.nanoTime();
        while (running) {
            runAllTasks();
            tick();
            renderFrame(true);
            pauseIfInactive();
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) {
                try {
                    Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    running = false;
                }
            } else {
                next = System.nanoTime();
            }
        }
        runAllTasks();
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(this);
        window.close();
    }

    private void tick() {
        if (rightClickDelay > 0) {
            rightClickDelay--;
        }
        hitResult = player == null ? null : pick(4.5D);
        gui.hud.tick();
        if (gui.screen() != null) {
            gui.screen().tick();
        }
        handleKeybinds();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    // The first entity (within 3 blocks) or block that is not air along the player's look within reach,
    // else a miss where the reach ends (the client's level holds the blocks and entities the server sent).
    private HitResult pick(double reach) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        // Points are sampled every 0.05 blocks, unlike the game's exact ray cast, so a box corner
        // thinner than one step can be passed over.
        for (double distance = 0.0D; distance <= reach; distance += 0.05D) {
            Vec3 point = eye.add(look.scale(distance));
            for (Entity entity : level.entities) {
                if (distance <= 3.0D && inside(entity, point)) {
                    return new EntityHitResult(entity);
                }
            }
            BlockPos pos = BlockPos.containing(point.x, point.y, point.z);
            if (level.getBlockState(pos).getBlock() != Blocks.AIR) {
                return new BlockHitResult(pos);
            }
        }
        Vec3 end = eye.add(look.scale(reach));
        return BlockHitResult.miss(BlockPos.containing(end.x, end.y, end.z));
    }

    // A villager fills 0.6 x 1.95 x 0.6 above its position, a dropped item 0.25 x 0.25 x 0.25.
    private static boolean inside(Entity entity, Vec3 point) {
        // Every living entity gets the villager's box and every other entity gets the item's; in
        // the game each entity type has its own size.
        double half = entity instanceof LivingEntity ? 0.3D : 0.125D;
        double height = entity instanceof LivingEntity ? 1.95D : 0.25D;
        return Math.abs(point.x - entity.getX()) <= half && Math.abs(point.z - entity.getZ()) <= half
                && point.y >= entity.getY() && point.y <= entity.getY() + height;
    }

    // Each press of the attack or use key attacks or uses, in a world with no screen open.
    private void handleKeybinds() {
        for (; attackClicks > 0; attackClicks--) {
            if (player != null && gui.screen() == null) {
                startAttack();
            }
        }
        for (; useClicks > 0; useClicks--) {
            if (player != null && gui.screen() == null) {
                startUseItem();
            }
        }
    }

    // Hits the entity or block the crosshair is on, unless an AttackEntityCallback / AttackBlockCallback
    // listener refuses it (the stand-in server carries out no attacks, so nothing is sent either way);
    // the outcome is logged. A block is hit on the face turned to the player.
    private void startAttack() {
        InteractionHand hand = InteractionHand.MAIN_HAND;
        if (hitResult instanceof EntityHitResult hit) {
            InteractionResult result = AttackEntityCallback.EVENT.invoker().interact(player, level, hand, hit.getEntity(), hit);
            LOGGER.info("{} attacks {} at {}: {}", username, hit.getEntity().getClass().getSimpleName(),
                    hit.getEntity().position(), result);
        } else if (hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK) {
            Vec3 look = player.getLookAngle();
            double x = Math.abs(look.x);
            double y = Math.abs(look.y);
            double z = Math.abs(look.z);
            Direction face = y >= x && y >= z ? (look.y > 0 ? Direction.DOWN : Direction.UP)
                    : x >= z ? (look.x > 0 ? Direction.WEST : Direction.EAST)
                    : (look.z > 0 ? Direction.NORTH : Direction.SOUTH);
            BlockPos pos = hit.getBlockPos();
            InteractionResult result = AttackBlockCallback.EVENT.invoker().interact(player, level, hand, pos, face);
            LOGGER.info("{} attacks {} at {}: {}", username, level.getBlockState(pos), pos, result);
        }
    }

    // Uses the held item: on a block the server is asked to use the block; aimed into the air it is the
    // item's own use, which UseItemCallback listeners may refuse (the stand-in server carries out no item
    // uses, so nothing is sent either way; the outcome is logged). Holding the key repeats after
    // rightClickDelay ticks.
    private void startUseItem() {
        rightClickDelay = 4;
        if (hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK) {
            getConnection().send(new ServerboundUseItemOnPacket(InteractionHand.MAIN_HAND, hit));
        } else if (hitResult != null && hitResult.getType() == HitResult.Type.MISS) {
            LOGGER.info("{} uses the held item: {}", username,
                    UseItemCallback.EVENT.invoker().interact(player, level, InteractionHand.MAIN_HAND));
        }
    }

    // Extracts the frame: the HUD, then the open screen over it (laid out again if the GUI size changed).
    private void renderFrame(boolean tick) {
        window.pollEvents();
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(window.getGuiScaledWidth(), window.getGuiScaledHeight());
        gui.hud.extractRenderState(graphics, DeltaTracker.ONE);
        lastHudDrawCount = graphics.draws.size();
        Screen screen = gui.screen();
        if (screen != null) {
            if (screen.width != graphics.guiWidth() || screen.height != graphics.guiHeight()) {
                screen.init(graphics.guiWidth(), graphics.guiHeight());
            }
            screen.extractRenderState(graphics, (int) mouseHandler.xpos(), (int) mouseHandler.ypos(), 1.0F);
        }
        lastFrame = graphics;
    }

    // With the window inactive and no screen open, the game menu opens.
    private void pauseIfInactive() {
        // This stub always opens the menu when the window loses focus; the game does so only when
        // its pause-on-lost-focus option is on.
        if (!window.isFocused() && gui.screen() == null) {
            gui.setScreen(new PauseScreen());
        }
    }
}
