// Stand-in for the proxy core's controller (the core, a native Go library, is not served here): it checks the
// config is JSON with outbounds, keeps the running state and the config it runs, and calls the handler's callbacks.
package libv2ray;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class CoreController {
    private final CoreCallbackHandler callbackHandler;
    private volatile boolean running;
    private volatile String configContent = "";

    CoreController(CoreCallbackHandler callbackHandler) {
        this.callbackHandler = callbackHandler;
    }

    public synchronized void startLoop(String config) throws Exception {
        if (running) {
            throw new IllegalStateException("core is already running");
        }
        JsonObject json = JsonParser.parseString(config).getAsJsonObject();
        if (!json.has("outbounds") || json.getAsJsonArray("outbounds").isEmpty()) {
            throw new IllegalArgumentException("config has no outbounds");
        }
        configContent = config;
        running = true;
        callbackHandler.startup();
    }

    public synchronized void stopLoop() throws Exception {
        if (!running) {
            return;
        }
        running = false;
        callbackHandler.shutdown();
    }

    public boolean getIsRunning() {
        return running;
    }

    public String getConfigContent() {
        return configContent;
    }
}
