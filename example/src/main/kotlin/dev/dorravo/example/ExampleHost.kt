package dev.dorravo.example

import com.mojang.authlib.GameProfile
import com.terraformersmc.modmenu.api.ModMenuApi
import net.fabricmc.api.ClientModInitializer
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents
import net.fabricmc.fabric.api.networking.v1.PacketSender
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.multiplayer.ClientPacketListener
import net.minecraft.client.player.LocalPlayer
import net.minecraft.client.renderer.SubmitNodeStorage
import net.minecraft.client.renderer.state.level.LevelRenderState
import net.minecraft.client.gui.components.AbstractWidget
import net.minecraft.core.BlockPos
import net.minecraft.locale.Language
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.Identifier
import net.minecraft.resources.ResourceKey
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EntityType
import net.minecraft.world.level.ChunkPos
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.entity.BlockEntity
import net.minecraft.world.level.block.state.properties.BlockStateProperties
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.level.chunk.LevelChunk
import java.io.InputStreamReader
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.UUID

/**
 * The example host: plays Fabric Loader's and Minecraft's part with the stand-ins in stubs/, one plain step a call,
 * so that main and the tests drive the program the same way.
 */
class ExampleHost(gameDir: Path = Paths.get("").toAbsolutePath()) {
    val mc: Minecraft = Minecraft.getInstance()
    val connection = ClientPacketListener()
    private val sender = object : PacketSender {}

    init {
        FabricLoader.getInstance().setGameDir(gameDir)
        mc.particleEngine.factory = HOST_PARTICLES
        mc.gameRenderer = HostGameRenderer()
        // The voice-pack host is any static server on this machine: a first start points the setting
        // voicePackManifestUrl here, so no run reaches the code's default host.
        val clientConfig = FabricLoader.getInstance().configDir.resolve("dorravo-client.json")
        if (!Files.exists(clientConfig)) {
            Files.createDirectories(clientConfig.parent)
            Files.writeString(clientConfig, """{"voicePackManifestUrl": "http://127.0.0.1:9/manifest.json"}""")
        }
    }

    /** Reads the program's fabric.mod.json, loads its language files, creates each client entrypoint, initialises it and starts the client. */
    fun start(): List<ClientModInitializer> {
        val json = ExampleHost::class.java.classLoader.getResourceAsStream("fabric.mod.json")
            ?: error("fabric.mod.json is not on the class path")
        val names = InputStreamReader(json, Charsets.UTF_8).use { FabricLoader.getInstance().registerModJson(it) }
        // The language table: each registered mod id's assets/<id>/lang/en_us.json.
        FabricLoader.getInstance().modIds.forEach { id ->
            ExampleHost::class.java.classLoader.getResourceAsStream("assets/$id/lang/en_us.json")
                ?.let { InputStreamReader(it, Charsets.UTF_8).use(Language::load) }
        }
        val mods = names.map { Class.forName(it).getDeclaredConstructor().newInstance() as ClientModInitializer }
        mods.forEach { it.onInitializeClient() }
        ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(mc)
        mc.runTasks()
        return mods
    }

    /** Joins a world: the connection enters play (INIT), then an empty overworld level, the local player named [name] at [at], and JOIN. */
    fun join(name: String = "Player", at: BlockPos = BlockPos(0, 64, 0)): ClientLevel {
        ClientPlayConnectionEvents.INIT.invoker().onPlayInit(connection, mc)
        val level = ClientLevel(OVERWORLD, -64, 384)
        mc.level = level
        val player = LocalPlayer(PLAYER, level, GameProfile(UUID.nameUUIDFromBytes(name.toByteArray()), name), connection)
        player.setPos(at.x + 0.5, at.y.toDouble(), at.z + 0.5)
        player.setOldPosAndRot()
        level.addEntity(player)
        mc.player = player
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(connection, sender, mc)
        mc.runTasks()
        return level
    }

    /** Puts [blocks] and [blockEntities] into the chunk at ([chunkX], [chunkZ]) of the joined level and fires the chunk load. */
    fun loadChunk(chunkX: Int, chunkZ: Int, blocks: Map<BlockPos, BlockState> = emptyMap(), blockEntities: List<BlockEntity> = emptyList()): LevelChunk {
        val level = mc.level ?: error("not in a world")
        val chunk = LevelChunk(level, ChunkPos(chunkX, chunkZ))
        level.chunkSource.put(chunk)
        blocks.forEach { (pos, state) -> chunk.setBlockState(pos, state) }
        blockEntities.forEach(chunk::setBlockEntity)
        ClientChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(level, chunk)
        return chunk
    }

    /** Runs [count] client ticks. */
    fun tick(count: Int = 1) {
        repeat(count) {
            ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(mc)
            // As the game's entity tick begins: each entity keeps where it was as its previous position.
            mc.level?.let { it.entities().forEach(Entity::setOldPosAndRot); it.setGameTime(it.gameTime + 1) }
            ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(mc)
            mc.runTasks()
        }
    }

    /** Collects one frame's HUD: every attached HUD element draws into the returned recording graphics. */
    fun hud(): GuiGraphicsExtractor {
        val window = mc.window
        val graphics = GuiGraphicsExtractor(window.guiScaledWidth, window.guiScaledHeight)
        HudElementRegistry.extractAll(graphics, mc.deltaTracker)
        return graphics
    }

    /** Collects one frame's level submits at [partialTick], the camera at the player's eyes; returns what was submitted. */
    fun frame(partialTick: Float = 0f): SubmitNodeStorage {
        mc.deltaTracker.partialTick = partialTick
        val camera = mc.gameRenderer.mainCamera()
        mc.player?.let { camera.setPosition(it.x, it.eyeY, it.z); camera.setRotation(it.yRot, it.xRot) }
        val storage = SubmitNodeStorage()
        val state = LevelRenderState().apply { cameraRenderState.pos = camera.position(); cameraRenderState.orientation.set(camera.rotation()) }
        LevelRenderEvents.COLLECT_SUBMITS.invoker().collectSubmits(object : LevelRenderContext {
            override fun levelState() = state
            override fun submitNodeCollector() = storage
        })
        return storage
    }

    /** Opens [screen] (null closes the open one), then fires Fabric's after-init event for it. */
    fun openScreen(screen: Screen?) {
        mc.gui.setScreen(screen)
        screen?.let { ScreenEvents.AFTER_INIT.invoker().afterInit(mc, it, it.width, it.height) }
        mc.runTasks()
    }

    /** Resizes the window; the open screen is built again at the new size and gets Fabric's after-init event, as the game does. */
    fun resize(width: Int, height: Int, guiScale: Double) {
        mc.window.setSize(width, height, guiScale)
        mc.gui.screen()?.let {
            it.init(mc, mc.window.guiScaledWidth, mc.window.guiScaledHeight)
            ScreenEvents.AFTER_INIT.invoker().afterInit(mc, it, it.width, it.height)
        }
    }

    /** Collects one frame of the open screen, the mouse at ([mouseX], [mouseY]), then fires its after-extract event. */
    fun screenFrame(mouseX: Int = 0, mouseY: Int = 0): GuiGraphicsExtractor {
        val screen = mc.gui.screen() ?: error("no screen open")
        val graphics = GuiGraphicsExtractor(mc.window.guiScaledWidth, mc.window.guiScaledHeight)
        screen.extractRenderState(graphics, mouseX, mouseY, mc.deltaTracker.partialTick)
        ScreenEvents.afterExtract(screen).invoker().afterExtract(screen, graphics, mouseX, mouseY, mc.deltaTracker.partialTick)
        return graphics
    }

    /** Plays ModMenu's part: the settings screen that each "modmenu" entrypoint makes over [parent]. */
    fun modMenuScreens(parent: Screen): List<Screen> =
        FabricLoader.getInstance().getEntrypoints("modmenu", ModMenuApi::class.java).mapNotNull { it.modConfigScreenFactory.create(parent) }

    /** Hands a payload from the server to the receiver the program registered for its type. */
    fun payload(payload: CustomPacketPayload): Boolean = ClientPlayNetworking.receive(payload, mc).also { mc.runTasks() }

    /** Leaves the world. */
    fun disconnect() {
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(connection, mc)
        mc.runTasks()
        mc.player = null
        mc.level = null
    }
}

private val OVERWORLD: ResourceKey<Level> =
    ResourceKey.create(Identifier.parse("dimension"), Identifier.parse("overworld"))
private val PLAYER = EntityType<LocalPlayer>("player", 0.6f, 1.8f)

/** Starts the program in the example host, plays a short session and prints what the program did. */
fun main() {
    val host = ExampleHost()
    val mods = host.start()
    println("started: " + mods.joinToString { it.javaClass.simpleName })
    host.join(at = BlockPos(4, 64, 6))
    // A lantern hanging from a two-link chain under a stone block.
    val chain = Blocks.IRON_CHAIN.defaultBlockState()
    host.loadChunk(0, 0, mapOf(
        BlockPos(4, 70, 8) to Blocks.STONE.defaultBlockState(), BlockPos(4, 69, 8) to chain, BlockPos(4, 68, 8) to chain,
        BlockPos(4, 67, 8) to Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true),
    ))
    // The program indexes chunks on its worker threads; the host's ticks come 50 ms apart.
    repeat(20) { host.tick(); Thread.sleep(50) }
    println("frame: " + host.frame().submits.groupingBy { it.javaClass.simpleName }.eachCount())
    val hud = host.hud()
    println("hud: ${hud.texts.size} texts, ${hud.fills.size} fills")
    host.openScreen(HostPauseScreen())
    println("pause screen: " + host.mc.gui.screen()!!.children().filterIsInstance<AbstractWidget>().map { it.message.string })
    host.openScreen(null)
    println("sent to server: " + ClientPlayNetworking.SENT.map { it.type().id() })
    host.disconnect()
    println("disconnected")
}
