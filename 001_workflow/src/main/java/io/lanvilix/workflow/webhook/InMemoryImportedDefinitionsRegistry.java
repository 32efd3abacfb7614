package io.lanvilix.workflow.webhook;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory registry, per JVM.
 */
public class InMemoryImportedDefinitionsRegistry implements ImportedDefinitionsRegistry {

    private final Map<String, Set<String>> byKey = new ConcurrentHashMap<>();

    @Override
    public Set<String> idsFor(String namespace, String repositoryUrl) {
        return Set.copyOf(byKey.getOrDefault(key(namespace, repositoryUrl), Set.of()));
    }

    @Override
    public void replace(String namespace, String repositoryUrl, Set<String> ids) {
        byKey.put(key(namespace, repositoryUrl), Set.copyOf(ids));
    }

    private static String key(String namespace, String repositoryUrl) {
        return namespace + "\u0000" + repositoryUrl;
    }
}
