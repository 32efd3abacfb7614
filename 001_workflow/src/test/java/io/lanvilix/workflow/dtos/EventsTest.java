/*
 * Round-trips every event and value record through a Jackson mapper and pins the small behaviours
 * those records carry. It checks which events give the process id as their partition key, how
 * MessageReceived handles a missing origin and unknown JSON fields, and how TaskExecutionRequested
 * defaults and bounds its priority. It also covers how MigrateProcessRequested treats null
 * mappings and how MessageType recognises an error. records() feeds both the parameterized round
 * trip and the partition-key check, so a record added there is covered by both.
 */
package io.lanvilix.workflow.dtos;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import io.lanvilix.workflow.ddd.DomainEvent;
import io.lanvilix.workflow.dtos.events.domain.ProcessCreated;
import io.lanvilix.workflow.dtos.events.domain.ProcessMigrated;
import io.lanvilix.workflow.dtos.events.integration.*;
import io.lanvilix.workflow.dtos.humantasks.HumanTaskAssignment;
import io.lanvilix.workflow.dtos.humantasks.HumanTaskEscalationRequested;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

class EventsTest {

    /**
     * The JavaTimeModule is needed because ProcessMigrated carries a LocalDateTime. A plain
     * ObjectMapper cannot handle that type, and the round trip for that record would fail.
     */
    private final ObjectMapper json = new ObjectMapper().registerModule(new JavaTimeModule());

    private static final List<Variable> VARS = List.of(new Variable("a", "1"));

    /**
     * The stream is built fresh on each call, so the parameterized test and the partition-key test
     * never share an already consumed stream. The escalation's null arguments check that null
     * fields also survive the trip.
     */
    static Stream<Object> records() {
        return Stream.of(
                new ProcessCreated("p", VARS),
                new ProcessMigrated("p", "def", 1, 2, Map.of("a", "b"), "ann", LocalDateTime.of(2026, 1, 2, 3, 4)),
                new CompleteStepManuallyRequested("p", "se", VARS, "why", "ann"),
                new MessageReceived("m", "k", VARS, new MessageReceived.EventOrigin("d", "t", "s", "i")),
                new MigrateProcessRequested("p", 3, Map.of("a", "b"), Map.of("x", "y"), "why", "ann"),
                new PauseProcessRequested("p"),
                new ProcessUpdateRequested("u", "p", "n", "{}", "ann"),
                new RestartProcessRequested("p"),
                new ResumeProcessRequested("p"),
                new RetryDueCheckRequested("p"),
                new RetryFromStepRequested("p", "s", "why", "ann"),
                new RetryProcessRequested("p"),
                new RetryStepExecutionRequested("se", "p"),
                new RuleDeleted("r"),
                new RulePublished("r", "n", 2, "{}"),
                new SetProcessVariablesRequested("p", VARS, List.of("b"), "why", "ann"),
                new StepsInjected("te", "p", "[]"),
                new TaskCancellationRequested("t", "i"),
                new TaskExecutionRequested("te", "p", "def", "s", "t", VARS, 2, 70, "i"),
                new TaskLogEmitted("te", MessageType.Error, "boom"),
                new TaskResourceCreated("te", "r", "type", "name", "url"),
                new TimeoutCheckRequested("p"),
                new TimerCheckRequested("p"),
                new HumanTaskEscalationRequested("te", "p", "s", 1, HumanTaskEscalationRequested.REASSIGN,
                        new HumanTaskAssignment("ann", List.of("bob"), List.of("ops"), 70, "P1D", null, "bk"),
                        null, "2026-01-01T00:00:00Z"),
                new OutboxEvent("ProcessCreated", "p", Operation.Create, "{}"),
                new Variable("a", "1"));
    }

    /**
     * Runs once per element of records(), so a record that fails the round trip is reported on its
     * own.
     */
    @ParameterizedTest
    @MethodSource("records")
    void writesToJsonAndReadsBackEqual(Object record) throws Exception {
        // Writes the record to a string and reads it back as its own concrete class. The check
        // relies on the record's component-wise equals, so a field that Jackson drops or renames
        // shows up as a mismatch.
        assertThat(json.readValue(json.writeValueAsString(record), record.getClass())).isEqualTo(record);
    }

    @Test
    void partitionKeyIsTheProcessIdWhereOverriddenAndNullOtherwise() {
        // Every DomainEvent in the stream may only give the process id, which each record that
        // takes one is given as p, or null. The three lines below pin one event that overrides the
        // key and two that keep the interface's null default.
        assertThat(records().filter(DomainEvent.class::isInstance).map(DomainEvent.class::cast))
                .allSatisfy(event -> assertThat(event.partitionKey()).isIn("p", null));
        assertThat(new RetryStepExecutionRequested("se", "p").partitionKey()).isEqualTo("p");
        assertThat(new RulePublished("r", "n", 1, "{}").partitionKey()).isNull();
        assertThat(new TaskLogEmitted("te", MessageType.Info, "m").partitionKey()).isNull();
    }

    @Test
    void messageReceivedLeavesOutANullOriginAndIgnoresUnknownFields() throws Exception {
        MessageReceived message = new MessageReceived("m", "k", VARS);
        // A null origin is left out of the written JSON rather than written as null. The text read
        // below has no origin and carries an extra unknown property, yet it must equal the
        // three-argument instance, so the origin reads back as null and the unknown field is
        // skipped.
        assertThat(json.writeValueAsString(message)).doesNotContain("origin");
        assertThat(json.readValue("{\"messageName\":\"m\",\"correlationKey\":\"k\",\"variables\":"
                + "[{\"name\":\"a\",\"value\":\"1\"}],\"unknown\":true}", MessageReceived.class)).isEqualTo(message);
    }

    @Test
    void taskExecutionPriorityDefaultsTo50AndIsClamped() {
        // The six-argument constructor leaves the priority unset, and effectivePriority then
        // reports 50. Given values are held to 0 through 100, so 150 becomes 100 and -5 becomes 0.
        assertThat(new TaskExecutionRequested("te", "p", "d", "s", "t", VARS).effectivePriority()).isEqualTo(50);
        assertThat(new TaskExecutionRequested("te", "p", "d", "s", "t", VARS, 1, 150).effectivePriority()).isEqualTo(100);
        assertThat(new TaskExecutionRequested("te", "p", "d", "s", "t", VARS, 1, -5).effectivePriority()).isZero();
    }

    @Test
    void migrateProcessRequestedTurnsNullMapsIntoEmptyOnes() {
        // Null step and variable mappings come back as empty maps, so callers can read them
        // without a null check.
        MigrateProcessRequested request = new MigrateProcessRequested("p", 2, null, null, null, null);
        assertThat(request.stepMapping()).isEmpty();
        assertThat(request.variableMapping()).isEmpty();
    }

    @Test
    void messageTypeIsErrorIgnoresCase() {
        // isError takes the type name as text and matches Error in any letter case. Null gives
        // false rather than throwing.
        assertThat(MessageType.isError("ERROR")).isTrue();
        assertThat(MessageType.isError("Info")).isFalse();
        assertThat(MessageType.isError(null)).isFalse();
    }
}
