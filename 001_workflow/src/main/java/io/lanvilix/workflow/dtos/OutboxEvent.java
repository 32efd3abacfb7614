/*
 * An immutable record pairing a type and id with an Operation and a string payload.
 */
package io.lanvilix.workflow.dtos;

public record OutboxEvent(
    String type,
    String id,
    Operation operation,
    String payload
) {
}
