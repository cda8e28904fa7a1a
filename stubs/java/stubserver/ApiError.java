// Stand-in replacement for the app's backend (in memory, for tests and local runs):
// an API error answered as HTTP status + {"error":code,"message":sentence}.
package stubserver;

final class ApiError extends RuntimeException {
    private static final long serialVersionUID = 1L;
    final int status;
    final String code;

    ApiError(int status, String code, String message) {
        super(message);
        this.status = status;
        this.code = code;
    }

    static ApiError bad(String message) { return new ApiError(400, "bad-request", message); }
    static ApiError notFound(String message) { return new ApiError(404, "not-found", message); }
    static ApiError forbidden(String message) { return new ApiError(403, "forbidden", message); }
    static ApiError conflict(String message) { return new ApiError(409, "conflict", message); }
    static ApiError invalidToken() {
        return new ApiError(401, "invalid-token", "Your session has expired. Please sign in again.");
    }
}
