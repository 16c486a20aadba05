// Stand-in for Minecraft's PackRepository (no registry serves Minecraft): resource packs found as folders or zips under resourcepacks/ ("file/<name>") and the selected ones. Only the members this program calls.
package net.minecraft.server.packs.repository;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

public class PackRepository {
    private final Path directory;
    private final Set<String> available = new LinkedHashSet<>();
    private final Set<String> selected = new LinkedHashSet<>();

    public PackRepository(Path directory) {
        this.directory = directory;
    }

    /** Rescans the directory: each folder holding pack.mcmeta, and each .zip, is a pack "file/<name>". */
    public void reload() {
        available.clear();
        if (Files.isDirectory(directory)) {
            try (Stream<Path> entries = Files.list(directory)) {
                entries.sorted().forEach(p -> {
                    String name = p.getFileName().toString();
                    if ((Files.isDirectory(p) && Files.exists(p.resolve("pack.mcmeta"))) || name.endsWith(".zip")) {
                        available.add("file/" + name);
                    }
                });
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        selected.retainAll(available);
    }

    public Collection<String> getAvailableIds() { return List.copyOf(available); }

    public Collection<String> getSelectedIds() { return List.copyOf(selected); }

    /** False when the pack is unknown or already selected. */
    public boolean addPack(String id) {
        if (!available.contains(id)) return false;
        return selected.add(id);
    }

    public List<String> selectedInOrder() { return new ArrayList<>(selected); }
}
