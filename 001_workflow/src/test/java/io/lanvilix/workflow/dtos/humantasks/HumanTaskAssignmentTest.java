/*
 * Checks how HumanTaskAssignment normalises its names, writes and reads its own JSON, decides
 * whether it is restricted, falls back to the default priority and merges in a reassignment.
 */
package io.lanvilix.workflow.dtos.humantasks;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class HumanTaskAssignmentTest {

    /**
     * The candidate users hold a padded name, a duplicate, a null and a blank entry. The
     * constructor trims each name, drops nulls and blanks and keeps one copy, and null candidate
     * groups become an empty list.
     */
    private final HumanTaskAssignment assignment = new HumanTaskAssignment(" ann ",
            Arrays.asList(" bob", "bob", null, " "), null, 70, "P1D", "2026-01-01", "order-1");

    @Test
    void normalisesNamesAndReadsBackItsOwnJson() {
        assertThat(assignment.assignee()).isEqualTo("ann");
        assertThat(assignment.candidateUsers()).containsExactly("bob");
        assertThat(assignment.candidateGroups()).isEmpty();
        // A blank assignee is turned into null rather than kept as an empty name.
        assertThat(new HumanTaskAssignment(" ", null, null, null, null, null, null).assignee()).isNull();

        assertThat(HumanTaskAssignment.fromJson(assignment.toJson())).isEqualTo(assignment);
        assertThat(HumanTaskAssignment.fromJson("{}")).isEqualTo(HumanTaskAssignment.none());
        // Blank text and truncated JSON both give null instead of throwing, while an empty object
        // reads as none().
        assertThat(HumanTaskAssignment.fromJson(" ")).isNull();
        assertThat(HumanTaskAssignment.fromJson("{\"assignee\":")).isNull();
    }

    @Test
    void restrictionPriorityAndReassignment() {
        assertThat(assignment.restricted()).isTrue();
        assertThat(HumanTaskAssignment.none().restricted()).isFalse();
        assertThat(assignment.priorityOrDefault()).isEqualTo(70);
        assertThat(HumanTaskAssignment.none().priorityOrDefault()).isEqualTo(HumanTaskAssignment.DEFAULT_PRIORITY);

        HumanTaskAssignment to = new HumanTaskAssignment(null, null, List.of("ops"), 10, "PT1H", null, "other");
        // Reassigning takes the assignee and both candidate lists from the target, with its null
        // users becoming an empty list. It keeps this assignment's last four values, so the
        // target's 10, PT1H and other are dropped.
        assertThat(assignment.reassignedTo(to)).isEqualTo(
                new HumanTaskAssignment(null, List.of(), List.of("ops"), 70, "P1D", "2026-01-01", "order-1"));
    }

    @Test
    void internalVariablesStartWithTwoUnderscores() {
        // Only names beginning with two underscores count as internal, so a single underscore is
        // not enough, and null gives false.
        assertThat(HumanTaskAssignment.isInternalVariable(HumanTaskAssignment.VARIABLE)).isTrue();
        assertThat(HumanTaskAssignment.isInternalVariable("_task")).isFalse();
        assertThat(HumanTaskAssignment.isInternalVariable(null)).isFalse();
    }
}
