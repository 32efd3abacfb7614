package io.lanvilix.workflow.tasks;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** A task failure code with a human description. */
@JsonIgnoreProperties(ignoreUnknown = true)
public record TaskError(String code, String description) {
}
