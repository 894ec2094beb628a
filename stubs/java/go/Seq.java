// Stand-in for the Go mobile runtime's go.Seq (the proxy core, a native Go library, is not served here):
// keeps the application context the core was handed.
package go;

public abstract class Seq {
    private static Object context;

    private Seq() {
    }

    public static void setContext(Object ctx) {
        context = ctx;
    }
}
