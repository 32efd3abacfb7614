package io.lanvilix.workflow.kafka;

import java.time.Duration;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.kafka.KafkaException;
import org.springframework.kafka.listener.ConsumerRecordRecoverer;
import org.springframework.kafka.listener.DefaultErrorHandler;
import org.springframework.kafka.listener.RetryListener;
import org.springframework.util.backoff.ExponentialBackOff;

/**
 * Retry of delivered-but-failed records.
 *
 * <p>The back-off is exponential up to {@code maxInterval}, and {@code maxAttempts}
 * defaults to zero, which means unlimited. Every failed delivery is reported to an
 * {@link Observer} and logged; every {@code warnAfter}-th attempt of a record is logged
 * as a warning, and a record that will not be retried any more is logged at error level.
 */
public final class KafkaRedelivery {

    private static final Logger log = LoggerFactory.getLogger(KafkaRedelivery.class);

    /**
     * The retry settings. A {@code null} or out-of-range value falls back to a default
     * rather than to an error.
     *
     * @param initialInterval first delay before redelivering a failed record
     * @param multiplier      growth of the delay between two deliveries of the same record
     * @param maxInterval     ceiling of that delay
     * @param maxAttempts     deliveries before the record is given up on; {@code 0} = no limit
     * @param warnAfter       every this-many attempts, one failure is promoted to warning level
     */
    public record Settings(Duration initialInterval, double multiplier, Duration maxInterval, long maxAttempts,
            int warnAfter) {

        /** Fast first retry, a ten-second ceiling, no limit. */
        public static final Settings DEFAULTS = new Settings(
                Duration.ofMillis(100), 2.0, Duration.ofSeconds(10), 0, 10);

        public Settings {
            // Null or negative falls back to 100 ms; zero is kept and means redelivery without
            // delay.
            initialInterval = initialInterval == null || initialInterval.isNegative() ? Duration.ofMillis(100) : initialInterval;
            // A ceiling below the floor is raised to the floor, or to ten seconds if that is higher.
            maxInterval = maxInterval == null || maxInterval.compareTo(initialInterval) < 0 ? (initialInterval.compareTo(Duration.ofSeconds(10)) > 0 ? initialInterval : Duration.ofSeconds(10)) : maxInterval;
            // A multiplier below 1 would shrink the delay each time; 1 keeps it constant.
            multiplier = multiplier < 1.0 ? 1.0 : multiplier;
            // A negative limit becomes 0, which means no limit.
            maxAttempts = Math.max(0, maxAttempts);
            // At least 1, which also keeps the modulo in report from dividing by zero.
            warnAfter = Math.max(1, warnAfter);
        }

        /** Whether a record is redelivered forever rather than given up on. */
        public boolean unlimited() {
            return maxAttempts <= 0;
        }
    }

    /** Notified of every failed delivery and of every record that will not be retried. */
    public interface Observer {

        /** A delivery failed and its record is going to be redelivered. */
        default void redelivered(String topic, Throwable cause, int attempt) {
        }

        /** A record will not be retried and is handed to the recoverer. */
        default void recovered(String topic, Throwable cause) {
        }

        Observer NONE = new Observer() {
        };

    }

    private KafkaRedelivery() {
    }

    /**
     * A {@link DefaultErrorHandler} built from {@code settings}, reporting to the observer.
     *
     * <p>With a {@code recoverer} the exhausted record is handed to it; without one the
     * handler's default recovery applies. Exceptions in {@code notRetryable} are not retried.
     */
    @SafeVarargs
    public static DefaultErrorHandler errorHandler(String name, Settings settings,
            ConsumerRecordRecoverer recoverer, Observer observer,
            Class<? extends Exception>... notRetryable) {
        // Null settings and a null observer are accepted; they mean the defaults and no reporting.
        settings = settings == null ? Settings.DEFAULTS : settings;
        observer = observer == null ? Observer.NONE : observer;

        // Without a recoverer the handler's built-in recovery applies once retries run out; with
        // unlimited attempts that point is never reached.
        DefaultErrorHandler handler = recoverer == null
                ? new DefaultErrorHandler(backOff(settings))
                : new DefaultErrorHandler(recoverer, backOff(settings));

        if (notRetryable.length > 0) {
            handler.addNotRetryableExceptions(notRetryable);
        }
        // The handler's own logging is lowered to debug; the retry listener logs the failures.
        handler.setLogLevel(KafkaException.Level.DEBUG);
        // This replaces any listeners the handler had, so Reporting is the only one.
        handler.setRetryListeners(reporting(name, settings, observer));

        return handler;
    }

    /** Exponential back-off from the initial interval to the ceiling. */
    public static ExponentialBackOff backOff(Settings settings) {
        // With the defaults the delays run 100, 200, 400 … 6400 ms, then stay at the 10 s ceiling.
        ExponentialBackOff backOff = new ExponentialBackOff(settings.initialInterval().toMillis(), settings.multiplier());
        backOff.setMaxInterval(settings.maxInterval().toMillis());
        // maxAttempts counts deliveries; the back-off counts the retries after the first one.
        if (!settings.unlimited()) {
            // maxAttempts 3 gives 2 retries, three deliveries in all; maxAttempts 1 gives none.
            backOff.setMaxAttempts(Math.max(0, settings.maxAttempts() - 1));
        }
        return backOff;
    }

    /** A retry listener that reports and logs like the one {@link #errorHandler} installs. */
    public static RetryListener reporting(String name, Settings settings, Observer observer) {
        return new Reporting(name, settings == null ? Settings.DEFAULTS : settings,
                observer == null ? Observer.NONE : observer);
    }

    static final class Reporting implements RetryListener {

        private final String name;
        private final Settings settings;
        private final Observer observer;

        Reporting(String name, Settings settings, Observer observer) {
            this.name = name;
            this.settings = settings;
            this.observer = observer;
        }

        @Override
        public void failedDelivery(ConsumerRecord<?, ?> record, Exception ex, int deliveryAttempt) {
            // Labels one record as topic-partition@offset, for example orders-2@1041.
            report(record.topic() + "-" + record.partition() + "@" + record.offset(),
                    record.topic(), ex, deliveryAttempt);
        }

        @Override
        public void failedDelivery(ConsumerRecords<?, ?> records, Exception ex, int deliveryAttempt) {
            // An empty batch is labelled with the topic "?".
            ConsumerRecord<?, ?> first = records.iterator().hasNext() ? records.iterator().next() : null;
            String topic = first == null ? "?" : first.topic();
            report("a batch of " + records.count() + " record(s) from " + topic, topic, ex, deliveryAttempt);
        }

        private void report(String what, String topic, Exception ex, int attempt) {
            Throwable cause = rootCause(ex);
            // The observer hears of every failed delivery, whatever level it is logged at.
            observer.redelivered(topic, cause, attempt);

            // With warnAfter 10, attempts 10, 20, 30 … warn and the rest go to debug; with
            // warnAfter 1 every attempt warns.
            if (attempt < settings.warnAfter() || attempt % settings.warnAfter() != 0) {
                // Only every warnAfter-th attempt is logged as a warning; the rest at debug level.
                log.debug("[{}] {} failed (attempt {}); redelivering: {}", name, what, attempt, cause.toString());
                return;
            }

            // A record that will not clear stalls its partition behind it.
            log.warn("[{}] {} has failed {} times and is still being retried{} — a failure that does not"
                    + " clear stalls its partition. Last failure: {}: {}",
                    name, what, attempt,
                    settings.unlimited() ? " (no limit)" : " (limit " + settings.maxAttempts() + ")",
                    cause.getClass().getName(), cause.getMessage());
        }

        @Override
        public void recovered(ConsumerRecord<?, ?> record, Exception ex) {
            Throwable cause = rootCause(ex);
            // Reported to the observer before the error log, as redeliveries are.
            observer.recovered(record.topic(), cause);

            log.error("[{}] {}-{}@{} will not be retried ({}: {}); handed to the recoverer",
                    name, record.topic(), record.partition(), record.offset(),
                    cause.getClass().getName(), cause.getMessage());
        }

        /**
         * The observer is not told of a failed recovery; only the log records it.
         */
        @Override
        public void recoveryFailed(ConsumerRecord<?, ?> record, Exception original, Exception failure) {
            // The record stays uncommitted and will be redelivered.
            log.error("[{}] could not recover {}-{}@{}; it stays uncommitted and will be retried",
                    name, record.topic(), record.partition(), record.offset(), failure);
        }
    }

    /** The innermost cause of a failure, not the wrapper Spring put around it (at most 20 levels deep). */
    public static Throwable rootCause(Throwable failure) {
        Throwable cause = failure;
        // Stops at a cause that is its own cause and after at most 20 steps, so a cycle such as
        // A→B→A cannot loop forever. failure must not be null.
        for (int depth = 0; cause.getCause() != null && cause.getCause() != cause && depth++ < 20; ) {
            cause = cause.getCause();
        }
        return cause;
    }

}
