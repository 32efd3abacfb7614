/*
 * Checks that SpringSecurityCallerResolver reads the caller from SecurityContextHolder. An
 * authenticated caller becomes an AuthorizationContext, with SCOPE_ authorities split off as
 * scopes and every other authority taken as a role. No authentication, an unauthenticated token or
 * an anonymous token each give null.
 */
package io.lanvilix.workflow.security;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;

class SpringSecurityCallerResolverTest {

    private final CallerResolver resolver = new SpringSecurityCallerResolver();

    /**
     * The holder is thread-bound, so it is cleared after each test to keep one test's caller out
     * of the next.
     */
    @AfterEach
    void clear() {
        SecurityContextHolder.clearContext();
    }

    @Test
    void splitsAuthoritiesIntoScopesAndRoles() {
        SecurityContextHolder.getContext().setAuthentication(UsernamePasswordAuthenticationToken.authenticated(
                "ann", null, AuthorityUtils.createAuthorityList("SCOPE_read", "ROLE_ADMIN", "auditor")));

        // ROLE_ADMIN loses its prefix, and an authority with neither prefix is kept as a role
        // unchanged.
        assertThat(resolver.current())
                .isEqualTo(new AuthorizationContext("ann", List.of("read"), List.of("ADMIN", "auditor")));
    }

    @Test
    void unauthenticatedCallersGiveNull() {
        assertThat(resolver.current()).isNull();

        SecurityContextHolder.getContext().setAuthentication(
                UsernamePasswordAuthenticationToken.unauthenticated("ann", "secret"));
        // A token carrying a name and credentials but not marked authenticated still gives null.
        assertThat(resolver.current()).isNull();

        SecurityContextHolder.getContext().setAuthentication(new AnonymousAuthenticationToken(
                "key", "anonymousUser", AuthorityUtils.createAuthorityList("ROLE_ANONYMOUS")));
        // Anonymous authentication counts as no caller, even though the anonymous token reports
        // itself as authenticated.
        assertThat(resolver.current()).isNull();
    }
}
