package io.lanvilix.workflow.search;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Locale;

/**
 * El tipo de una {@link SearchAttributeValue}.
 *
 * <p>{@link #KEYWORD} e {@link #TEXT} guardan la misma cadena en {@code keyword}; la
 * diferencia es cómo se <b>busca</b>: a {@code KEYWORD} se accede tal cual y a {@code TEXT}
 * por contiene, sin distinguir mayúsculas. {@link #BOOL} guarda "true"/"false".
 */
public enum SearchAttributeType {

    KEYWORD, TEXT, NUMBER, DATE, BOOL;

    /** El nombre en minúsculas, la forma que tiene en JSON. */
    @JsonValue
    public String keyword() {
        return name().toLowerCase(Locale.ROOT);
    }

    @JsonCreator
    public static SearchAttributeType of(String keyword) {
        // The keyword is trimmed and matched ignoring case. Null or blank means KEYWORD, and an
        // unknown name throws IllegalArgumentException from valueOf.
        return keyword == null || keyword.isBlank() ? KEYWORD : valueOf(keyword.trim().toUpperCase(Locale.ROOT));
    }

    /**
     * BOOL counts as textual because its value lives in keyword, like KEYWORD and TEXT.
     */
    public boolean isTextual() {
        return this == KEYWORD || this == TEXT || this == BOOL;
    }
}
