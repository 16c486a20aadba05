// Stand-in for Minecraft's SoundManager (no registry serves Minecraft): the sound events the host loaded (also from packs' sounds.json), and every sound played, delayed or stopped, in public lists.
package net.minecraft.client.sounds;

import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;

public class SoundManager {
    public static final WeighedSoundEvents INTENTIONALLY_EMPTY_SOUND_EVENT =
            new WeighedSoundEvents(Identifier.fromNamespaceAndPath("minecraft", "intentionally_empty"));

    public record Delayed(SoundInstance sound, int delayTicks) {
    }

    /** Sound events by id; the host fills it (e.g. from the sounds.json of the packs it loaded). */
    public final Map<Identifier, WeighedSoundEvents> registry = new ConcurrentHashMap<>();
    public final List<SoundInstance> played = new CopyOnWriteArrayList<>();
    public final List<Delayed> delayed = new CopyOnWriteArrayList<>();
    public final List<SoundInstance> stopped = new CopyOnWriteArrayList<>();

    /** Host side: makes a sound event known. */
    public WeighedSoundEvents registerSoundEvent(Identifier id) {
        return registry.computeIfAbsent(id, WeighedSoundEvents::new);
    }

    /** Host side: makes known each sound event that the pack folder's assets/<namespace>/sounds.json names (its top-level keys). */
    public void registerPackSounds(Path packFolder) {
        Path assets = packFolder.resolve("assets");
        if (!Files.isDirectory(assets)) return;
        try (Stream<Path> namespaces = Files.list(assets)) {
            for (Path ns : namespaces.toList()) {
                Path json = ns.resolve("sounds.json");
                if (!Files.isRegularFile(json)) continue;
                for (String key : JsonParser.parseString(Files.readString(json)).getAsJsonObject().keySet()) {
                    registerSoundEvent(Identifier.fromNamespaceAndPath(ns.getFileName().toString(), key));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The known event, or null. */
    public WeighedSoundEvents getSoundEvent(Identifier id) {
        return registry.get(id);
    }

    public void play(SoundInstance sound) {
        played.add(sound);
    }

    public void playDelayed(SoundInstance sound, int delayTicks) {
        delayed.add(new Delayed(sound, delayTicks));
    }

    /** Played and not stopped; the stand-in plays no audio, so a sound never ends by itself. */
    public boolean isActive(SoundInstance sound) {
        return played.contains(sound) && !stopped.contains(sound);
    }

    public void stop(SoundInstance sound) {
        stopped.add(sound);
    }
}
