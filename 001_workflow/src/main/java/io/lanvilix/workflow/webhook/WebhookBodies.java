package io.lanvilix.workflow.webhook;

import java.io.IOException;
import java.io.InputStream;

/**
 * Bounded reading of webhook bodies, so an oversized body is refused instead of being buffered whole.
 */
public final class WebhookBodies {

    /** The webhook body is over the byte limit. */
    public static final class TooLargeException extends RuntimeException {

        public TooLargeException(long maxBytes) {
            super("The webhook body is over the " + maxBytes + " byte limit (workflow.rest.max-body-bytes).");
        }
    }

    private WebhookBodies() {
    }

    /**
     * Buffers the body only within the byte limit: the declared length rejects before reading starts, and the read
     * itself stops one byte past the maximum, so the guarantee also holds when the declaration is missing or dishonest.
     */
    public static byte[] read(InputStream in, long declaredLength, long maxBytes) throws IOException {
        // An unknown declared length, such as -1, passes here and is caught by the bounded read.
        if (declaredLength > maxBytes) throw new TooLargeException(maxBytes);
        if (in == null) return new byte[0];
        // Reading one byte past the limit tells exactly-max from over: with maxBytes 1024, up to
        // 1025 bytes are read and 1025 is refused.
        byte[] body = in.readNBytes((int) Math.min(Integer.MAX_VALUE - 8L, maxBytes + 1));
        if (body.length > maxBytes) throw new TooLargeException(maxBytes);
        return body;
    }
}
