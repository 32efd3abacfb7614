package io.lanvilix.workflow.search;

import io.lanvilix.workflow.analysis.SearchAttributeRules;

import java.time.LocalDateTime;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * Una condición de la búsqueda sobre un {@link SearchAttributeValue}.
 * Basta que case con <b>alguna</b> atribución de la instancia para satisfacerla; varias
 * condiciones se combinan con AND.
 *
 * <p>Sobre el atributo {@code price} con las atribuciones 10, 20 y 30,
 * {@code price >= 12} y {@code price = 20} casan ambas y {@code price > 50} no casa
 * ninguna. Una atribución de otro nombre, o sin valor, nunca casa.
 *
 * <p>El valor llega como {@code String}; {@link #number()} y {@link #date()} lo leen como
 * número o como fecha. Un rango solo admite valores que sean una cosa o la otra.
 */
public record SearchAttributeFilter(String name, Op op, String value) {

    public enum Op {
        EQ("="), GT(">"), GTE(">="), LT("<"), LTE("<=");

        private final String symbol;

        Op(String symbol) {
            this.symbol = symbol;
        }

        public String symbol() {
            return symbol;
        }

        public boolean isRange() {
            return this != EQ;
        }

        /** De la etiqueta de un parámetro: vacío o {@code eq} es igualdad. */
        public static Op ofSuffix(String suffix) {
            if (suffix == null || suffix.isBlank()) {
                return EQ;
            }
            // Locale.ROOT keeps the case folding the same whatever the default locale is.
            return switch (suffix.toLowerCase(Locale.ROOT)) {
                case "eq" -> EQ;
                case "gt" -> GT;
                case "gte" -> GTE;
                case "lt" -> LT;
                case "lte" -> LTE;
                default -> throw new IllegalArgumentException(
                        "Unknown attribute operator '" + suffix + "'; one of eq, gt, gte, lt, lte.");
            };
        }
    }

    public static final int MAX_VALUE_LENGTH = 255;
    public static final int MAX_FILTERS = 10;

    /**
     * The rules are that the name must be valid, a null op means EQ, the value is stripped and
     * must not be blank or longer than MAX_VALUE_LENGTH, and a range value must read as a number
     * or a date.
     */
    public SearchAttributeFilter {
        if (!SearchAttributeRules.isValidName(name)) {
            throw new IllegalArgumentException("'" + name
                    + "' is not a search attribute name (a letter, then letters, digits and '_', at most "
                    + SearchAttributeRules.MAX_NAME_LENGTH + " characters).");
        }
        if (op == null) {
            op = Op.EQ;
        }
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("Search attribute '" + name + "' needs a value to compare with.");
        }
        // Strip before the length check so surrounding blanks neither count towards the limit nor
        // stay in the stored value.
        value = value.strip();
        if (value.length() > MAX_VALUE_LENGTH) {
            throw new IllegalArgumentException("The value for search attribute '" + name
                    + "' is longer than " + MAX_VALUE_LENGTH + " characters.");
        }
        // Only whether the value parses matters here, so the start-of-day reading is enough.
        if (op.isRange() && SearchAttributeValue.number(value).isEmpty()
                && SearchAttributeValue.moment(value, false).isEmpty()) {
            throw new IllegalArgumentException("'" + name + " " + op.symbol() + " " + value
                    + "': a range compares numbers and dates only, and '" + value + "' is neither.");
        }
    }

    public Optional<Double> number() {
        return SearchAttributeValue.number(value);
    }

    public Optional<LocalDateTime> date() {
        // A date-only value reads as the end of the day for LTE and GT. That way "<= D" includes
        // all of day D and "> D" excludes all of it, while GTE, LT and EQ use the start of the
        // day.
        return SearchAttributeValue.moment(value, op == Op.LTE || op == Op.GT);
    }

    /** El valor en minúsculas, para comparar por contiene sin distinguir mayúsculas. */
    public String textPattern() {
        return value.toLowerCase(Locale.ROOT);
    }

    /**
     * ¿Casa con una atribución concreta? Solo con una del mismo nombre; los textos solo
     * admiten igualdad.
     */
    public boolean matches(SearchAttributeValue stored) {
        if (stored == null || !name.equals(stored.name())) {
            return false;
        }
        return switch (stored.type()) {
            // This is an exact, case-sensitive match. A BOOL is stored as lowercase "true" or
            // "false", so only those spellings match it.
            case KEYWORD, BOOL -> op == Op.EQ && value.equals(stored.keyword());
            // A range never matches TEXT. Equality here means the stored text contains the value,
            // ignoring case.
            case TEXT -> op == Op.EQ && stored.keyword() != null
                    && stored.keyword().toLowerCase(Locale.ROOT).contains(textPattern());
            // If the filter value is not a number, this attribution never matches. The same holds
            // for dates below.
            case NUMBER -> stored.number() != null
                    && number().map(n -> compare(stored.number().compareTo(n))).orElse(false);
            case DATE -> stored.date() != null
                    && date().map(d -> compare(stored.date().compareTo(d))).orElse(false);
        };
    }

    /**
     * The comparison is the stored value against the filter value, so GT means stored > filter.
     */
    private boolean compare(int comparison) {
        return switch (op) {
            case EQ -> comparison == 0;
            case GT -> comparison > 0;
            case GTE -> comparison >= 0;
            case LT -> comparison < 0;
            case LTE -> comparison <= 0;
        };
    }

    public static boolean matchAll(Collection<SearchAttributeFilter> filters,
                                   Collection<SearchAttributeValue> values) {
        // With no conditions, every instance matches.
        if (filters == null || filters.isEmpty()) {
            return true;
        }
        // When the values are null, they count as none, so every condition fails.
        Collection<SearchAttributeValue> stored = values == null ? List.of() : values;
        return filters.stream().allMatch(filter -> stored.stream().anyMatch(filter::matches));
    }

    /** Comprueba que no pasen de {@link #MAX_FILTERS} y devuelve una copia inmutable. */
    public static List<SearchAttributeFilter> checked(List<SearchAttributeFilter> filters) {
        if (filters == null) {
            return List.of();
        }
        if (filters.size() > MAX_FILTERS) {
            throw new IllegalArgumentException(filters.size()
                    + " search attribute conditions; at most " + MAX_FILTERS + ".");
        }
        // List.copyOf throws on null elements, so a list with a null condition is rejected here.
        return List.copyOf(filters);
    }

    /** Su propia forma escrita: {@code nombre op valor}, con el valor entre comillas si hace falta. */
    @Override
    public String toString() {
        // SearchQuery.format relies on this form, and SearchQuery.parse reads it back.
        return name + " " + op.symbol() + " " + SearchQuery.quote(value);
    }
}
