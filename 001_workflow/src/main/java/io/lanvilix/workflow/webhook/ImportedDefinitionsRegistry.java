package io.lanvilix.workflow.webhook;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Remembers which definitions each repository's import contributed, per namespace.
 */
public interface ImportedDefinitionsRegistry {

    /** Identifiers contributed by the repository's import, in this namespace. */
    Set<String> idsFor(String namespace, String repositoryUrl);

    /** Remembers which definitions the repository's import contributed. */
    void replace(String namespace, String repositoryUrl, Set<String> ids);

    /**
     * Carries {@code formerKey}'s ids over to {@code key}, merged with the ids {@code key} already holds, and clears
     * {@code formerKey}.
     */
    default void moveSource(String namespace, String formerKey, String key) {
        // A null or identical former key is a no-op.
        if (formerKey == null || formerKey.equals(key)) return;
        var former = idsFor(namespace, formerKey);
        if (former.isEmpty()) return;
        var merged = new LinkedHashSet<>(idsFor(namespace, key));
        merged.addAll(former);
        // The merged set is written before the former key is cleared, so a failure in between
        // leaves ids duplicated rather than lost.
        replace(namespace, key, merged);
        replace(namespace, formerKey, Set.of());
    }
}
