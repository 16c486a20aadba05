// Stand-in for Minecraft's client (no registry serves Minecraft): one instance whose public fields (level, player, gui, font, options ...) the host sets and the program reads; tasks given to execute() wait until the host calls runTasks(). Only the members this program calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import java.io.File;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.ShaderManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.phys.HitResult;

public class Minecraft {
    private static Minecraft instance;

    /** The game directory (the working directory). */
    public final File gameDirectory = new File(".").getAbsoluteFile();
    public ClientLevel level;
    /** Holds the main camera and render target; the host moves the camera and may set its own subclass. */
    public GameRenderer gameRenderer = new GameRenderer();
    /** The frame's partial tick; the host sets it. */
    public final DeltaTracker deltaTracker = new DeltaTracker();
    /** Post chains by id; the host loads them. */
    public final ShaderManager shaderManager = new ShaderManager();
    /** Extracts block-entity render states and records their submits. */
    public final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
    public LocalPlayer player;
    /** Records sections the program marks for a remesh. */
    public final LevelRenderer levelRenderer = new LevelRenderer();
    /** The integrated server while in single player, else null; the host sets it. */
    public MinecraftServer singleplayerServer;
    /** What the crosshair points at, or null; the host sets it. */
    public HitResult hitResult;
    public final Gui gui;
    public final Font font = new Font();
    /** Creates and records particles. */
    public final ParticleEngine particleEngine = new ParticleEngine();
    public final Options options = new Options(new File(gameDirectory, "options.txt"));
    private final Window window = new Window(854, 480, 2.0);
    private final SoundManager soundManager = new SoundManager();
    private final ResourceManager resourceManager = new ResourceManager();
    private final PackRepository resourcePackRepository = new PackRepository(new File(gameDirectory, "resourcepacks").toPath());
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    /** How many resource reloads the program asked for. */
    public final AtomicInteger resourceReloads = new AtomicInteger();
    /** The client thread: the one that made the instance, unless the host sets another. */
    public volatile Thread clientThread = Thread.currentThread();

    protected Minecraft() {
        this.gui = new Gui(this);
    }

    public static synchronized Minecraft getInstance() {
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    public Window getWindow() { return window; }

    public SoundManager getSoundManager() { return soundManager; }

    public ResourceManager getResourceManager() { return resourceManager; }

    public PackRepository getResourcePackRepository() { return resourcePackRepository; }

    public boolean isSameThread() { return Thread.currentThread() == clientThread; }

    /** Queues the task for the client thread; the host runs the queue with runTasks(). */
    public void execute(Runnable task) { tasks.add(task); }

    /** Host side: runs every queued task, including ones queued while running. Returns how many ran. */
    public int runTasks() {
        int n = 0;
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
            n++;
        }
        return n;
    }

    /** Counts the request and loads the sound events of the selected folder packs' sounds.json; the host reloads the rest it holds itself. */
    public CompletableFuture<Void> reloadResourcePacks() {
        resourceReloads.incrementAndGet();
        for (String id : resourcePackRepository.getSelectedIds()) {
            soundManager.registerPackSounds(new File(new File(gameDirectory, "resourcepacks"), id.substring(id.indexOf('/') + 1)).toPath());
        }
        return CompletableFuture.completedFuture(null);
    }
}
