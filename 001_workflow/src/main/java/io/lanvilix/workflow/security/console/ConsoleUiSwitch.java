package io.lanvilix.workflow.security.console;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.context.EnvironmentAware;
import org.springframework.core.Ordered;
import org.springframework.core.env.Environment;

/**
 * Honours {@code workflow.ui.enabled=false}: as a {@link BeanDefinitionRegistryPostProcessor}
 * it removes every bean definition whose class is in {@code io.lanvilix.workflow.infra.in.ui.},
 * so the admin UI is not mounted at all. Registered by {@link ConsoleAccessAutoConfiguration}.
 */
public class ConsoleUiSwitch implements BeanDefinitionRegistryPostProcessor, EnvironmentAware, Ordered {

    private static final Logger log = LoggerFactory.getLogger(ConsoleUiSwitch.class);

    private Environment environment;

    @Override
    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }

    @Override
    public void postProcessBeanDefinitionRegistry(BeanDefinitionRegistry registry) {
        // The default is true. With no environment injected, nothing is removed.
        if (environment == null || environment.getProperty(ConsoleAccess.UI_ENABLED, Boolean.class, true)) {
            return;
        }
        int removed = 0;
        // The loop walks an array of names, so removing definitions inside it does not disturb the
        // iteration.
        for (String name : registry.getBeanDefinitionNames()) {
            // Definitions without a class name, such as those produced by factory methods, are
            // kept even if they build UI types.
            String className = registry.getBeanDefinition(name).getBeanClassName();
            if (className != null && className.startsWith(ConsoleAccessInterceptor.CONSOLE_PACKAGE)) {
                registry.removeBeanDefinition(name);
                removed++;
            }
        }
        // This is logged even when nothing was removed.
        log.info("{}=false: the admin UI is not mounted ({} beans of {} dropped).",
                ConsoleAccess.UI_ENABLED, removed, ConsoleAccessInterceptor.CONSOLE_PACKAGE + "*");
    }

    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) {
        // Nothing: removal happens at registration above, before any bean is instantiated.
    }

    @Override
    public int getOrder() {
        // This runs after the prioritized and ordered registry post-processors, so the definitions
        // they add, including scanned components, are present to remove.
        return Ordered.LOWEST_PRECEDENCE;
    }
}
