package io.lanvilix.workflow.security;

import java.util.List;

/**
 * Who the caller is: its name, and the scopes and roles it was granted.
 *
 * @param principal the caller's name
 * @param scopes    the granted scopes, without their {@code SCOPE_} prefix
 * @param roles     the granted roles, without their {@code ROLE_} prefix
 */
public record AuthorizationContext(String principal, List<String> scopes, List<String> roles) {
}
