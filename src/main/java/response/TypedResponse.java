package response;

/**
 * Adds nothing; an anonymous subclass fixing T supplies the payload class.
 */
public class TypedResponse<T> extends ResponseCallback<T> {
}
