package io.lanvilix.workflow.analysis;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * The rules the process {@code tags} have to respect.
 */
public final class TagRules {

    public static final int MAX_LENGTH = 50;

    private static final Pattern TAG = Pattern.compile("[A-Za-z0-9][A-Za-z0-9._:/-]*");

    private TagRules() {
    }

    /** A tag is a short label: letters, digits, and {@code . _ : / -}, starting with a letter or a digit. */
    public static boolean isValidTag(String tag) {
        // Surrounding spaces are ignored: " release-1 " is valid, and only the trimmed text is
        // measured and matched.
        return tag != null && !tag.isBlank() && tag.trim().length() <= MAX_LENGTH && TAG.matcher(tag.trim()).matches();
    }

    /**
     * The tag problems in a {@code tags} block, as readable sentences, each prefixed with where the problem is.
     * Duplicates are compared case-insensitively.
     */
    public static List<String> violations(List<String> tags, String where) {
        ArrayList<String> violations = new ArrayList<>();
        if (tags == null) {
            return violations;
        }
        String prefix = where == null || where.isBlank() ? "" : where + ": ";
        HashSet<String> seen = new HashSet<>();
        // Each entry is checked on its own; a null entry is reported as 'null'.
        for (int i = 0; i < tags.size(); i++) {
            String tag = tags.get(i);
            if (!isValidTag(tag)) {
                violations.add(prefix + "'" + tag + "' is not a valid tag (letters, digits, '.', '_', ':', '/' and "
                        + "'-', starting with a letter or digit, at most " + MAX_LENGTH + " characters)");
            } else if (!seen.add(tag.trim().toLowerCase(Locale.ROOT))) {
                violations.add(prefix + "tag '" + tag.trim() + "' is declared more than once");
            }
        }
        return violations;
    }
}
