/*
 * The eight status values a task can take, as enum constants.
 */
package io.lanvilix.workflow.dtos.events.integration;

public enum TaskStatus {
    CREATED, PENDING, RUNNING, REVIEW_REQUIRED, COMPLETED, CANCELLED, ERROR, TIMEOUT
}
