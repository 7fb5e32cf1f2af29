// Stand-in for the Flutter embedding (not served): the reply to one method call.
package e1;

public interface l_2 {
    // Not implemented.
    void a();

    // Success with a value.
    void b(Object result);

    // Error with a code, a message and details.
    void c(String code, String message, Object details);
}
