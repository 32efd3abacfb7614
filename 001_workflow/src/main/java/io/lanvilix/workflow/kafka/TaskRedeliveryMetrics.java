package io.lanvilix.workflow.kafka;

import io.micrometer.core.instrument.MeterRegistry;

import java.util.function.Supplier;

/**
 * Counts {@value #REDELIVERED} and {@value #SKIPPED} records, tagged with the topic and
 * the root cause's class.
 *
 * <p>With the default settings (no limit) {@link #SKIPPED} stays at zero; a rising
 * {@link #REDELIVERED} names a topic that is not making progress.
 *
 * <p>The registry is supplied indirectly; when it supplies no {@link MeterRegistry},
 * nothing is counted.
 */
public class TaskRedeliveryMetrics implements KafkaRedelivery.Observer {

    /** Records handed over for another delivery. */
    public static final String REDELIVERED = "eventconductor.worker.tasks.redelivered";

    /** Records that will not be retried and were handed to the recoverer. */
    public static final String SKIPPED = "eventconductor.worker.tasks.skipped";

    /**
     * Anything it supplies other than a MeterRegistry, null included, means the count is skipped.
     */
    private final Supplier<?> registry;

    public TaskRedeliveryMetrics(Supplier<?> registry) {
        this.registry = registry;
    }

    @Override
    public void redelivered(String topic, Throwable cause, int attempt) {
        count(REDELIVERED, topic, cause);
    }

    @Override
    public void recovered(String topic, Throwable cause) {
        count(SKIPPED, topic, cause);
    }

    private void count(String name, String topic, Throwable cause) {
        // The registry is looked up on every count; without one nothing is counted.
        if (registry.get() instanceof MeterRegistry meters) {
            // String.valueOf turns a null topic into the tag "null". Each pair of topic and cause
            // class gets its own counter, such as orders with TimeoutException.
            meters.counter(name, "topic", String.valueOf(topic), "cause", cause.getClass().getSimpleName())
                    .increment();
        }
    }
}
