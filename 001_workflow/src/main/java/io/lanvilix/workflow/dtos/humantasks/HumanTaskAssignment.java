package io.lanvilix.workflow.dtos.humantasks;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

/**
 * Ownership and timing metadata of a human task: who may claim the work, when it
 * must be done, when it should be worked, and the business key it belongs to.
 *
 * <p>The assignment is kept as task data: it is stored as one JSON task variable
 * ({@link #VARIABLE}), whose {@code __} prefix marks it as internal
 * (see {@link #isInternalVariable(String)}).</p>
 *
 * @param assignee        the single user owning the task (null: nobody has claimed
 *                        it — anyone named by the candidates may)
 * @param candidateUsers  users allowed to claim the task
 * @param candidateGroups groups allowed to claim the task
 * @param priority        0 (lowest) to 100 (highest)
 * @param dueDate         instant by which the task must be finished (null: none)
 * @param followUpDate    instant from which the task should be worked (null: none)
 * @param businessKey     the business object the task concerns (null: none)
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record HumanTaskAssignment(String assignee,
                                  List<String> candidateUsers,
                                  List<String> candidateGroups,
                                  Integer priority,
                                  String dueDate,
                                  String followUpDate,
                                  String businessKey) {

    /**
     * The process-variable name the assignment is stored under. The {@code __}
     * prefix marks it as an internal variable.
     */
    public static final String VARIABLE = "__task";

    /** Neutral priority when an assignment does not state one. */
    public static final int DEFAULT_PRIORITY = 50;

    /** Bounds of the 0–100 priority scale. */
    public static final int MIN_PRIORITY = 0;
    public static final int MAX_PRIORITY = 100;

    /** Compact JSON form; unknown fields are ignored when reading. */
    private static final ObjectMapper JSON = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * Normalises on every construction, Jackson's reads included, so an assignment never holds a
     * blank assignee or null candidate lists.
     */
    public HumanTaskAssignment {
        // A blank assignee reads as unclaimed; " ann " becomes "ann".
        assignee = blank(assignee) ? null : assignee.trim();
        candidateUsers = names(candidateUsers);
        candidateGroups = names(candidateGroups);
    }

    /** An assignment that states nothing: the task is open to anyone. */
    public static HumanTaskAssignment none() {
        // A stored "{}" reads back through fromJson as a value equal to this one, since the
        // constructor turns its null lists into empty ones.
        return new HumanTaskAssignment(null, List.of(), List.of(), null, null, null, null);
    }

    /** True when the assignment names anyone who may act on the task. */
    @JsonIgnore
    public boolean restricted() {
        // Empty lists count as nobody; the constructor guarantees they are never null.
        return assignee != null
                || !candidateUsers.isEmpty()
                || !candidateGroups.isEmpty();
    }

    /** The stated priority, or the neutral one when none was stated. */
    @JsonIgnore
    public int priorityOrDefault() {
        return priority == null ? DEFAULT_PRIORITY : priority;
    }

    /**
     * The same assignment pointed at other owners. Priority, the date fields and the
     * business key are kept: reassigning a task moves the ownership only.
     */
    public HumanTaskAssignment reassignedTo(HumanTaskAssignment to) {
        // The new owners replace the old ones entirely, even when to names nobody; to must not be
        // null.
        return new HumanTaskAssignment(to.assignee(), to.candidateUsers(), to.candidateGroups(),
                priority, dueDate, followUpDate, businessKey);
    }

    /** The compact JSON form the assignment is stored in. */
    public String toJson() {
        try {
            // Null fields are left out, but the candidate lists are always written, as [] when
            // empty.
            return JSON.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("A task assignment is always representable as JSON", e);
        }
    }

    /**
     * The inverse of {@link #toJson()}. {@code null} when nothing usable is there:
     * no blob at all, or one that does not parse as an assignment — it reads as
     * <em>no assignment</em>, never as an error.
     */
    public static HumanTaskAssignment fromJson(String json) {
        // Null, empty and whitespace-only input all read as no assignment.
        if (blank(json)) {
            return null;
        }
        try {
            // Fields absent from the blob arrive as null and are normalised by the constructor.
            return JSON.readValue(json, HumanTaskAssignment.class);
        } catch (IOException e) {
            // A malformed blob ends here, so callers cannot tell it from a missing one.
            return null;
        }
    }

    /**
     * Whether a process variable is one the engine keeps for itself rather than a
     * field value: its name starts with {@code __}.
     */
    public static boolean isInternalVariable(String name) {
        // Null is never internal.
        return name != null && name.startsWith("__");
    }

    /**
     * Drops nulls and blanks, trims, and removes repeats keeping the first order: [" ann", "ann",
     * null, " "] gives ["ann"]. The result is unmodifiable.
     */
    private static List<String> names(Collection<String> values) {
        if (values == null) {
            return List.of();
        }
        return values.stream()
                .filter(Objects::nonNull)
                .map(String::trim)
                .filter(value -> !value.isEmpty())
                .distinct()
                .toList();
    }

    private static boolean blank(String value) {
        return value == null || value.isBlank();
    }
}
