package io.lanvilix.workflow.security.console;

import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.core.env.Environment;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Secures the administration consoles in a servlet Spring MVC application. Registers the
 * {@link ConsoleUiSwitch}, the {@link ConsoleAccess} verdict and a {@link ConsoleAccessInterceptor}
 * that refuses console requests with a 403 (HTML or JSON, by the request's Accept header)
 * when the verdict does not allow them.
 */
@AutoConfiguration
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
@ConditionalOnClass(WebMvcConfigurer.class)
public class ConsoleAccessAutoConfiguration {

    /** Removes the admin UI bean definitions when workflow.ui.enabled=false. */
    @Bean
    static ConsoleUiSwitch eventConductorConsoleUiSwitch() {
        // This method is static so the registry post-processor can be created before this
        // configuration class is instantiated; a non-static method would force the configuration
        // to be created early.
        return new ConsoleUiSwitch();
    }

    @Bean
    ConsoleAccess eventConductorConsoleAccess(ListableBeanFactory beans, Environment environment) {
        // The flags are not computed here but later, in afterSingletonsInstantiated, once the
        // factory is fully populated.
        return new ConsoleAccess(beans, environment);
    }

    @Bean
    WebMvcConfigurer eventConductorConsoleAccessConfigurer(ConsoleAccess access) {
        ConsoleAccessInterceptor interceptor = new ConsoleAccessInterceptor(access);
        return new WebMvcConfigurer() {
            @Override
            public void addInterceptors(InterceptorRegistry registry) {
                // No path patterns are given, so every handler passes through the interceptor, and
                // each request is judged by its handler's type.
                registry.addInterceptor(interceptor);
            }
        };
    }
}
