package io.lanvilix.workflow.security.console;

import io.lanvilix.workflow.mcp.McpTools;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.core.env.Environment;
import org.springframework.util.ClassUtils;

/**
 * The default-deny verdict for the administration consoles. When the application has a Spring
 * Security filter chain, the consoles are allowed and that chain governs them. Without one, the
 * consoles are refused (HTTP 403) unless {@code workflow.message-api.allow-anonymous=true}.
 * Setting {@code workflow.ui.enabled=false} removes the admin UI from the host altogether
 * (see {@link ConsoleUiSwitch}).
 */
public class ConsoleAccess implements SmartInitializingSingleton {

    private static final Logger log = LoggerFactory.getLogger(ConsoleAccess.class);

    /** The message-API opt-out: with no Spring Security filter chain, permit anonymous console access. */
    public static final String ALLOW_ANONYMOUS = "workflow.message-api.allow-anonymous";

    /** The opt-out of the UI: when off, the admin UI is not mounted at all (there is nothing to refuse). */
    public static final String UI_ENABLED = "workflow.ui.enabled";

    /** FQCN looked up reflectively, so the class loads only when spring-security-web is present. */
    public static final String SECURITY_FILTER_CHAIN = "org.springframework.security.web.SecurityFilterChain";

    /** The engine host's REST access bean: when present, no startup status is logged here. */
    static final String ENGINE_API_ACCESS = "io.lanvilix.workflow.infra.in.rest.EngineApiAccess";

    /** What "the consoles" are, named in every choice the warnings offer. */
    public static final String CONSOLES =
            "the admin UI (every Lanvilix UI in this application: /_workflow, /_workflow-admin, /_rules, /_forms…), " +
                    "the MCP endpoints, GET /rules and the task-project zips";

    /** The refusal message, shown on every denied console request. */
    public static final String REFUSED = "This EventConductor console refuses anonymous access: the application has no "
            + "Spring Security filter chain. Protect the application with Spring Security, set " + ALLOW_ANONYMOUS
            + "=true for an isolated or development deployment, or set " + UI_ENABLED
            + "=false to remove the admin UI.";

    private final ListableBeanFactory beans;
    private final Environment environment;
    private final String securityFilterChainType;

    /**
     * These are written once in afterSingletonsInstantiated and read on request threads. Until
     * that runs they are all false, so allows() then depends on the property alone.
     */
    private volatile boolean securedByFilterChain;
    private volatile boolean consolesPresent;
    private volatile boolean engineToolsPresent;

    public ConsoleAccess(ListableBeanFactory beans, Environment environment) {
        this(beans, environment, SECURITY_FILTER_CHAIN);
    }

    /** Package-private seam: the filter-chain type can be replaced, the public constructor uses the FQCN. */
    ConsoleAccess(ListableBeanFactory beans, Environment environment, String securityFilterChainType) {
        this.beans = beans;
        this.environment = environment;
        this.securityFilterChainType = securityFilterChainType;
    }

    @Override
    public void afterSingletonsInstantiated() {
        // This runs after every singleton exists, so filter chains and UI beans are already
        // registered. allowEagerInit=false keeps factory beans from being created just to learn
        // their type, and prototype beans are not counted.
        securedByFilterChain = hasFilterChain(beans, securityFilterChainType);
        // This is the same prefix ConsoleUiSwitch removes, so with workflow.ui.enabled=false this
        // is false.
        consolesPresent = hasBeanInPackage(beans, ConsoleAccessInterceptor.CONSOLE_PACKAGE);
        engineToolsPresent = beans.getBeanNamesForType(McpTools.class, false, false).length > 0;
        // With the engine host's REST access bean present, the status is not logged.
        if (hasBeanOfType(beans, ENGINE_API_ACCESS)) return;
        String status = status(securedByFilterChain, allowAnonymous());
        if (securedByFilterChain) {
            log.info(status);
        } else {
            log.warn(status);
        }
    }

    /** May console requests pass? Yes when a filter chain secures them or anonymous access is opted in. */
    public boolean allows() {
        // The property is read on every call, not cached at startup. A filter chain allows access
        // whatever the property says.
        return securedByFilterChain || allowAnonymous();
    }

    public boolean isSecuredByFilterChain() {
        return securedByFilterChain;
    }

    /** Are the administration consoles present in this host (is there a UI surface to protect)? */
    public boolean consolesPresent() {
        return consolesPresent;
    }

    /** Does the engine's MCP surface carry tools (so there are endpoints to protect)? */
    public boolean engineToolsPresent() {
        return engineToolsPresent;
    }

    /**
     * True if any bean in the factory has a (proxy-unwrapped) type in the given package prefix.
     * Types are resolved without initializing factory beans.
     */
    private static boolean hasBeanInPackage(ListableBeanFactory beans, String packagePrefix) {
        for (String name : beans.getBeanDefinitionNames()) {
            Class<?> type;
            try {
                // The false argument keeps FactoryBeans from being initialized just to report
                // their type.
                type = beans.getType(name, false);
            } catch (RuntimeException | LinkageError unresolvable) {
                continue; // a definition whose class cannot be resolved is not a console bean
            }
            // getUserClass strips a CGLIB proxy subclass, so a proxied UI bean still matches by
            // its declared package.
            if (type != null && ClassUtils.getUserClass(type).getName().startsWith(packagePrefix)) {
                return true;
            }
        }
        return false;
    }

    private boolean allowAnonymous() {
        // An absent property means false, so the default is deny.
        return environment.getProperty(ALLOW_ANONYMOUS, Boolean.class, false);
    }

    /** The operator-facing verdict sentence, also used by the startup warning. */
    public static String status(boolean securedByFilterChain, boolean allowAnonymous) {
        // A filter chain takes precedence: with one present, allow-anonymous=true does not change
        // the verdict.
        if (securedByFilterChain) {
            return "Protected by the application's Spring Security: " + CONSOLES + ".";
        }
        if (allowAnonymous) {
            return "OPEN to anyone who can reach this port, because " + ALLOW_ANONYMOUS
                    + " is true and no Spring Security filter chain is configured: " + CONSOLES
                    + ". Only for an isolated deployment.";
        }
        return "Refused (403) to every request, because no Spring Security filter chain is configured: "
                + CONSOLES + ". Add Spring Security, set " + ALLOW_ANONYMOUS
                + "=true for an isolated or development deployment, or set " + UI_ENABLED
                + "=false to remove the admin UI.";
    }

    /** Reflective presence check — never instantiates a SecurityFilterChain. */
    public static boolean hasFilterChain(ListableBeanFactory beans, String securityFilterChainType) {
        return hasBeanOfType(beans, securityFilterChainType);
    }

    /** True if the named class loads and the factory has a bean of it; an absent class means false. */
    private static boolean hasBeanOfType(ListableBeanFactory beans, String typeName) {
        try {
            // A missing class, or one whose dependencies fail to link, counts as "no such bean"
            // rather than a startup failure.
            Class<?> type = ClassUtils.forName(typeName, ConsoleAccess.class.getClassLoader());
            return beans.getBeanNamesForType(type, false, false).length > 0;
        } catch (ClassNotFoundException | LinkageError absent) {
            return false;
        }
    }
}
