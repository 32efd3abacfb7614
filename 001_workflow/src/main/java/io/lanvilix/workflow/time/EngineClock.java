package io.lanvilix.workflow.time;

import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;

/**
 * The engine's time source. Defaults to the system clock in the default zone; another clock can be set in its place
 * and reset back to the system one.
 */
public final class EngineClock {

    private static final Clock SYSTEM = Clock.systemDefaultZone();

    /**
     * Volatile so a clock set on one thread is seen by readers on other threads without locking;
     * each method below reads it once per call.
     */
    private static volatile Clock clock = SYSTEM;

    private EngineClock() {
    }

    public static Clock get() {
        return clock;
    }

    /** Uses the given clock, or the system clock when null. */
    public static void set(Clock newClock) {
        // Null falls back to the system clock, so the field is never null.
        clock = (newClock != null ? newClock : SYSTEM);
    }

    public static void reset() {
        clock = SYSTEM;
    }

    public static Clock system() {
        return SYSTEM;
    }

    /** Current date-time in the clock's zone. */
    public static LocalDateTime now() {
        return LocalDateTime.now(clock);
    }

    /** Current instant. */
    public static Instant instant() {
        return clock.instant();
    }

    public static long millis() {
        return clock.millis();
    }

    /** Today in the clock's zone. */
    public static LocalDate today() {
        return LocalDate.now(clock);
    }

    public static ZoneId zone() {
        return clock.getZone();
    }
}
