/*
 * An immutable name and value pair, both held as strings.
 */
package io.lanvilix.workflow.dtos;

public record Variable(
    String name,
    String value
) {
}
