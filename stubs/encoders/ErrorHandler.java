// Stand-in for firebase-encoders' ObjectEncoder, as the registrars call it: handle(value, context).
package encoders;

public interface ErrorHandler {
    void handle(Object value, Object context);
}
