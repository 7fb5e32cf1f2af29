// Stand-in for the Flutter embedding (not served): the host's reply object; it keeps what was answered.
package f1;

public final class n_2 implements e1.l_2 {
    public volatile boolean answered;
    public boolean notImplemented;
    public Object value;
    public String errorCode;
    public String errorMessage;

    @Override
    public void a() {
        notImplemented = true;
        answered = true;
    }

    @Override
    public void b(Object result) {
        value = result;
        answered = true;
    }

    @Override
    public void c(String code, String message, Object details) {
        errorCode = code;
        errorMessage = message;
        answered = true;
    }

    @Override
    public String toString() {
        if (notImplemented) return "not implemented";
        if (errorCode != null) return "error " + errorCode + ": " + errorMessage;
        return "success " + value;
    }
}
