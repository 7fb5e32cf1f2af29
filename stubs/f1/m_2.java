// Stand-in for the Flutter embedding (not served): the method-call handler of a channel.
package f1;

public interface m_2 {
    void n(H0.b_2 call, e1.l_2 result);
}
