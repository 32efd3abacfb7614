package io.lanvilix.workflow.search;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * El texto de una query contra su expresión tipada: condiciones separadas por
 * {@code AND}, sin distinguir mayúsculas.
 *
 * <pre>
 *   customer = acme AND order >= 40 AND due >= 2026-08-20T12:00:00
 *   customer = "acme b" AND stage = 'shipping'
 * </pre>
 *
 * Cada condición es un nombre de atributo, un operador ({@code =, >, >=, <, <=}) y un
 * valor. Un valor suelto solo se escribe si no tiene blancos; el resto va entre comillas
 * dobles o simples, donde {@code \} escapa el carácter siguiente.
 *
 * <p>Los números y las fechas entran como el {@code String} plano de siempre
 * ({@code SearchAttributeFilter}).
 */
public final class SearchQuery {

    public static final int MAX_LENGTH = 2000;

    private SearchQuery() {
    }

    /** El texto, en sus condiciones; vacío si el texto es nulo o en blanco. */
    public static List<SearchAttributeFilter> parse(String query) {
        if (query == null || query.isBlank()) {
            return List.of();
        }
        // The length cap is checked before parsing, which bounds the parser's work.
        if (query.length() > MAX_LENGTH) {
            throw new IllegalArgumentException("The search query is longer than " + MAX_LENGTH + " characters.");
        }
        Parser parser = new Parser(query);
        ArrayList<SearchAttributeFilter> filters = new ArrayList<>();
        // The first condition is required, so the text cannot start with AND.
        filters.add(parser.condition());
        // atEnd skips trailing blanks; any other leftover text must be AND followed by another
        // condition.
        while (!parser.atEnd()) {
            parser.keyword("AND");
            filters.add(parser.condition());
        }
        // The limit of MAX_FILTERS is enforced only after every condition has parsed.
        return SearchAttributeFilter.checked(filters);
    }

    /** Las condiciones de vuelta a texto, unidas por {@code AND}; vacío si no hay ninguna. */
    public static String format(List<SearchAttributeFilter> filters) {
        if (filters == null || filters.isEmpty()) {
            return "";
        }
        return filters.stream()
                .map(SearchAttributeFilter::toString)
                .collect(Collectors.joining(" AND "));
    }

    /** El valor entre comillas solo si hace falta; tal cual y sin ellas, si no. */
    static String quote(String value) {
        // Only a narrow set of characters is left unquoted, which is stricter than what the parser
        // accepts bare. An empty value is always quoted, because an empty bare value cannot be
        // written.
        boolean pure = !value.isEmpty() && value.chars().allMatch(c ->
                Character.isLetterOrDigit(c) || "-_.:+/@".indexOf(c) >= 0);
        if (pure) {
            return value;
        }
        // Backslashes are escaped before quotes, otherwise the backslash added before each quote
        // would be doubled. For example, a"b becomes "a\"b".
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static final class Parser {

        private final String text;
        /**
         * This is the reading position; it only moves forward.
         */
        private int at;

        Parser(String text) {
            this.text = text;
        }

        boolean atEnd() {
            skipSpaces();
            return at >= text.length();
        }

        SearchAttributeFilter condition() {
            skipSpaces();
            int start = at;
            // This reads letters, digits and '_'. The exact name rules are enforced by the
            // SearchAttributeFilter constructor.
            while (at < text.length()
                    && (Character.isLetterOrDigit(text.charAt(at)) || text.charAt(at) == '_')) {
                at++;
            }
            if (start == at) {
                throw error("an attribute name");
            }
            String name = text.substring(start, at);
            skipSpaces();
            SearchAttributeFilter.Op op = operator();
            skipSpaces();
            // A quoted blank value parses here but is rejected by the filter constructor.
            String value = value();
            return new SearchAttributeFilter(name, op, value);
        }

        /** La palabra dada, sin distinguir mayúsculas, seguida de un blanco o del final. */
        void keyword(String word) {
            skipSpaces();
            // The boundary check rejects words such as ANDx. A region that runs past the end of
            // the text does not match.
            if (!text.regionMatches(true, at, word, 0, word.length())
                    || (at + word.length() < text.length()
                    && !Character.isWhitespace(text.charAt(at + word.length())))) {
                throw error("'" + word + "'");
            }
            at += word.length();
        }

        private SearchAttributeFilter.Op operator() {
            // Two-character operators come first, so ">=" is not read as ">" followed by a value
            // starting with "=".
            if (text.startsWith(">=", at)) {
                at += 2;
                return SearchAttributeFilter.Op.GTE;
            }
            if (text.startsWith("<=", at)) {
                at += 2;
                return SearchAttributeFilter.Op.LTE;
            }
            if (text.startsWith(">", at)) {
                at += 1;
                return SearchAttributeFilter.Op.GT;
            }
            if (text.startsWith("<", at)) {
                at += 1;
                return SearchAttributeFilter.Op.LT;
            }
            if (text.startsWith("=", at)) {
                at += 1;
                return SearchAttributeFilter.Op.EQ;
            }
            throw error("an operator (=, >, >=, <, <=)");
        }

        private String value() {
            if (at >= text.length()) {
                throw error("a value");
            }
            char quote = text.charAt(at);
            if (quote != '"' && quote != '\'') {
                int start = at;
                // A bare value runs up to the next blank, so quotes or operators inside it stay
                // part of the value.
                while (at < text.length() && !Character.isWhitespace(text.charAt(at))) {
                    at++;
                }
                return text.substring(start, at);
            }
            at++;
            StringBuilder value = new StringBuilder();
            while (at < text.length()) {
                char c = text.charAt(at++);
                // A backslash escapes the next character. A backslash as the last character is
                // kept literally and leads to the unterminated error.
                if (c == '\\' && at < text.length()) {
                    value.append(text.charAt(at++));
                } else if (c == quote) {
                    return value.toString();
                } else {
                    value.append(c);
                }
            }
            throw new IllegalArgumentException("Unterminated quoted value in the search query.");
        }

        private void skipSpaces() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) {
                at++;
            }
        }

        private IllegalArgumentException error(String expected) {
            // The reported position is 1-based.
            return new IllegalArgumentException("Expected " + expected + " at position " + (at + 1)
                    + " of the search query: " + text);
        }
    }
}
