package io.lanvilix.workflow.analysis;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Reglas de la asignación y del escalado de una USER_TASK, tal y como se escriben en el modelo.
 *
 * <h2>La asignación es del paso</h2>
 * <p>Un paso se asigna con {@code assignee}, {@code candidateUsers} o {@code candidateGroups}, y puede llevar
 * {@code priority}, {@code dueDate} y {@code followUpDate}. Solo una USER_TASK tiene asignación.
 *
 * <h2>El escalado</h2>
 * <p>Cada entrada fija un plazo ISO-8601 positivo en {@code after}, contado desde la CREACIÓN de la tarea, y una
 * acción. Las entradas se listan en el orden en que se disparan.
 * <ul>
 *   <li>{@code reassign} lleva {@code to}, con la MISMA forma que la asignación.</li>
 *   <li>{@code notify} no lee ni {@code to} ni {@code escalateTo}.</li>
 *   <li>{@code escalateTo} lleva {@code escalateTo}, que debe ser otro paso conocido del modelo; termina la tarea,
 *       así que va la última y solo puede haber una.</li>
 * </ul>
 * <p>Cualquier entrada puede llevar un {@code publishEvent} con destino y tipo.
 *
 * <h2>Un plazo del paso y los escalados son incompatibles</h2>
 * <p>Un paso con plazo propio no puede declarar escalado: para acotarlo se usa un timeout.
 */
public final class UserTaskRules {

    // Acciones de una entrada del escalado.
    public static final String REASSIGN = "reassign";
    public static final String NOTIFY = "notify";
    public static final String ESCALATE_TO = "escalateTo";

    // Campos que asignan la tarea.
    private static final Set<String> ASSIGNEE_FIELDS = Set.of("assignee", "candidateUsers", "candidateGroups");

    private UserTaskRules() {
    }

    /**
     * Problemas de la asignación y del escalado de un paso.
     *
     * @param stepType    el tipo del paso, para no escribir una asignación sobre algo que no es una tarea
     * @param forEach     si el paso se repite por cada elemento, lo que impide un escalateTo
     * @param hasDeadline si el paso declara su propio plazo, incompatible con el escalado
     * @param stepIds     los pasos del modelo, para saber a dónde se puede escalar; puede ser null para no
     *                    validar esa parte
     */
    public static List<String> violations(String stepId, String stepType, Map<String, ?> assignment,
                                          List<? extends Map<String, ?>> escalation, boolean forEach,
                                          boolean hasDeadline, Collection<String> stepIds) {
        ArrayList<String> out = new ArrayList<>();
        // An empty escalation list is treated the same as a null one.
        boolean hasEscalation = escalation != null && !escalation.isEmpty();

        // A null stepType is not a USER_TASK either. Both the assignment and the escalation are
        // then reported, and nothing else is checked.
        if (!"USER_TASK".equals(stepType)) {
            if (assignment != null) {
                out.add("Step '" + stepId + "' declares an assignment, which only a USER_TASK has.");
            }
            if (hasEscalation) {
                out.add("Step '" + stepId + "' declares an escalation, which only a USER_TASK has.");
            }
            return out;
        }

        if (assignment != null) {
            out.addAll(assignmentViolations(assignment, "Step '" + stepId + "' assignment", true));
        }

        // Without an escalation, a deadline alone is not reported.
        if (!hasEscalation) {
            return out;
        }
        if (hasDeadline) {
            out.add("Step '" + stepId + "' declares both a deadline and an escalation; escalations are counted from"
                + " the task's creation — bound the step with a timeout instead.");
        }

        Duration lastAfter = null;
        int escalationTargets = 0;
        for (int i = 0; i < escalation.size(); i++) {
            Map<String, ?> entry = escalation.get(i);
            String where = "Step '" + stepId + "' escalation[" + i + "]";
            // A null entry counts neither for ordering nor for the escalateTo count.
            if (entry == null) {
                out.add(where + ": an escalation is an object.");
                continue;
            }

            String after = text(entry.get("after"));
            Duration delay = parseDuration(after);
            if (after == null) {
                out.add(where + ": 'after' is required — an ISO-8601 duration from the task's creation, e.g. PT48H.");
            } else if (delay == null || delay.isZero() || delay.isNegative()) {
                out.add(where + ": 'after' must be a positive ISO-8601 duration (e.g. PT48H, P2D), not '"
                    + after + "'.");
            } else {
                // Only strictly decreasing delays are flagged, so equal delays may follow each
                // other. Entries with a missing or invalid 'after' leave lastAfter unchanged. For
                // example, P2D followed by PT24H is flagged.
                if (lastAfter != null && delay.compareTo(lastAfter) < 0) {
                    out.add(where + ": escalations are listed in the order they fire; 'after' " + after
                        + " comes before the previous entry's.");
                }
                lastAfter = delay;
            }

            String action = actionOf(entry);
            if (action == null) {
                out.add(where + ": action must be " + REASSIGN + ", " + NOTIFY + " or " + ESCALATE_TO
                    + ", not '" + entry.get("action") + "'.");
                // An entry with an unknown action gets no checks on 'to', 'escalateTo' or
                // 'publishEvent'.
                continue;
            }

            Object to = entry.get("to");
            String escalateTo = text(entry.get("escalateTo"));
            if (to != null && !REASSIGN.equals(action)) {
                out.add(where + ": 'to' is only read by a reassign.");
            }
            if (escalateTo != null && !ESCALATE_TO.equals(action)) {
                out.add(where + ": 'escalateTo' is only read by an escalateTo action.");
            }

            switch (action) {
                case REASSIGN -> {
                    // isSet treats a blank string or an empty list as unset. Any other non-null
                    // value counts as set, and a wrong type is then reported by
                    // assignmentViolations.
                    if (!(to instanceof Map<?, ?> m)
                        || ASSIGNEE_FIELDS.stream().noneMatch(f -> isSet(m.get(f)))) {
                        out.add(where + ": a reassign needs a 'to' with an assignee, candidateUsers or candidateGroups.");
                    } else {
                        // With full set to false, only the assignee fields of a reassign target
                        // are checked. Priority and dates inside 'to' are ignored.
                        out.addAll(assignmentViolations((Map<String, ?>) m, where + ".to", false));
                    }
                }
                case ESCALATE_TO -> {
                    // The count goes up even when the target is missing or invalid. So two
                    // escalateTo entries are always caught at the end of the loop, whatever their
                    // targets.
                    escalationTargets++;
                    if (escalateTo == null) {
                        out.add(where + ": an escalateTo needs the id of the step to route to in 'escalateTo'.");
                    } else if (escalateTo.equals(stepId)) {
                        out.add(where + ": a step cannot escalate to itself.");
                    } else if (stepIds != null && !stepIds.contains(escalateTo)) {
                        out.add(where + ": escalateTo references unknown step '" + escalateTo + "'.");
                    }
                    // This is reported in addition to any problem with the target.
                    if (forEach) {
                        out.add(where + ": a forEach USER_TASK cannot escalateTo — each iteration is a task of its"
                            + " own; reassign or notify instead, or bound the step with a timeout and onTimeoutStepId.");
                    }
                    // With two escalateTo entries, the first one also gets this message, on top of
                    // the one-only message after the loop.
                    if (i != escalation.size() - 1) {
                        out.add(where + ": an escalateTo ends the task, so it must be the last escalation.");
                    }
                }
                default -> {
                    /* notify no pide nada más */
                }
            }

            Object publishEvent = entry.get("publishEvent");
            // Destination and type are read with text(), so blank values count as missing.
            if (publishEvent != null
                && (!(publishEvent instanceof Map<?, ?> p)
                || text(p.get("destination")) == null || text(p.get("type")) == null)) {
                out.add(where + ": publishEvent needs a destination and a type.");
            }
        }
        if (escalationTargets > 1) {
            out.add("Step '" + stepId + "' escalation: only one entry may escalateTo.");
        }
        return out;
    }

    /**
     * Qué hace una entrada del escalado. Sin acción declarada, una entrada con {@code escalateTo} es un escalateTo,
     * una con {@code to} es una reasignación y el resto es un aviso. Null cuando la acción declarada no se reconoce.
     */
    public static String actionOf(Map<String, ?> entry) {
        String declared = text(entry.get("action"));
        if (declared == null) {
            // When no action is declared, escalateTo wins over to. An entry that has both is
            // inferred as an escalateTo, and its 'to' is then flagged below.
            if (text(entry.get("escalateTo")) != null) {
                return ESCALATE_TO;
            }
            return entry.get("to") != null ? REASSIGN : NOTIFY;
        }
        return switch (declared.toLowerCase(Locale.ROOT)) {
            case REASSIGN -> REASSIGN;
            case NOTIFY -> NOTIFY;
            // The input is lower-cased first, so "escalateTo", "ESCALATETO" and "escalate" all map
            // to the canonical ESCALATE_TO. REASSIGN and NOTIFY already match because their
            // constants are lower case.
            case "escalateto", "escalate" -> ESCALATE_TO;
            default -> null;
        };
    }

    /** Un {@code after} o un {@code dueDate}: duración ISO-8601, o null si no lo es. */
    public static Duration parseDuration(String text) {
        // Blank input is returned as null rather than being handed to Duration.parse. The text is
        // trimmed before parsing.
        if (text == null || text.isBlank()) {
            return null;
        }
        try {
            return Duration.parse(text.trim());
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /**
     * Si el texto se lee como momento: fecha-hora con desplazamiento, fecha-hora local o fecha. Los formatos se
     * prueban por separado, uno tras otro.
     */
    public static boolean isIsoMoment(String text) {
        if (text == null) {
            return false;
        }
        String s = text.trim();
        // The parsed value is discarded and only the exception matters. Each format is tried in
        // turn, and the first one that parses ends the search.
        for (Consumer<String> parse : List.<Consumer<String>>of(
            OffsetDateTime::parse,
            LocalDateTime::parse,
            LocalDate::parse)) {
            try {
                parse.accept(s);
                return true;
            } catch (DateTimeParseException e) {
                // no era de este formato
            }
        }
        return false;
    }

    /**
     * full is true for the step's own assignment and false for a reassign's 'to'.
     */
    private static List<String> assignmentViolations(Map<String, ?> assignment, String where, boolean full) {
        ArrayList<String> out = new ArrayList<>();

        out.addAll(namesViolations(assignment.get("candidateUsers"), where + ".candidateUsers"));
        out.addAll(namesViolations(assignment.get("candidateGroups"), where + ".candidateGroups"));
        Object assignee = assignment.get("assignee");
        if (assignee != null && !(assignee instanceof String)) {
            out.add(where + ".assignee: a user name or a template, not " + assignee + ".");
        }

        if (!full) {
            // De un «to» de reasignación solo se validan los asignatarios.
            return out;
        }

        Object priority = assignment.get("priority");
        if (priority instanceof Number n) {
            // A number must be whole and between 0 and 100. 3.0 passes, while 2.5 and 101 are
            // reported.
            if (n.doubleValue() != Math.rint(n.doubleValue()) || n.intValue() < 0 || n.intValue() > 100) {
                out.add(where + ".priority: a whole number from 0 to 100, not " + priority + ".");
            }
        } else if (priority instanceof String s) {
            // Una plantilla se acepta tal cual; solo se parsea el texto que no lo es.
            if (!TemplateSyntax.isTemplate(s)) {
                try {
                    // Surrounding spaces are trimmed, so " 42 " passes. "42.0" fails to parse and
                    // gets the template message.
                    int value = Integer.parseInt(s.trim());
                    if (value < 0 || value > 100) {
                        out.add(where + ".priority: a whole number from 0 to 100, not " + s + ".");
                    }
                } catch (NumberFormatException e) {
                    out.add(where + ".priority: a whole number from 0 to 100 or a template, not '" + s + "'.");
                }
            }
        } else if (priority != null) {
            out.add(where + ".priority: a whole number from 0 to 100 or a template, not " + priority + ".");
        }

        for (String field : List.of("dueDate", "followUpDate")) {
            Object value = assignment.get(field);
            if (value == null) {
                continue;
            }
            if (!(value instanceof String s)) {
                out.add(where + "." + field + ": an ISO-8601 duration, an ISO date or a template, not " + value + ".");
            } else if (!TemplateSyntax.isTemplate(s) && !isIsoMoment(s)) {
                Duration d = parseDuration(s);
                if (d == null || d.isNegative()) {
                    out.add(where + "." + field + ": an ISO-8601 duration from the task's creation (P3D, PT4H),"
                        + " an ISO date or date-time, or a template — not '" + s + "'.");
                }
            }
        }
        return out;
    }

    /** {@code candidateUsers} o {@code candidateGroups}: nombres, o una plantilla que da uno. */
    private static List<String> namesViolations(Object value, String where) {
        // Any string passes here, not only a template, because its content is left for later
        // evaluation.
        if (value == null || value instanceof String) {
            // Un texto puede ser una plantilla que da una lista entera.
            return List.of();
        }
        if (value instanceof Collection<?> c) {
            for (Object o : c) {
                if (!(o instanceof String)) {
                    // Only the first element that is not a string is reported.
                    return List.of(where + ": a list of names or templates, but it holds " + o + ".");
                }
            }
            return List.of();
        }
        return List.of(where + ": a list of names, or a template giving one — not " + value + ".");
    }

    private static boolean isSet(Object value) {
        if (value == null) {
            return false;
        }
        if (value instanceof String s) {
            return !s.isBlank();
        }
        if (value instanceof Collection<?> c) {
            return !c.isEmpty();
        }
        return true;
    }

    /**
     * Any non-null value is turned into text through toString() and trimmed. A blank result is
     * returned as null, so callers only need a null check.
     */
    private static String text(Object value) {
        if (value == null) {
            return null;
        }
        String s = value.toString();
        return s.isBlank() ? null : s.trim();
    }
}
