package io.lanvilix.workflow.search;

import io.lanvilix.workflow.time.EngineClock;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.Collection;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * La <b>atribución</b> de un atributo de búsqueda: el valor concreto que trae una
 * instancia, ya tipado según {@link #type}.
 *
 * <p>Guarda {@code keyword} <b>o</b> {@code number} <b>o</b> {@code date} según el tipo;
 * los demás campos quedan a {@code null}.
 *
 * <p>TEXT guarda el valor <b>literal</b> en {@code keyword}; el matiz de la búsqueda (que
 * contiene, sin mayúsculas) vive en el tipo, no en el almacenamiento.
 */
public record SearchAttributeValue(String name, SearchAttributeType type,
                                   String keyword, Double number, LocalDateTime date) {

    /**
     * El valor atribuido, o vacío. El tipo manda: un valor que el tipo no reconoce no se
     * atribuye. KEYWORD y TEXT se recortan a {@link SearchAttributeFilter#MAX_VALUE_LENGTH}
     * caracteres.
     */
    public static Optional<SearchAttributeValue> of(String name, SearchAttributeType type, Object raw) {
        if (raw == null) {
            return Optional.empty();
        }
        // Any object is read through its text form, and the literal text "null" counts as absent,
        // the same as null.
        String text = String.valueOf(raw).strip();
        if (text.isEmpty() || "null".equals(text)) {
            return Optional.empty();
        }
        return switch (type) {
            // An overlong text is silently cut to MAX_VALUE_LENGTH here, whereas a filter value of
            // that length is rejected.
            case KEYWORD, TEXT ->
                    Optional.of(new SearchAttributeValue(name, type, cut(text), null, null));
            // Any casing of true or false is accepted and stored normalised to lowercase.
            case BOOL -> bool(text)
                    .map(b -> new SearchAttributeValue(name, type, b.toString(), null, null));
            // This is given the raw object, not the text, so a Number keeps its double value
            // without going through a string.
            case NUMBER -> number(raw)
                    .map(n -> new SearchAttributeValue(name, type, null, n, null));
            // A date-only value is stored at the start of its day.
            case DATE -> moment(text, false)
                    .map(d -> new SearchAttributeValue(name, type, null, null, d));
        };
    }

    /** El valor tipado en su forma de <b>cara al consumidor</b>; {@code null} si está vacío. */
    public String display() {
        return switch (type) {
            // The value is shown without trailing zeros or an exponent. For example, 40.0 shows as
            // "40" and 1.0E10 as "10000000000".
            case NUMBER -> number == null ? null
                    : BigDecimal.valueOf(number).stripTrailingZeros().toPlainString();
            case DATE -> date == null ? null : date.toString();
            default -> keyword;
        };
    }

    /**
     * ¿Los mismos valores atribuidos, sin importar el orden ni las repeticiones?
     * {@code null} cuenta como vacío.
     */
    public static boolean sameValues(Collection<SearchAttributeValue> a,
                                     Collection<SearchAttributeValue> b) {
        // Set.copyOf drops repeats and throws on a null element. Equality compares every record
        // component, including the type.
        var left = a == null ? Set.<SearchAttributeValue>of() : Set.copyOf(a);
        var right = b == null ? Set.<SearchAttributeValue>of() : Set.copyOf(b);
        return Objects.equals(left, right);
    }

    private static String cut(String text) {
        return text.length() <= SearchAttributeFilter.MAX_VALUE_LENGTH ? text
                : text.substring(0, SearchAttributeFilter.MAX_VALUE_LENGTH);
    }

    static Optional<Boolean> bool(String text) {
        String lower = text.toLowerCase(Locale.ROOT);
        return "true".equals(lower) ? Optional.of(Boolean.TRUE)
                : "false".equals(lower) ? Optional.of(Boolean.FALSE)
                : Optional.empty();
    }

    /**
     * Un número: tal cual si ya lo es, o leído del texto vía {@link BigDecimal}, que no
     * admite {@code NaN} ni {@code Infinity}. Un valor no finito se tiene por ausencia.
     */
    static Optional<Double> number(Object raw) {
        double value;
        if (raw instanceof Number n) {
            value = n.doubleValue();
        } else {
            try {
                // Text that BigDecimal accepts but that overflows double, such as "1e400", becomes
                // infinite and is rejected below.
                value = new BigDecimal(String.valueOf(raw).strip()).doubleValue();
            } catch (NumberFormatException notANumber) {
                return Optional.empty();
            }
        }
        // This also rejects a NaN or infinite Number passed in directly.
        return Double.isFinite(value) ? Optional.of(value) : Optional.empty();
    }

    /**
     * Un momento leído del texto, en la hora local de {@link EngineClock#zone()}.
     *
     * <p>Con desfase, o como instante, se convierte a esa zona; sin zona se toma tal cual;
     * solo con fecha es el inicio del día, o su final si {@code endOfDay}. Vacío si el
     * texto no es una fecha.
     */
    public static Optional<LocalDateTime> moment(String text, boolean endOfDay) {
        if (text == null || text.isBlank()) {
            return Optional.empty();
        }
        String trimmed = text.strip();
        try {
            // Forms that carry a zone or offset are tried first so they are converted, not read as
            // local. A full date-time is tried before a date-only one.
            return Optional.of(OffsetDateTime.parse(trimmed).atZoneSameInstant(EngineClock.zone()).toLocalDateTime());
        } catch (DateTimeParseException ignoredOffset) {
            // sin desfase legible: se prueba como instante
        }
        try {
            return Optional.of(LocalDateTime.ofInstant(Instant.parse(trimmed), EngineClock.zone()));
        } catch (DateTimeParseException ignoredInstant) {
            // 2026-08-10T12:00:00, sin zona: ya viene en el calendario de la plataforma
        }
        try {
            return Optional.of(LocalDateTime.parse(trimmed));
        } catch (DateTimeParseException ignoredDateTime) {
            // 2026-08-20, solo fecha
        }
        try {
            LocalDate day = LocalDate.parse(trimmed);
            // LocalTime.MAX is the last nanosecond of the day, so a comparison up to it covers the
            // whole day.
            return Optional.of(endOfDay ? day.atTime(LocalTime.MAX) : day.atStartOfDay());
        } catch (DateTimeParseException notADate) {
            return Optional.empty();
        }
    }
}
