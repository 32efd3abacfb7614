/*
 * Event carrying a rule's id, name, version and JSON text.
 */
package io.lanvilix.workflow.dtos.events.integration;

import io.lanvilix.workflow.ddd.DomainEvent;

public record RulePublished(String ruleId, String name, int version, String ruleJson) implements DomainEvent {
}
