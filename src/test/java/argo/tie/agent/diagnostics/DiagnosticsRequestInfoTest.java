/*
 * Checks the overflow and floor rules of DiagnosticsRequestInfo's passed and rejected user
 * counters, and AlertLevel's map from names to codes.
 */
package argo.tie.agent.diagnostics;

import static org.junit.jupiter.api.Assertions.*;

import argo.tie.data.AlertLevel;

import org.junit.jupiter.api.Test;

class DiagnosticsRequestInfoTest {
    @Test
    void passedCountWrapsPastMaxAndRenewsTheTimeHash() {
        DiagnosticsRequestInfo info = new DiagnosticsRequestInfo();
        assertEquals(5, info.addAndGetForPassedUserCount(5));
        info.setPassedUserCount(Long.MAX_VALUE - 2);
        // Adding 5 to MAX_VALUE − 2 passes MAX_VALUE, which in long arithmetic is MIN_VALUE + 2.
        // The count must restart at 2, and a new non-zero time hash must be set.
        assertEquals(2, info.addAndGetForPassedUserCount(5));
        assertNotEquals(0, info.getTimeHash());
    }

    @Test
    void rejectedCountWrapsToOneAndNeverFallsBelowZero() {
        DiagnosticsRequestInfo info = new DiagnosticsRequestInfo();
        info.setRejectedUserCount(Long.MAX_VALUE);
        // Incrementing past MAX_VALUE restarts at 1 rather than going negative.
        assertEquals(1, info.incrementAndGetForRejectedUserCount());
        info.setRejectedUserCount(3);
        // From 3, an amount of −2 must still lower the count, to 1; from 1, an amount of 5 must
        // stop at 0 instead of −4.
        assertEquals(1, info.decrementAndGetForRejectedUserCount(-2));
        assertEquals(0, info.decrementAndGetForRejectedUserCount(5));
        assertEquals(0, info.getRejectedUserCount());
    }

    @Test
    void alertLevelCodesByName() {
        assertEquals((byte) 1, AlertLevel.codes.get("WARN"));
        assertEquals((byte) 3, AlertLevel.codes.get("FATAL"));
        assertEquals((byte) 0, AlertLevel.codes.get("codes"));
    }
}
