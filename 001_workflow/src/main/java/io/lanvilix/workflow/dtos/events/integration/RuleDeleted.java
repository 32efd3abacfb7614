/*
 * Event carrying only the id of a deleted rule.
 */
package io.lanvilix.workflow.dtos.events.integration;

import io.lanvilix.workflow.ddd.DomainEvent;

public record RuleDeleted(String ruleId) implements DomainEvent {
}
