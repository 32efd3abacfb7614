package io.lanvilix.workflow.tasks;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** One attribute of a task's input or output schema. */
@JsonIgnoreProperties(ignoreUnknown = true)
public record TaskAttribute(TaskType type, boolean required, String description, TaskAttribute items) {
}
