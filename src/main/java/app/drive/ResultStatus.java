/*
 * Outcome of the last Drive operation on a node, derived from HTTP status codes.
 */
package app.drive;

public enum ResultStatus {
    Success,
    GenericError,
    ServerError,
    AuthPermissions,
    RateLimited,
    Missing
}
