/*
 * The three kinds of change an outbox event can record.
 */
package io.lanvilix.workflow.dtos;

public enum Operation {
    Create, Modify, Delete
}
