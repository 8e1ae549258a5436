package unnamed;

/**
 * The same completion as {@link ApiCallback2}, under the name some callers use.
 */
public interface ApiRequestCallback extends ApiCallback2 {
}
