/*
 * Exercises the static holder of the engine's clock: every accessor follows whichever Clock was
 * last set, and setting null or calling reset falls back to the same shared system clock. The
 * holder is global state, so each test resets it afterwards and a fixed clock cannot leak into
 * other tests.
 */
package io.lanvilix.workflow.time;

import static org.assertj.core.api.Assertions.assertThat;

import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class EngineClockTest {

    @AfterEach
    void reset() {
        EngineClock.reset();
    }

    @Test
    void followsTheClockThatIsSet() {
        Instant instant = Instant.parse("2026-08-20T23:30:00Z");
        EngineClock.set(Clock.fixed(instant, ZoneId.of("Europe/Madrid")));

        assertThat(EngineClock.instant()).isEqualTo(instant);
        assertThat(EngineClock.millis()).isEqualTo(instant.toEpochMilli());
        assertThat(EngineClock.zone()).isEqualTo(ZoneId.of("Europe/Madrid"));
        // 23:30 UTC is 01:30 the next day in Madrid, two hours ahead in summer, so now() and
        // today() are taken in the clock's zone, not in UTC.
        assertThat(EngineClock.now()).isEqualTo(LocalDateTime.of(2026, 8, 21, 1, 30));
        assertThat(EngineClock.today()).isEqualTo(LocalDate.of(2026, 8, 21));

        EngineClock.set(null);
        assertThat(EngineClock.get()).isSameAs(EngineClock.system());
        EngineClock.set(Clock.fixed(instant, ZoneId.of("UTC")));
        EngineClock.reset();
        assertThat(EngineClock.get()).isSameAs(EngineClock.system());
    }
}
