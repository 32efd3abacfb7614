/*
 * Checks an LLM_CALL step's llm map and returns every problem found, in order, instead of stopping
 * at the first one. The single entry point reads each known key and relies on three stateless
 * helpers: one for presence, one for lenient numbers and one for variable names. It covers
 * required keys, numeric ranges and the shapes of the output settings, then scans for secrets and
 * credential-like keys.
 */
package io.lanvilix.workflow.analysis;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Structural rules of an LLM_CALL step's {@code llm} block. No part of the block — system,
 * prompt, model or its keys — may carry a secret; credentials belong to the connection's
 * configuration.
 */
public final class LlmCallRules {

    /** Keys that look like credentials — refused with a pointer to the connections. */
    public static final Set<String> CREDENTIAL_FIELDS = Set.of(
            "apiKey", "api-key", "api_key", "token", "secret", "password");

    /**
     * A variable name starts with a letter, '_' or '$' and continues with letters, digits, '_' or
     * '$', so "$total" passes and "1x" fails.
     */
    private static final Pattern VARIABLE = Pattern.compile("[A-Za-z_$][A-Za-z0-9_$]*");

    private LlmCallRules() {
    }

    /**
     * @param where context of the llm block, e.g. {@code "Step 'classify' llm"}.
     * @return human-readable problems; empty if the block is acceptable.
     */
    public static List<String> problems(Map<?, ?> llm, String where) {
        ArrayList<String> problems = new ArrayList<>();

        // A missing block yields exactly one problem; no other check runs on null.
        if (llm == null) {
            problems.add(where + " must define an llm block.");
            return problems;
        }

        // Presence is judged by the value's string form, so a number or a map also counts as a
        // named connection.
        if (!set(llm.get("connection"))) {
            problems.add(where + " must name a connection (workflow.llm.connections.<name>).");
        }
        if (!set(llm.get("prompt"))) {
            problems.add(where + " must define a prompt.");
        }

        Object temperature = llm.get("temperature");
        if (temperature != null) {
            Double value = number(temperature);
            // The bounds are inclusive and strings are parsed too, so "0.7" and 2 pass while "hot"
            // becomes null and is reported.
            if (value == null || value < 0 || value > 2) {
                problems.add(where + " temperature must be a number between 0 and 2.");
            }
        }
        Object maxTokens = llm.get("maxTokens");
        if (maxTokens != null) {
            Double value = number(maxTokens);
            // Whole-valued doubles are accepted: 256.0 passes because floor(256.0) equals it,
            // while 0.5 fails both tests.
            if (value == null || value < 1 || value != Math.floor(value)) {
                problems.add(where + " maxTokens must be a positive integer.");
            }
        }

        Object schema = llm.get("responseSchema");
        if (schema != null && !(schema instanceof Map<?, ?>)) {
            problems.add(where + " responseSchema must be a JSON Schema object.");
        }

        Object output = llm.get("output");
        if (output != null && !(output instanceof Map<?, ?>)) {
            problems.add(where + " output must map variable names to expressions.");
        }
        // An empty output map does not keep the answer, so it still needs outputVariable; a
        // non-map output gets both this message and the shape message above.
        boolean hasOutput = output instanceof Map<?, ?> m && !m.isEmpty();
        if (!hasOutput && !set(llm.get("outputVariable"))) {
            problems.add(where + " must keep the answer: define output or outputVariable.");
        }
        if (output instanceof Map<?, ?> m) {
            m.keySet().forEach(name -> checkVariable(String.valueOf(name), where + " output", problems));
        }
        for (String field : List.of("outputVariable", "usageVariable")) {
            if (set(llm.get(field))) {
                checkVariable(String.valueOf(llm.get(field)), where + " " + field, problems);
            }
        }

        for (String field : List.of("system", "prompt", "model")) {
            Object value = llm.get(field);
            // The check runs on the value's string form, so a map or list nested under these three
            // fields is scanned through its text.
            if (value != null && String.valueOf(value).contains("${secret:")) {
                problems.add(where + ": ${secret:…} is not allowed in an llm block (found in " + field
                        + ") — a secret must never reach a prompt.");
            }
        }
        for (Object key : llm.keySet()) {
            // The match is exact and case-sensitive on the top-level key, so "apiKey" is refused
            // but "ApiKey" is not.
            if (CREDENTIAL_FIELDS.contains(String.valueOf(key))) {
                problems.add(where + " " + key + ": credentials belong to the connection's configuration"
                        + " (workflow.llm.connections.<name>.api-key), never to a definition.");
            }
        }
        return problems;
    }

    private static void checkVariable(String name, String where, List<String> problems) {
        if (!VARIABLE.matcher(name).matches()) {
            problems.add(where + " '" + name + "' is not a valid variable name.");
        }
    }

    private static Double number(Object value) {
        if (value instanceof Number n) {
            return n.doubleValue();
        }
        // Anything that is not a Number goes through its string form, so "1e3" reads as 1000 and a
        // boolean yields null.
        try {
            return Double.valueOf(String.valueOf(value));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static boolean set(Object value) {
        return value != null && !String.valueOf(value).isBlank();
    }
}
