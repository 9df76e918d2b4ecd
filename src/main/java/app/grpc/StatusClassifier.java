/*
 * Decides whether a failed gRPC call may be retried by mapping its status code to an ErrorOrigin
 * and acting on that side. shouldRetry resolves the origin from a fixed table built once in the
 * static block. Unmapped or missing codes fall back to BOTH, which then depends on whether
 * response headers arrived and whether the metadata carries any keys. isOk is a separate
 * null-tolerant success check.
 */
package app.grpc;

import io.grpc.Metadata;
import io.grpc.Status;

import java.util.Map;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

public abstract class StatusClassifier {
    // Which side each gRPC status code value is attributed to
    private static final Map<Integer, ErrorOrigin> originByCode;

    static {
        ErrorOrigin both = ErrorOrigin.BOTH;
        ErrorOrigin client = ErrorOrigin.CLIENT;
        ErrorOrigin server = ErrorOrigin.SERVER;
        // Keys are integer code values rather than Status.Code constants, so resolveOrigin must
        // convert with value() before lookup; OK is absent and therefore resolves to BOTH.
        originByCode = MapsKt.mapOf(new Pair[]{
                TuplesKt.to(Status.Code.CANCELLED.value(), both),
                TuplesKt.to(Status.Code.UNKNOWN.value(), both),
                TuplesKt.to(Status.Code.INVALID_ARGUMENT.value(), client),
                TuplesKt.to(Status.Code.DEADLINE_EXCEEDED.value(), client),
                TuplesKt.to(Status.Code.NOT_FOUND.value(), client),
                TuplesKt.to(Status.Code.ALREADY_EXISTS.value(), client),
                TuplesKt.to(Status.Code.PERMISSION_DENIED.value(), client),
                TuplesKt.to(Status.Code.RESOURCE_EXHAUSTED.value(), both),
                TuplesKt.to(Status.Code.FAILED_PRECONDITION.value(), server),
                TuplesKt.to(Status.Code.ABORTED.value(), server),
                TuplesKt.to(Status.Code.OUT_OF_RANGE.value(), server),
                TuplesKt.to(Status.Code.UNIMPLEMENTED.value(), server),
                TuplesKt.to(Status.Code.INTERNAL.value(), both),
                TuplesKt.to(Status.Code.UNAVAILABLE.value(), both),
                TuplesKt.to(Status.Code.DATA_LOSS.value(), server),
                TuplesKt.to(Status.Code.UNAUTHENTICATED.value(), server)});
    }

    private static final ErrorOrigin resolveOrigin(Status status) {
        // A null status or null code produces a null key instead of an exception.
        Integer code = status != null && status.getCode() != null ? Integer.valueOf(status.getCode().value()) : null;
        ErrorOrigin errorOrigin;
        // Example: NOT_FOUND finds CLIENT in the table, while OK, which has no entry, or a null
        // status both yield BOTH.
        return (code == null || (errorOrigin = originByCode.get(code)) == null) ? ErrorOrigin.BOTH : errorOrigin;
    }

    private static final boolean canRetryWithMetadata(boolean headersReceived, Metadata metadata) {
        // Both conditions must hold, so received headers block a retry even when the metadata is
        // empty.
        return !headersReceived && isMetadataEmpty(metadata);
    }

    public static final boolean isOk(Status status) {
        // A null status counts as not OK instead of throwing.
        return status != null && status.isOk();
    }

    /**
     * SERVER codes never retry and CLIENT codes always do; BOTH retries only when no headers were
     * received and the metadata has no keys.
     */
    public static final boolean shouldRetry(Status status, boolean headersReceived, Metadata metadata) {
        // Example: UNAVAILABLE maps to BOTH, so with headersReceived false and null metadata this
        // returns true.
        switch (resolveOrigin(status)) {
            case SERVER:
                return false;
            case CLIENT:
                return true;
            case BOTH:
                return canRetryWithMetadata(headersReceived, metadata);
            default:
                // Reached only if an ErrorOrigin constant has no case above.
                throw new NoWhenBranchMatchedException();
        }
    }

    private static final boolean isMetadataEmpty(Metadata metadata) {
        // Null metadata and a null key set both count as empty; the second keys() call runs only
        // after the first returned non-null.
        return (metadata != null ? metadata.keys() : null) == null || metadata.keys().size() == 0;
    }
}
