// Stand-in for Minecraft: the server's ResourceManager over data/<ns>/<folder>/... found on the classpath (dirs and jars).
package net.minecraft.server.packs.resources;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;

/**
 * Scans the classpath directories and jars in this stub, while Minecraft's manager lists files
 * from the loaded data packs.
 */
public class ResourceManager {
    /** Ids are "ns:folder/sub/file.ext" for the file data/ns/folder/sub/file.ext. */
    public Map<ResourceLocation, Resource> m_214159_(String folder, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> found = new TreeMap<>();
        for (File root : roots()) {
            try {
                if (root.isDirectory()) {
                    Path data = root.toPath().resolve("data");
                    if (!Files.isDirectory(data)) continue;
                    try (Stream<Path> files = Files.walk(data)) {
                        for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator)
                            add(found, data.relativize(file).toString().replace(File.separatorChar, '/'), folder, filter, file.toUri().toURL());
                    }
                } else if (root.isFile()) {
                    try (JarFile jar = new JarFile(root)) {
                        for (JarEntry entry : Collections.list(jar.entries()))
                            if (!entry.isDirectory() && entry.getName().startsWith("data/"))
                                add(found, entry.getName().substring(5), folder, filter,
                                        new URL("jar:" + root.toURI() + "!/" + entry.getName()));
                    }
                }
            } catch (Exception ignored) {
                // an unreadable classpath entry holds no data files
            }
        }
        return found;
    }

    private static void add(Map<ResourceLocation, Resource> found, String rel, String folder, Predicate<ResourceLocation> filter, URL url) {
        int slash = rel.indexOf('/');
        if (slash < 0 || !rel.startsWith(folder + "/", slash + 1)) return;
        ResourceLocation id = ResourceLocation.tryParse(rel.substring(0, slash) + ":" + rel.substring(slash + 1));
        // When two roots hold the same id, the first root wins in this stub; in Minecraft the pack
        // loaded last overrides earlier ones.
        if (id != null && filter.test(id)) found.putIfAbsent(id, new Resource(url));
    }

    private static Set<File> roots() {
        Set<File> roots = new LinkedHashSet<>();
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator))
            if (!entry.isEmpty()) roots.add(new File(entry).getAbsoluteFile());
        try {
            for (URL url : Collections.list(ResourceManager.class.getClassLoader().getResources("data"))) {
                String s = url.toString();
                if (s.startsWith("file:")) roots.add(new File(url.toURI()).getParentFile());
                else if (s.startsWith("jar:file:")) roots.add(new File(new java.net.URI(s.substring(4, s.indexOf("!/")))));
            }
        } catch (Exception ignored) {
            // the class path entries above still apply
        }
        return roots;
    }
}
