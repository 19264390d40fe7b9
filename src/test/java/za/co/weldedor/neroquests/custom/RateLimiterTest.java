/*
 * Tests the token-bucket RateLimiter, which keeps one bucket per key, and EditorIntake, which
 * refuses unknown senders and meters inbound requests and refusal replies per player.
 */
package za.co.weldedor.neroquests.custom;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import za.co.weldedor.neroquests.network.EditorIntake;

class RateLimiterTest {

    @Test
    void bucketsEmptyPerKeyAndRefillWithTime() {
        // Holds 2 tokens and refills all of them in 1,000 ms, so one token takes 500 ms.
        RateLimiter limiter = new RateLimiter(2, 1_000L);
        assertTrue(limiter.tryAcquire("a", 0));
        assertTrue(limiter.tryAcquire("a", 0));
        assertFalse(limiter.tryAcquire("a", 0));
        assertTrue(limiter.tryAcquire("b", 0), "another key has its own bucket");
        assertFalse(limiter.tryAcquire("a", 400), "0.8 of a token is not enough");
        // 500 ms after the bucket emptied, one full token has come back.
        assertTrue(limiter.tryAcquire("a", 500));
        // A clock that runs backwards refills nothing.
        assertFalse(limiter.tryAcquire("a", 100));
        // Clearing drops every bucket, so the key starts again with a full one.
        limiter.clear();
        assertTrue(limiter.tryAcquire("a", 100));
    }

    @Test
    void intakeRefusesAnonymousClientsAndMetersRefusalReplies() {
        EditorIntake intake = new EditorIntake();
        assertFalse(intake.inbound(null, 0));
        for (int i = 0; i < EditorIntake.REPLIES_PER_SECOND; i++) assertTrue(intake.replyToRefusal("p", 0));
        assertFalse(intake.replyToRefusal("p", 0));
        for (int i = 0; i < EditorIntake.INBOUND_PER_SECOND; i++) assertTrue(intake.inbound("p", 0));
        assertFalse(intake.inbound("p", 0));
        assertTrue(intake.inbound("q", 0));
    }
}
