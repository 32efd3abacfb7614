package io.lanvilix.workflow.webhook;

import java.util.function.Predicate;

/**
 * Whether the git webhook endpoint may accept unsigned calls: helpers to detect a Spring Security filter chain in the
 * host application, and the message given when an unsigned webhook is refused.
 */
public final class UnsignedWebhookPolicy {

    /** Type name of Spring Security's filter chain bean. */
    static final String SECURITY_FILTER_CHAIN = "org.springframework.security.web.SecurityFilterChain";

    /** Property by which an operator explicitly accepts unsigned webhooks. */
    public static final String ALLOW_ANONYMOUS = "workflow.message-api.allow-anonymous";

    private UnsignedWebhookPolicy() {
    }

    /**
     * Whether a bean of Spring Security's {@code SecurityFilterChain} type is registered; false when that type is not on
     * the classpath.
     */
    public static boolean filterChainPresent(ClassLoader classLoader, Predicate<Class<?>> hasBeanOfType) {
        return beanPresent(SECURITY_FILTER_CHAIN, classLoader, hasBeanOfType);
    }

    /** Whether a bean of the named type is registered; a named type absent from the classpath never is. */
    static boolean beanPresent(String typeName, ClassLoader classLoader, Predicate<Class<?>> hasBeanOfType) {
        try {
            // Passing false loads the type without running its static initializers; the given
            // loader finds it where the host application's classes live.
            return hasBeanOfType.test(Class.forName(typeName, false, classLoader));
        } catch (ClassNotFoundException | LinkageError noSpringSecurity) { // type absent or not loadable
            return false;
        }
    }

    /**
     * Names the three ways past the refusal: the given secret property, Spring Security, or the
     * anonymous flag.
     */
    public static String refusal(String secretProperty) {
        return "Unsigned webhook refused: set " + secretProperty
                + " (and the same secret in the git provider), protect the application with Spring Security, or set "
                + ALLOW_ANONYMOUS + "=true for an isolated deployment.";
    }
}
