package io.lanvilix.workflow.webhook;

/**
 * Git provider of a webhook call, as named in its path; a missing or unknown name maps to {@link #GENERIC}.
 */
public enum WebhookProvider {
    GITHUB,
    GITLAB,
    BITBUCKET,
    GENERIC;

    public static WebhookProvider fromPath(String value) {
        if (value == null) return GENERIC;
        // Trimmed and lower-cased, so " GitHub " maps to GITHUB.
        return switch (value.trim().toLowerCase()) {
            case "github" -> GITHUB;
            case "gitlab" -> GITLAB;
            case "bitbucket" -> BITBUCKET;
            default -> GENERIC;
        };
    }
}
