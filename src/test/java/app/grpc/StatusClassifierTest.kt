package app.grpc

import io.grpc.Metadata
import io.grpc.Status
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class StatusClassifierTest {
    @Test
    fun `statuses are blamed on the client, the server, or on what was received`() {
        val trailers = Metadata().apply { put(Metadata.Key.of("k", Metadata.ASCII_STRING_MARSHALLER), "v") }

        assertFalse(StatusClassifier.isOk(null))
        // SERVER never retries, CLIENT always does.
        assertFalse(StatusClassifier.shouldRetry(Status.FAILED_PRECONDITION, false, null))
        assertTrue(StatusClassifier.shouldRetry(Status.NOT_FOUND, true, trailers))
        // BOTH retries only when no headers arrived and the trailers have no keys.
        assertTrue(StatusClassifier.shouldRetry(Status.UNAVAILABLE, false, Metadata()))
        assertFalse(StatusClassifier.shouldRetry(Status.UNAVAILABLE, true, null))
        assertFalse(StatusClassifier.shouldRetry(Status.UNAVAILABLE, false, trailers))
        // A null status counts as BOTH.
        assertTrue(StatusClassifier.shouldRetry(null, false, null))
    }
}
