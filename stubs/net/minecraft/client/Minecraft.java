// Stand-in for Minecraft's net.minecraft.client.Minecraft: the client singleton, with host-driven input and frames.
package net.minecraft.client;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import javax.imageio.ImageIO;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.DebugScreenOverlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.Identifier;

/**
 * The client: its font, player, HUD, open screen and window. There is no real window or input device:
 * the host logs in with {@link #start}, sends input with {@link #pressKey}, {@link #click} and the like
 * (dispatched to the open screen the way the game does), ticks with {@link #tick} and draws with
 * {@link #renderFrame}. Runs headless.
 */
public class Minecraft {
    static {
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
    }

    private static final Minecraft INSTANCE = new Minecraft();
    /** What the world behind the gui looks like in a frame. */
    private static final int WORLD_COLOUR = 0xFF263238;
    /** Mouse-move steps a {@link #drag} is cut into. */
    private static final int DRAG_STEPS = 4;

    public final Font font = new Font();
    public final Gui gui = new Gui();
    /** The player, while logged in. */
    public LocalPlayer player;
    /** The open screen, or null. */
    public Screen screen;
    private final Window window = new Window(480, 270);
    private final DebugScreenOverlay debugOverlay = new DebugScreenOverlay();
    private final Map<Identifier, BiConsumer<GuiGraphicsExtractor, DeltaTracker>> hudLayers = new LinkedHashMap<>();
    private ClientPacketListener connection;
    private double mouseX;
    private double mouseY;

    private Minecraft() {
    }

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    /** Closes the open screen (its {@code removed()} runs) and shows {@code screen} at the window size, or none. */
    public void setScreen(Screen screen) {
        Screen old = this.screen;
        this.screen = screen;
        if (old != null) {
            old.removed();
        }
        if (screen != null) {
            KeyMapping.releaseAll();
            screen.init(this, this.window.getGuiScaledWidth(), this.window.getGuiScaledHeight());
        }
    }

    /** The same as {@link #setScreen} in this stand-in. */
    public void setScreenAndShow(Screen screen) {
        setScreen(screen);
    }

    public DebugScreenOverlay getDebugOverlay() {
        return this.debugOverlay;
    }

    /** The server connection, while logged in; else null. */
    public ClientPacketListener getConnection() {
        return this.connection;
    }

    /** Stand-in only: logs in as {@code player} over {@code connection}. */
    public void start(LocalPlayer player, ClientPacketListener connection) {
        this.player = player;
        this.connection = connection;
    }

    /**
     * Stand-in only: logs out: closes the screen and drops the player and connection. The loader's
     * logging-out event is the host's to post.
     */
    public void logout() {
        setScreen(null);
        this.player = null;
        this.connection = null;
    }

    /** Stand-in only: adds (or replaces) a HUD layer, drawn in every frame in the order added, below the screen. */
    public void addHudLayer(Identifier id, BiConsumer<GuiGraphicsExtractor, DeltaTracker> layer) {
        this.hudLayers.put(id, layer);
    }

    /**
     * Stand-in only: one client tick of the open screen. Key presses have already become key-mapping
     * clicks when they happened, so the loader's client tick event, posted after this, sees them.
     */
    public void tick() {
        if (this.screen != null) {
            this.screen.tick();
        }
    }

    /** Stand-in only: presses and releases a key (a USB-HID scan code, see {@link KeyEvent}). */
    public boolean pressKey(int key) {
        boolean used = keyDown(key, 0);
        keyUp(key, 0);
        return used;
    }

    /**
     * Stand-in only: a key goes down. With a screen open the screen gets it; with none, each key mapping
     * on it is clicked and held. Returns whether the screen used it.
     */
    public boolean keyDown(int key, int modifiers) {
        if (this.screen == null) {
            KeyMapping.set(key, true);
            KeyMapping.click(key);
            return false;
        }
        return this.screen.keyPressed(new KeyEvent(key, 0, modifiers));
    }

    /** Stand-in only: a key comes up; the open screen hears it and the key mappings on it are let go. */
    public void keyUp(int key, int modifiers) {
        if (this.screen != null) {
            this.screen.keyReleased(new KeyEvent(key, 0, modifiers));
        }
        KeyMapping.set(key, false);
    }

    /** Stand-in only: types {@code text} into the open screen, one character at a time; '\n' presses Enter. */
    public void typeText(String text) {
        text.codePoints().forEach(codePoint -> {
            if (codePoint == '\n') {
                pressKey(KeyEvent.ENTER);
            } else if (this.screen != null) {
                this.screen.charTyped(new CharacterEvent(codePoint, 0));
            }
        });
    }

    /** Stand-in only: a click (press then release) at gui position x, y; button 1 left, 2 middle, 3 right. */
    public boolean click(double x, double y, int button) {
        moveMouse(x, y);
        if (this.screen == null) {
            return false;
        }
        MouseButtonEvent event = mouse(x, y, button);
        boolean used = this.screen.mouseClicked(event, false);
        if (this.screen != null) {
            this.screen.mouseReleased(event);
        }
        return used;
    }

    /** Stand-in only: presses at (x1, y1), moves to (x2, y2) in a few drag steps, and releases there. */
    public void drag(double x1, double y1, double x2, double y2, int button) {
        moveMouse(x1, y1);
        if (this.screen == null) {
            return;
        }
        this.screen.mouseClicked(mouse(x1, y1, button), false);
        for (int step = 1; step <= DRAG_STEPS && this.screen != null; step++) {
            double x = x1 + (x2 - x1) * step / DRAG_STEPS;
            double y = y1 + (y2 - y1) * step / DRAG_STEPS;
            this.screen.mouseDragged(mouse(x, y, button), x - this.mouseX, y - this.mouseY);
            moveMouse(x, y);
        }
        if (this.screen != null) {
            this.screen.mouseReleased(mouse(x2, y2, button));
        }
    }

    /** Stand-in only: turns the wheel at x, y; a positive amount scrolls up (away from the user). */
    public boolean scroll(double x, double y, double amount) {
        moveMouse(x, y);
        return this.screen != null && this.screen.mouseScrolled(x, y, 0.0, amount);
    }

    /** Stand-in only: rests the pointer at x, y, for hover and tooltips in the next frame. */
    public void moveMouse(double x, double y) {
        this.mouseX = x;
        this.mouseY = y;
    }

    /**
     * Stand-in only: draws one frame at the window size: the world as a plain colour, the HUD layers (while
     * logged in and the HUD is not hidden), the open screen, then the tooltip the frame asked for.
     */
    public BufferedImage renderFrame() {
        int width = this.window.getGuiScaledWidth();
        int height = this.window.getGuiScaledHeight();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(image);
        try {
            graphics.fill(0, 0, width, height, WORLD_COLOUR);
            if (this.player != null && !this.gui.hud.isHidden()) {
                for (BiConsumer<GuiGraphicsExtractor, DeltaTracker> layer : List.copyOf(this.hudLayers.values())) {
                    layer.accept(graphics, DeltaTracker.ZERO);
                }
            }
            if (this.screen != null) {
                this.screen.extractRenderState(graphics, (int) this.mouseX, (int) this.mouseY, 0.0F);
            }
            graphics.renderDeferredTooltip();
        } finally {
            graphics.close();
        }
        return image;
    }

    /** Stand-in only: writes {@link #renderFrame()} to {@code path} as a PNG. */
    public void saveFrame(Path path) throws IOException {
        Path parent = path.toAbsolutePath().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        ImageIO.write(renderFrame(), "png", path.toFile());
    }

    private static MouseButtonEvent mouse(double x, double y, int button) {
        return new MouseButtonEvent(x, y, new MouseButtonInfo(button, 0));
    }
}
