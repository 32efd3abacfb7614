package io.lanvilix.workflow.expression;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import org.apache.commons.jexl3.introspection.JexlPermissions;

/**
 * JSON reading for expressions, offered as the {@code json} namespace.
 *
 * <ul>
 *   <li>{@code json:parse} takes a text and returns a plain data tree —
 *       Maps, Lists, Strings, numbers, booleans, {@code null} — and nothing else.</li>
 *   <li>There is no serialisation back out and no mutation.</li>
 *   <li>Anything that is not JSON throws, with the parse error chained as its cause.</li>
 * </ul>
 */
public final class JsonFunctions {

    /** The permissions: restricted, with this class as the only one granted. */
    public static final JexlPermissions PERMISSIONS = new JexlPermissions.ClassPermissions(
            JexlPermissions.RESTRICTED,
            JsonFunctions.class);

    /** The namespace expressions reach the function through: {@code json:parse(input)}. */
    public static final Map<String, Object> NAMESPACES = Map.of("json", new JsonFunctions());

    /**
     * Shared across calls; Jackson's mapper is thread-safe once configured, and this one is never
     * configured further.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    /** Parses {@code text} into a plain data tree; {@code null} stays {@code null}. */
    public Object parse(String text) {
        if (text == null) {
            return null;
        }
        try {
            // Reading as Object gives Maps for objects, Lists for arrays, and numbers typed by
            // their form: 1 is an Integer, 1.5 a Double.
            return JSON.readValue(text, Object.class);
        } catch (Exception e) {
            // Every failure, not only a parse error, becomes the same IllegalArgumentException;
            // the cause keeps the detail.
            throw new IllegalArgumentException("Invalid JSON", e);
        }
    }

}
