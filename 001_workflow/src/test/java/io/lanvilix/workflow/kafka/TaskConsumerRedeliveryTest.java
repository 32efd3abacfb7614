/*
 * Starts small Spring Boot applications without a web server to check how TaskConsumerRedelivery
 * wires itself in. Its environment post-processor points each task binding at one named error
 * handler bean while keeping values the deployer set. An application's own bean under that name is
 * kept. With a meter registry present, the handler counts redelivered and skipped records, tagged
 * with the topic and the root cause's class. App, OwnHandler and WithMeters differ only in the
 * beans they add.
 */
package io.lanvilix.workflow.kafka;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.junit.jupiter.api.Test;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.kafka.listener.CommonErrorHandler;
import org.springframework.kafka.listener.DefaultErrorHandler;
import org.springframework.kafka.listener.MessageListenerContainer;

class TaskConsumerRedeliveryTest {

    @Configuration
    @EnableAutoConfiguration
    static class App {
    }

    /**
     * Declares a bean under the handler's name that is not a DefaultErrorHandler, so the test can
     * tell whether the auto-configured handler replaced it.
     */
    @Configuration
    @EnableAutoConfiguration
    static class OwnHandler {
        @Bean(TaskConsumerRedelivery.ERROR_HANDLER)
        CommonErrorHandler own() {
            return new CommonErrorHandler() {
            };
        }
    }

    /**
     * Adds an in-memory registry so the counters the handler records can be read back.
     */
    @Configuration
    @EnableAutoConfiguration
    static class WithMeters {
        @Bean
        MeterRegistry meters() {
            return new SimpleMeterRegistry();
        }
    }

    private static ConfigurableApplicationContext run(Class<?> app, String... args) {
        return new SpringApplicationBuilder(app).web(WebApplicationType.NONE).run(args);
    }

    @Test
    void pointsEveryTaskBindingAtTheHandlerBehindTheDeployersOwnValue() {
        // The deployer's own max-attempts for one binding, passed on the command line, must win
        // over the defaults.
        String own = "spring.cloud.stream.bindings.consumeWorkerEvent-in-0.consumer.max-attempts";
        try (ConfigurableApplicationContext context = run(App.class, "--" + own + "=5")) {
            ConfigurableEnvironment environment = context.getEnvironment();
            for (String binding : TaskConsumerRedelivery.TASK_BINDINGS) {
                assertThat(environment.getProperty("spring.cloud.stream.kafka.bindings." + binding
                        + ".consumer.common-error-handler-bean-name")).isEqualTo(TaskConsumerRedelivery.ERROR_HANDLER);
            }
            assertThat(environment.getProperty(own)).isEqualTo("5");
            // A binding left unset gets 1, which in Spring Cloud Stream means a single attempt
            // with no binder retry on top of the error handler's redeliveries.
            assertThat(environment.getProperty(
                    "spring.cloud.stream.bindings.consumeWorkerEventForFormsEngine-in-0.consumer.max-attempts"))
                    .isEqualTo("1");
            // Running the post-processor again on the same environment must not add another
            // property source.
            int sources = environment.getPropertySources().size();
            new TaskConsumerRedelivery.Defaults().postProcessEnvironment(environment, null);
            assertThat(environment.getPropertySources().size()).isEqualTo(sources);

            assertThat(context.getBean(TaskConsumerRedelivery.ERROR_HANDLER)).isInstanceOf(DefaultErrorHandler.class);
        }
    }

    @Test
    void keepsTheApplicationsOwnHandler() {
        try (ConfigurableApplicationContext context = run(OwnHandler.class)) {
            assertThat(context.getBean(TaskConsumerRedelivery.ERROR_HANDLER)).isNotInstanceOf(DefaultErrorHandler.class);
        }
    }

    @Test
    void countsRedeliveredAndSkippedRecordsWithTopicAndCauseTags() {
        try (ConfigurableApplicationContext context = run(WithMeters.class,
                "--eventconductor.worker.consumer.retry.max-attempts=2")) {
            // handleOne is driven directly with a mock consumer and container, so no broker is
            // involved.
            DefaultErrorHandler handler = context.getBean(TaskConsumerRedelivery.ERROR_HANDLER, DefaultErrorHandler.class);
            ConsumerRecord<String, String> record = new ConsumerRecord<>("tasks", 0, 0L, "k", "v");
            for (int delivery = 1; delivery <= 2; delivery++) {
                // The failure wraps an IllegalStateException, and the cause tag names that inner
                // class rather than the RuntimeException wrapper.
                handler.handleOne(new RuntimeException("wrapped", new IllegalStateException("boom")), record,
                        mock(Consumer.class), mock(MessageListenerContainer.class));
            }

            MeterRegistry meters = context.getBean(MeterRegistry.class);
            // Both failures count as redelivered and only the last as skipped, the same pattern as
            // the observer calls in KafkaRedeliveryTest.
            assertThat(meters.get(TaskRedeliveryMetrics.REDELIVERED)
                    .tags("topic", "tasks", "cause", "IllegalStateException").counter().count()).isEqualTo(2.0);
            assertThat(meters.get(TaskRedeliveryMetrics.SKIPPED)
                    .tags("topic", "tasks", "cause", "IllegalStateException").counter().count()).isEqualTo(1.0);
        }
    }
}
