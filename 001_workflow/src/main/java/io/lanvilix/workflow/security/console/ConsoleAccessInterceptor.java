package io.lanvilix.workflow.security.console;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.util.ClassUtils;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.util.HtmlUtils;

/**
 * Refuses requests to the administration consoles when {@link ConsoleAccess#allows()} is false.
 * The guarded set: the admin UI ({@code io.lanvilix.workflow.infra.in.ui.*}), the rule-read
 * controller (GET /rules), the MCP endpoints (by {@link #MCP_PACKAGES}, when consoles or engine
 * tools are present) and Lanvilix UI controllers ({@code io.lanvilix.LanvilixBundleController},
 * implementors of {@code LanvilixController}, or {@code <UI class>Controller} for a class carrying
 * Lanvilix's {@code @UI}) when consoles are present. Every other controller is untouched.
 */
public class ConsoleAccessInterceptor implements HandlerInterceptor {

    static final String CONSOLE_PACKAGE = "io.lanvilix.workflow.infra.in.ui.";
    static final Set<String> GUARDED_TYPES = Set.of(
            "io.lanvilix.workflow.infra.in.rest.RuleReadController");
    static final String LANVILIX_BUNDLE = "io.lanvilix.LanvilixBundleController";
    /** The package of Lanvilix's own MCP endpoints. */
    static final String LANVILIX_MCP = "io.lanvilix.mcp.";

    /** Class-name prefixes that make a handler an MCP endpoint: Lanvilix's, the MCP SDK's and Spring AI's. */
    static final List<String> MCP_PACKAGES =
            List.of(LANVILIX_MCP, "io.modelcontextprotocol.", "org.springframework.ai.mcp.");
    /** The lanvilix-core markers, matched by name. */
    static final String LANVILIX_CONTROLLER = "io.lanvilix.core.infra.LanvilixController";
    static final String LANVILIX_UI = "io.lanvilix.uidl.annotations.UI";

    private final ConsoleAccess access;

    public ConsoleAccessInterceptor(ConsoleAccess access) {
        this.access = access;
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler)
            throws IOException {
        if (isGuarded(handler) && !access.allows()) {
            refuse(request, response);
            // The 403 body is already written, so returning false stops the handler from running.
            return false;
        }
        return true;
    }

    boolean isGuarded(Object handler) {
        if (handler == null) {
            return false;
        }
        // For controller methods the declared bean class is used with its proxy unwrapped. Other
        // handlers, such as resource or functional handlers, are judged by their runtime class.
        Class<?> type = handler instanceof HandlerMethod hm
                ? ClassUtils.getUserClass(hm.getBeanType())
                : handler.getClass();
        String name = type.getName();
        // The trailing dot in the prefix keeps sibling packages that only share a name start from
        // matching.
        if (name.startsWith(CONSOLE_PACKAGE) || GUARDED_TYPES.contains(name)) {
            return true;
        }
        if (isMcp(name)) {
            // Lanvilix's own MCP endpoints are guarded when the consoles are present;
            // other MCP endpoints also when the engine carries MCP tools.
            return name.startsWith(LANVILIX_MCP)
                    ? access.consolesPresent()
                    : access.consolesPresent() || access.engineToolsPresent();
        }
        // Lanvilix UI controllers are guarded when the consoles are present.
        return handler instanceof HandlerMethod && isLanvilixUi(type) && access.consolesPresent();
    }

    /** Does this controller serve a Lanvilix UI? */
    static boolean isLanvilixUi(Class<?> type) {
        if (LANVILIX_BUNDLE.equals(type.getName())) {
            return true;
        }
        // This includes interfaces inherited from superclasses. Matching by name means lanvilix-core
        // need not be on the classpath.
        for (Class<?> implemented : ClassUtils.getAllInterfacesForClassAsSet(type)) {
            if (LANVILIX_CONTROLLER.equals(implemented.getName())) {
                return true;
            }
        }
        return isUiIndexController(type);
    }

    private static boolean isMcp(String className) {
        return MCP_PACKAGES.stream().anyMatch(className::startsWith);
    }

    /** Lanvilix's naming convention: {@code <UI class>Controller} serves that UI. */
    private static boolean isUiIndexController(Class<?> type) {
        String name = type.getName();
        if (!name.endsWith("Controller")) {
            return false;
        }
        try {
            // For example, x.HomeController leads to loading x.Home through the controller's own
            // class loader.
            Class<?> ui = ClassUtils.forName(
                    name.substring(0, name.length() - "Controller".length()), type.getClassLoader());
            for (Annotation annotation : ui.getAnnotations()) {
                // Only annotations with runtime retention are visible here, and they are compared
                // by name.
                if (LANVILIX_UI.equals(annotation.annotationType().getName())) {
                    return true;
                }
            }
        } catch (ClassNotFoundException | LinkageError notAUi) {
            // no such UI: not an index controller
        }
        return false;
    }

    private static void refuse(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setStatus(HttpStatus.FORBIDDEN.value());
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        String accept = request.getHeader("Accept");
        // This is a plain substring test. Browsers send text/html and get the HTML page; a missing
        // or other Accept header gets JSON.
        if (accept != null && accept.contains("text/html")) {
            response.setContentType(MediaType.TEXT_HTML_VALUE);
            response.getWriter().write("<!doctype html><html><head><meta charset=\"utf-8\">"
                    + "<title>Forbidden</title></head><body><h1>403 Forbidden</h1><p>"
                    + HtmlUtils.htmlEscape(ConsoleAccess.REFUSED)
                    + "</p></body></html>");
        } else {
            response.setContentType(MediaType.APPLICATION_JSON_VALUE);
            response.getWriter().write("{\"status\":403,\"error\":\"Forbidden\",\"message\":\""
                    + ConsoleAccess.REFUSED.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}");
        }
    }
}
