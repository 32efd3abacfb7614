/*
 * Checks that Jackson reads task attributes and task errors from JSON, including a nested items
 * attribute, and that fields the types do not declare (format, example, retry) are ignored instead
 * of failing the read.
 */
package io.lanvilix.workflow.tasks;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;

class TaskSchemaTest {

    private final ObjectMapper json = new ObjectMapper();

    @Test
    void readsAttributesWithNestedItemsAndErrorsIgnoringUnknownFields() throws Exception {
        // The nested items attribute has no required or description, so it is expected to read as
        // false and null, and its own items as null.
        TaskAttribute attribute = json.readValue("{\"type\":\"ARRAY\",\"required\":true,\"description\":\"tags\","
                + "\"items\":{\"type\":\"STRING\",\"format\":\"x\"},\"example\":[]}", TaskAttribute.class);
        assertThat(attribute).isEqualTo(new TaskAttribute(TaskType.ARRAY, true, "tags",
                new TaskAttribute(TaskType.STRING, false, null, null)));

        assertThat(json.readValue("{\"code\":\"E1\",\"description\":\"bad\",\"retry\":false}", TaskError.class))
                .isEqualTo(new TaskError("E1", "bad"));
    }
}
