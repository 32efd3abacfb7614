package io.lanvilix.workflow.security;

/**
 * Resolves the calling principal. A {@code null} result means the caller is unauthenticated.
 */
public interface CallerResolver {

    /** @return the caller's authorization context, or {@code null} if unauthenticated / unresolvable */
    AuthorizationContext current();
}
