package unnamed;

/**
 * A ServerApi callback that receives the answer as a {@link ServerApi.ApiResponse}: the response on
 * success, or null and the cause on failure.
 */
public interface ApiCallback extends ApiRequestCallback {

    void onResponse(ServerApi.ApiResponse response, Exception error);

    @Override
    default void apiRequestSucceeded(Object result) {
        ApiCallbacks.apiRequestSucceeded(this, result);
    }

    @Override
    default void apiRequestFailed(Exception error) {
        ApiCallbacks.apiRequestFailed(this, error);
    }
}
