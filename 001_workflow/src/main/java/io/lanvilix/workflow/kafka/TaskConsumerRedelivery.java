package io.lanvilix.workflow.kafka;

import io.micrometer.core.instrument.MeterRegistry;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.kafka.listener.CommonErrorHandler;
import org.springframework.util.ClassUtils;

/**
 * {@link KafkaRedelivery}, plugged into the task-consuming bindings.
 *
 * <p>{@link Defaults} points the bindings at the handler registered under
 * {@link #ERROR_HANDLER}, and {@link AutoConfig} publishes that handler when nobody
 * else did. Both apply only when Spring Kafka is on the classpath.
 */
public final class TaskConsumerRedelivery {

    /** The bean name the bindings are pointed at. */
    public static final String ERROR_HANDLER = "eventconductorWorkerErrorHandler";

    /** The bindings of the functions that consume task events. */
    public static final List<String> TASK_BINDINGS = List.of(
            "consumeWorkerEvent-in-0",
            "consumeWorkerEventForRuleRuntime-in-0",
            "consumeWorkerEventForFormsEngine-in-0");

    static final String KAFKA_CLASS = "org.springframework.kafka.listener.DefaultErrorHandler";

    private TaskConsumerRedelivery() {
    }

    /**
     * Adds, once and with the lowest precedence, default binding properties that point every
     * task binding at {@link #ERROR_HANDLER} and set its binder max-attempts to 1.
     */
    public static class Defaults implements EnvironmentPostProcessor, Ordered {

        private static final String NAME = "eventconductor-task-consumer-redelivery-defaults";

        @Override
        public void postProcessEnvironment(ConfigurableEnvironment environment, SpringApplication application) {
            MutablePropertySources sources = environment.getPropertySources();

            // The name check keeps the defaults from being added twice when the processor runs
            // again on the same environment. Without Spring Kafka the bindings would name a
            // handler bean that AutoConfig never publishes.
            if (sources.contains(NAME)
                    || !ClassUtils.isPresent(KAFKA_CLASS, Defaults.class.getClassLoader())) {
                return;
            }

            // Last, so that a deployer's own per-binding setting keeps winning.
            LinkedHashMap<String, Object> defaults = new LinkedHashMap<>();
            for (String binding : TASK_BINDINGS) {
                // Names the handler bean for each task binding only; other bindings are left
                // alone.
                defaults.put("spring.cloud.stream.kafka.bindings." + binding
                        + ".consumer.common-error-handler-bean-name", ERROR_HANDLER);

                // Retrying is left to the error handler, not to the binder.
                defaults.put("spring.cloud.stream.bindings." + binding + ".consumer.max-attempts", "1");
            }
            // Map.copyOf drops the insertion order, which property lookup does not need.
            sources.addLast(new MapPropertySource(NAME, Map.copyOf(defaults)));
        }

        @Override
        public int getOrder() {
            // Runs after other post-processors, so the sources they add are already in place when
            // this one is appended behind them.
            return Ordered.LOWEST_PRECEDENCE;
        }
    }

    /**
     * Publishes the redelivery handler under {@link #ERROR_HANDLER} when no bean of that name
     * exists, configured from {@code eventconductor.worker.consumer.retry.*}.
     */
    @AutoConfiguration
    @ConditionalOnClass(name = KAFKA_CLASS)
    public static class AutoConfig {

        /**
         * A bean already registered under this name takes the place of this one, and the binding
         * defaults then point at it.
         */
        @Bean(ERROR_HANDLER)
        @ConditionalOnMissingBean(name = ERROR_HANDLER)
        public CommonErrorHandler eventconductorWorkerErrorHandler(
                ObjectProvider<KafkaRedelivery.Observer> observers,
                @Value("${eventconductor.worker.consumer.retry.initial-interval:100ms}") Duration initialInterval,
                @Value("${eventconductor.worker.consumer.retry.multiplier:2.0}") double multiplier,
                @Value("${eventconductor.worker.consumer.retry.max-interval:10s}") Duration maxInterval,
                @Value("${eventconductor.worker.consumer.retry.max-attempts:0}") long maxAttempts,
                @Value("${eventconductor.worker.consumer.retry.warn-after:10}") int warnAfter) {
            return KafkaRedelivery.errorHandler("task consumer",
                    new KafkaRedelivery.Settings(initialInterval, multiplier, maxInterval, maxAttempts, warnAfter),
                    null,
                    observers.getIfUnique(() -> KafkaRedelivery.Observer.NONE));
        }

        /**
         * Counts redeliveries with Micrometer when it is on the classpath.
         *
         * <p>Nested so that the registry class is only touched when the condition holds.
         */
        @Configuration(proxyBeanMethods = false)
        @ConditionalOnClass(name = "io.micrometer.core.instrument.MeterRegistry")
        static class Metrics {

            /** Only when no other observer is defined. */
            @Bean
            @ConditionalOnMissingBean(KafkaRedelivery.Observer.class)
            KafkaRedelivery.Observer eventconductorWorkerRedeliveryMetrics(ObjectProvider<MeterRegistry> registry) {
                // The registry is resolved on each count, not when this bean is built.
                return new TaskRedeliveryMetrics(registry::getIfAvailable);
            }
        }
    }

}
