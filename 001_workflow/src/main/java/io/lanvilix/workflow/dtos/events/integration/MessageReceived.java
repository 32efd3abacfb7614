/*
 * Message event carrying a name, a correlation key, variables and optional origin details; unknown
 * JSON fields are ignored when reading, and a null origin is left out when writing.
 */
package io.lanvilix.workflow.dtos.events.integration;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import io.lanvilix.workflow.ddd.DomainEvent;
import io.lanvilix.workflow.dtos.Variable;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public record MessageReceived(
    String messageName,
    String correlationKey,
    List<Variable> variables,
    @JsonInclude(JsonInclude.Include.NON_NULL)
    EventOrigin origin
) implements DomainEvent {

    /**
     * Marks the four-argument canonical constructor as the one Jackson uses, not the shorter
     * overload.
     */
    @JsonCreator
    public MessageReceived {
    }

    /**
     * Builds the event with no origin, so origin is omitted from JSON.
     */
    public MessageReceived(String messageName, String correlationKey, List<Variable> variables) {
        this(messageName, correlationKey, variables, null);
    }

    public record EventOrigin(
        String destination,
        String type,
        String source,
        String id
    ) {
    }

}
