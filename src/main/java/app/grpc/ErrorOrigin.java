/*
 * Names the side a gRPC status is attributed to: server, client or both.
 */
package app.grpc;

enum ErrorOrigin {
    SERVER,
    CLIENT,
    BOTH,
}
