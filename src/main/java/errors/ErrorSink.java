/*
 * A single-method callback that takes any Throwable and returns nothing.
 */
package errors;

// Receives errors that a function reference hands on.
public interface ErrorSink {
    void report(Throwable error);
}
