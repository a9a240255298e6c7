/*
 * Callback type whose implementers receive each Message passed to handle.
 */
package unnamed;

public interface ResponseListener {
    void handle(Message msg);
}
