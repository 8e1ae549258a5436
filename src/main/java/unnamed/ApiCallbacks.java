package unnamed;

/**
 * The default completion of an {@link ApiCallback}: both outcomes end in its onResponse.
 */
public final class ApiCallbacks {

    private ApiCallbacks() {
    }

    public static void apiRequestSucceeded(ApiCallback callback, Object result) {
        if (result instanceof ServerApi.ApiResponse && !((ServerApi.ApiResponse) result).isOk()) {
            // the server answered with an error: a failure with its message
            callback.onResponse(null, new ApiException(((ServerApi.ApiResponse) result).getMessage()));
        } else if (result instanceof ServerApi.ApiResponse) {
            callback.onResponse((ServerApi.ApiResponse) result, null);
        } else {
            callback.onResponse(null, null);
        }
    }

    public static void apiRequestFailed(ApiCallback callback, Exception error) {
        callback.onResponse(null, error);
    }
}
