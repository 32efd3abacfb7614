package io.lanvilix.workflow.tasks;

/** The type of a {@link TaskAttribute}; an {@link #ARRAY}'s elements are described by its items. */
public enum TaskType {
    STRING, NUMBER, BOOLEAN, OBJECT, ARRAY
}
