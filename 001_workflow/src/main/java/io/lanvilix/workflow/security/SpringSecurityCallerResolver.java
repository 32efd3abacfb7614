package io.lanvilix.workflow.security;

import java.util.ArrayList;
import java.util.List;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * The default {@link CallerResolver}, backed by Spring Security's {@link SecurityContextHolder}.
 * Reads the current {@link Authentication}; "unauthenticated" means no context, a context whose
 * authentication is {@code null} or not authenticated, or Spring's anonymous-user principal.
 *
 * <p>Authorities prefixed {@code SCOPE_} become scopes and authorities prefixed {@code ROLE_}
 * become roles, both with the prefix stripped; any other authority is taken as a role as it is.
 *
 * <p>Every failure mode collapses to {@code null} (unauthenticated), never an exception:
 * a {@link RuntimeException} from {@link SecurityContextHolder#getContext()} is caught.
 */
public class SpringSecurityCallerResolver implements CallerResolver {

    static final String ROLE_PREFIX = "ROLE_";
    static final String SCOPE_PREFIX = "SCOPE_";
    static final String ANONYMOUS = "anonymousUser";

    @Override
    public AuthorizationContext current() {
        Authentication auth;
        try {
            auth = SecurityContextHolder.getContext().getAuthentication();
        } catch (RuntimeException e) {
            return null; // no usable security context: unauthenticated, never a throw
        }
        // Spring's anonymous token reports itself as authenticated, so the name check is what
        // turns an anonymous caller into null.
        if (auth == null || !auth.isAuthenticated() || ANONYMOUS.equals(auth.getName())) {
            return null;
        }

        List<String> scopes = new ArrayList<>();
        List<String> roles = new ArrayList<>();
        for (GrantedAuthority granted : auth.getAuthorities()) {
            // Null authorities and null or blank authority strings are skipped, so a malformed
            // grant never fails the resolution.
            String authority = granted == null ? null : granted.getAuthority();
            if (authority == null || authority.isBlank()) continue;
            // For example, SCOPE_read becomes scope "read", ROLE_ADMIN becomes role "ADMIN", and a
            // bare "admin" stays role "admin".
            if (authority.startsWith(SCOPE_PREFIX)) {
                scopes.add(authority.substring(SCOPE_PREFIX.length()));
            } else if (authority.startsWith(ROLE_PREFIX)) {
                roles.add(authority.substring(ROLE_PREFIX.length()));
            } else {
                roles.add(authority);
            }
        }
        // Duplicates are kept and either list may be empty; an authenticated caller with no
        // authorities still gets a non-null context.
        return new AuthorizationContext(auth.getName(), scopes, roles);
    }
}
