/*
 * Tests SensitiveVariableRules. It validates the sensitiveVariables declarations, builds the
 * effective patterns from them and from steps with sensitiveOutputs, and matches variable names
 * against those patterns. It also finds which sensitive variables a plain expression or a ${…}
 * template reads, and refuses those reads in search attributes, LLM prompts, agent inputs and
 * correlation or lock keys. All the checks share the single SENSITIVE predicate.
 */
package io.lanvilix.workflow.analysis;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;

class SensitiveVariableRulesTest {

    /**
     * "card.*" matches card itself and any dotted path below it, but not cards; "p?n" stands for
     * exactly one character, so pin and pun match but pn does not. A null name matches nothing.
     */
    private static final Predicate<String> SENSITIVE = SensitiveVariableRules.matcher(List.of("ssn", "card.*", "p?n"));

    @Test
    void declarationsAreNamesOrGlobsDeclaredOnce() {
        // Entries are trimmed, so "ssn " counts as a second ssn. Non-strings and blanks get the
        // same general message. A name over 128 characters is quoted as its first 40 characters
        // plus an ellipsis.
        assertThat(SensitiveVariableRules.violations(List.of("ssn", " card.* ", "a-b?"), null)).isEmpty();
        assertThat(SensitiveVariableRules.violations(Arrays.asList("ssn", "ssn ", 5, " ", "9x", "a".repeat(129)), "sv"))
                .containsExactly(
                        "sv: 'ssn' is declared more than once",
                        "sv: every entry must be a variable name or a glob",
                        "sv: every entry must be a variable name or a glob",
                        "sv: '9x' is not a variable name or a glob (letters, digits, _ $ . - and the wildcards * ?)",
                        "sv: '" + "a".repeat(40) + "…' is longer than 128 characters");
        // With 101 entries the count error comes first, and a null location falls back to
        // "sensitiveVariables".
        assertThat(SensitiveVariableRules.violations(Collections.nCopies(101, "x"), null).get(0))
                .isEqualTo("sensitiveVariables: at most 100 patterns may be declared, found 101");
        assertThat(SensitiveVariableRules.stepViolations(true, List.of(), "Step 's'")).containsExactly(
                "Step 's': sensitiveOutputs is true but the step declares no outputVariables to protect");
        assertThat(SensitiveVariableRules.stepViolations(true, List.of("x"), "Step 's'")).isEmpty();
    }

    @Test
    void patternsComeFromTheDeclarationsAndTheSensitiveSteps() {
        // Patterns are trimmed, nulls and blanks are skipped, and the duplicate pin keeps its
        // first position, so the result is ssn, pin, token.
        assertThat(SensitiveVariableRules.effectivePatterns(Arrays.asList(" ssn ", null, "pin"),
                List.of(List.of("pin", "token"), List.of(" ")))).containsExactly("ssn", "pin", "token");
        // Only a boolean true for sensitiveOutputs counts; the string "true" does not, so "other"
        // is left out. The non-string 3 among the declarations is skipped.
        assertThat(SensitiveVariableRules.patternsOf(Map.of("sensitiveVariables", List.of("ssn", 3),
                "steps", List.of(Map.of("sensitiveOutputs", true, "outputVariables", List.of("token")),
                        Map.of("sensitiveOutputs", "true", "outputVariables", List.of("other"))))))
                .containsExactly("ssn", "token");

        assertThat(List.of("ssn", "card", "card.number", "card.a.b", "pin", "pun")).allMatch(SENSITIVE);
        assertThat(Arrays.asList("ssn2", "cards", "pn", null)).noneMatch(SENSITIVE);
        assertThat(SensitiveVariableRules.matcher(List.of()).test("ssn")).isFalse();
    }

    @Test
    void referencesSkipStringsAndMembers() {
        // Only root variables outside string literals count: card.number gives card, the bare ssn
        // counts, and the quoted 'ssn', the quoted "pin" and the member .ssn after fmt(x) are
        // skipped.
        assertThat(SensitiveVariableRules.sensitiveReferences("card.number + 'ssn' + fmt(x).ssn + \"pin\" + ssn",
                SENSITIVE)).containsExactly("card", "ssn");
        // Only text inside ${…} is read, and it is trimmed. Plain text yields nothing, and so does
        // an unclosed template; neither throws.
        assertThat(SensitiveVariableRules.templateReferences("Dear ${name}, ${ pin }", SENSITIVE)).containsExactly("pin");
        assertThat(SensitiveVariableRules.templateReferences("ssn", SENSITIVE)).isEmpty();
        assertThat(SensitiveVariableRules.templateReferences("${ssn", SENSITIVE)).isEmpty();
    }

    @Test
    void sensitiveVariablesStayOutOfAttributesPromptsAgentsAndKeys() {
        // Both declaration forms are checked. 'name' is not sensitive, so only the id attribute is
        // reported.
        assertThat(SensitiveVariableRules.searchAttributeViolations(Map.of("id", "${ssn}", "name", Map.of("value",
                "${name}")), SENSITIVE)).containsExactly(
                "searchAttributes.id reads the sensitive variable(s) ssn: a sensitive variable cannot be a search attribute");

        // Reads from system and prompt are merged into one message, in which pin is named once.
        // allowSensitiveVariables: true lets such reads through.
        assertThat(SensitiveVariableRules.llmViolations(Map.of("system", "${pin}", "prompt", "${ssn} ${pin}"), SENSITIVE,
                "Step 'ask'")).containsExactly("Step 'ask': the prompt reads the sensitive variable(s) pin, ssn; an"
                + " LLM_CALL only receives sensitive values with llm.allowSensitiveVariables: true");
        assertThat(SensitiveVariableRules.llmViolations(Map.of("prompt", "${ssn}", "allowSensitiveVariables", true),
                SENSITIVE, "s")).isEmpty();

        // The input is searched through nested maps and lists, so ${card.cvv} inside a list is
        // found and reported as its root, card.
        assertThat(SensitiveVariableRules.agentViolations(Map.of("taskPrompt", "plain",
                "input", Map.of("a", List.of("${card.cvv}"), "b", "${name}")), SENSITIVE, "Step 'agent'"))
                .containsExactly("Step 'agent': the agent's taskPrompt or input reads the sensitive variable(s) card;"
                        + " an AGENT only receives sensitive values with agent.allowSensitiveVariables: true");
        assertThat(SensitiveVariableRules.agentViolations(Map.of("taskPrompt", "${ssn}", "allowSensitiveVariables", true),
                SENSITIVE, "s")).isEmpty();

        // A key without ${…} is read as an expression, so a bare ssn is refused, while a template
        // over order.id is accepted.
        assertThat(SensitiveVariableRules.keyViolations("ssn", SENSITIVE, "correlationKey")).containsExactly(
                "correlationKey reads the sensitive variable(s) ssn: a correlation or lock key is stored in clear, so"
                        + " it cannot be computed from a sensitive variable");
        assertThat(SensitiveVariableRules.keyViolations("order-${order.id}", SENSITIVE, "lockKey")).isEmpty();
    }
}
