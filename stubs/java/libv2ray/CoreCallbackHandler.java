// Stand-in for the proxy core's callback interface (the core, a native Go library, is not served here):
// the core calls startup() once it runs and shutdown() once it has stopped.
package libv2ray;

public interface CoreCallbackHandler {
    long startup() throws Exception;

    long shutdown() throws Exception;
}
