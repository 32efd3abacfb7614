/*
 * Runs a real listener container against an embedded broker to check the error handler that
 * KafkaRedelivery.errorHandler builds. A failing record is redelivered with growing pauses, and
 * each failure is reported to the observer. A record that keeps failing reaches the recoverer once
 * attempts run out, and an exception type named as not retryable goes there on its first failure.
 * Separate tests pin how Settings replaces out-of-range values, the back-off sequence, and how
 * rootCause unwraps a chain. Each container test uses its own topic, so no record reaches another
 * test's consumer.
 */
package io.lanvilix.workflow.kafka;

import static org.assertj.core.api.Assertions.assertThat;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.kafka.core.DefaultKafkaConsumerFactory;
import org.springframework.kafka.core.DefaultKafkaProducerFactory;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.listener.ConsumerRecordRecoverer;
import org.springframework.kafka.listener.ContainerProperties;
import org.springframework.kafka.listener.DefaultErrorHandler;
import org.springframework.kafka.listener.KafkaMessageListenerContainer;
import org.springframework.kafka.listener.MessageListener;
import org.springframework.kafka.test.EmbeddedKafkaBroker;
import org.springframework.kafka.test.context.EmbeddedKafka;
import org.springframework.kafka.test.utils.KafkaTestUtils;
import org.springframework.util.backoff.BackOffExecution;

@EmbeddedKafka(partitions = 1, topics = {"clears", "exhausts", "fatal"})
class KafkaRedeliveryTest {

    /** Records what the handler reports. */
    static final class Recording implements KafkaRedelivery.Observer {
        /**
         * Copy-on-write lists, because the container calls the observer on its consumer thread
         * while the test thread reads the lists afterwards.
         */
        final List<Integer> attempts = new CopyOnWriteArrayList<>();
        final List<Throwable> recovered = new CopyOnWriteArrayList<>();

        @Override
        public void redelivered(String topic, Throwable cause, int attempt) {
            attempts.add(attempt);
        }

        @Override
        public void recovered(String topic, Throwable cause) {
            recovered.add(cause);
        }
    }

    private final Recording observer = new Recording();
    // Delivery times are kept in nanoseconds so the gaps between redeliveries can be measured
    // against the back-off.
    private final List<Long> deliveries = new CopyOnWriteArrayList<>();
    // The latch is released by whichever ends the record's handling, a successful delivery or the
    // recoverer. run waits on it before stopping the container.
    private final CountDownLatch done = new CountDownLatch(1);
    private final ConsumerRecordRecoverer recoverer = (record, failure) -> done.countDown();

    // failures is how many deliveries throw before one succeeds. Integer.MAX_VALUE makes every
    // delivery throw, so only the recoverer can release the latch.
    private KafkaMessageListenerContainer<Integer, String> run(EmbeddedKafkaBroker broker, String topic,
            DefaultErrorHandler handler, int failures, RuntimeException failure) throws Exception {
        ContainerProperties properties = new ContainerProperties(topic);
        properties.setMessageListener((MessageListener<Integer, String>) record -> {
            deliveries.add(System.nanoTime());
            // The running size of deliveries counts attempts, so with failures 2 the first two
            // deliveries throw and the third succeeds.
            if (deliveries.size() <= failures) {
                throw failure;
            }
            done.countDown();
        });
        KafkaMessageListenerContainer<Integer, String> container = new KafkaMessageListenerContainer<>(
                new DefaultKafkaConsumerFactory<>(KafkaTestUtils.consumerProps(broker, topic, false)), properties);
        container.setCommonErrorHandler(handler);
        container.start();
        DefaultKafkaProducerFactory<Integer, String> producers = new DefaultKafkaProducerFactory<>(KafkaTestUtils.producerProps(broker));
        // The send is awaited for up to ten seconds so the record is on the broker before the wait
        // begins. The producer factory is destroyed straight after.
        new KafkaTemplate<>(producers).send(topic, "task").get(10, TimeUnit.SECONDS);
        producers.destroy();
        // A false result means the record was neither processed nor recovered within thirty
        // seconds.
        assertThat(done.await(30, TimeUnit.SECONDS)).isTrue();
        container.stop();
        return container;
    }

    @Test
    void redeliversAFailingRecordWithTheBackOffAndReportsEachFailure(EmbeddedKafkaBroker broker) throws Exception {
        // Pauses start at 200 ms and double up to a one second ceiling. The fourth value 0 leaves
        // attempts unlimited, and that is enough here because the listener succeeds on its third
        // delivery.
        KafkaRedelivery.Settings settings = new KafkaRedelivery.Settings(Duration.ofMillis(200), 2, Duration.ofSeconds(1), 0, 10);
        run(broker, "clears", KafkaRedelivery.errorHandler("test", settings, null, observer), 2,
                new IllegalStateException("not yet"));

        // Two failures and then one success give three deliveries and two reported failures,
        // numbered from 1.
        assertThat(deliveries).hasSize(3);
        assertThat(observer.attempts).containsExactly(1, 2);
        // The gaps are checked against 180 and 380 ms rather than 200 and 400 to leave a small
        // margin. Only lower bounds are checked because a pause can run long.
        assertThat(deliveries.get(1) - deliveries.get(0)).isGreaterThanOrEqualTo(TimeUnit.MILLISECONDS.toNanos(180));
        assertThat(deliveries.get(2) - deliveries.get(1)).isGreaterThanOrEqualTo(TimeUnit.MILLISECONDS.toNanos(380));
    }

    @Test
    void handsTheRecordToTheRecovererPastMaxAttempts(EmbeddedKafkaBroker broker) throws Exception {
        // 10 ms pauses with a multiplier of 1, so they stay flat, the default ceiling, and three
        // attempts.
        KafkaRedelivery.Settings settings = new KafkaRedelivery.Settings(Duration.ofMillis(10), 1, null, 3, 10);
        run(broker, "exhausts", KafkaRedelivery.errorHandler("test", settings, recoverer, observer), Integer.MAX_VALUE,
                new IllegalStateException("always"));

        // Three attempts mean three deliveries in all. The observer also hears of the third
        // failure before the record is passed on, so attempts reads 1, 2, 3 while recovered holds
        // the single exception.
        assertThat(deliveries).hasSize(3);
        assertThat(observer.attempts).containsExactly(1, 2, 3);
        assertThat(observer.recovered).singleElement().isInstanceOf(IllegalStateException.class);
    }

    @Test
    void aNotRetryableFailureGoesToTheRecovererAtOnce(EmbeddedKafkaBroker broker) throws Exception {
        // IllegalArgumentException is named as not retryable, so its first failure goes to the
        // recoverer with no pause and no redelivery.
        run(broker, "fatal", KafkaRedelivery.errorHandler("test", null, recoverer, observer, IllegalArgumentException.class),
                Integer.MAX_VALUE, new IllegalArgumentException("bad record"));

        assertThat(deliveries).hasSize(1);
        assertThat(observer.recovered).singleElement().isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void settingsFallBackToDefaultsAndBackOffGrowsToItsCeiling() {
        // Each out-of-range value is replaced. A null initial interval becomes 100 ms, a
        // multiplier below 1 becomes 1, a 1 ms ceiling becomes 10 seconds, negative attempts
        // become 0 and a last value of 0 becomes 1.
        KafkaRedelivery.Settings fallback = new KafkaRedelivery.Settings(null, 0.5, Duration.ofMillis(1), -3, 0);
        assertThat(fallback).isEqualTo(new KafkaRedelivery.Settings(Duration.ofMillis(100), 1, Duration.ofSeconds(10), 0, 1));
        assertThat(fallback.unlimited()).isTrue();
        // A null ceiling with a 30 second start gives a ceiling equal to the start rather than the
        // 10 second default, so here the ceiling is not below the first pause.
        assertThat(new KafkaRedelivery.Settings(Duration.ofSeconds(30), 2, null, 0, 10).maxInterval())
                .isEqualTo(Duration.ofSeconds(30));

        // DEFAULTS doubles from 100 ms with no attempt limit. Eight pauses run 100, 200, 400 up to
        // 6400, and the next doubling, 12800, is cut to the 10 second ceiling.
        BackOffExecution unlimited = KafkaRedelivery.backOff(KafkaRedelivery.Settings.DEFAULTS).start();
        assertThat(List.of(unlimited.nextBackOff(), unlimited.nextBackOff(), unlimited.nextBackOff(), unlimited.nextBackOff(),
                unlimited.nextBackOff(), unlimited.nextBackOff(), unlimited.nextBackOff(), unlimited.nextBackOff()))
                .containsExactly(100L, 200L, 400L, 800L, 1600L, 3200L, 6400L, 10000L);
        // With three attempts the execution gives two pauses, one before each redelivery, and then
        // STOP, so a record is delivered at most three times.
        BackOffExecution limited = KafkaRedelivery.backOff(
                new KafkaRedelivery.Settings(Duration.ofMillis(100), 2, null, 3, 10)).start();
        assertThat(List.of(limited.nextBackOff(), limited.nextBackOff(), limited.nextBackOff()))
                .containsExactly(100L, 200L, BackOffExecution.STOP);
    }

    @Test
    void rootCauseUnwrapsAndStopsOnACycle() {
        IllegalStateException inner = new IllegalStateException("inner");
        // rootCause follows the cause chain to the innermost throwable, here through two wrappers.
        assertThat(KafkaRedelivery.rootCause(new RuntimeException(new RuntimeException(inner)))).isSameAs(inner);

        Exception a = new Exception("a");
        Exception b = new Exception("b", a);
        // initCause makes a and b each other's cause, so a loop that simply followed getCause
        // would never end. The result only has to be one of the two.
        a.initCause(b);
        assertThat(KafkaRedelivery.rootCause(a)).isIn(a, b);
    }
}
