// Stand-in for the proxy core's entry points (the core, a native Go library, is not served here). The delay is
// measured for real, as a timed TCP connect to the first proxy outbound's server; the test URL is not fetched.
package libv2ray;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.net.InetSocketAddress;
import java.net.Socket;

public abstract class Libv2ray {
    private static final int CONNECT_TIMEOUT_MS = 3000;
    private static String assetPath;

    private Libv2ray() {
    }

    public static void initCoreEnv(String envPath, String key) {
        assetPath = envPath;
    }

    public static String checkVersionX() {
        return "core stand-in 1.0 (assets: " + assetPath + ")";
    }

    public static CoreController newCoreController(CoreCallbackHandler handler) {
        return new CoreController(handler);
    }

    public static long measureOutboundDelay(String config, String url) throws Exception {
        InetSocketAddress target = firstProxyServer(config);
        if (target == null) {
            return -1;
        }
        long startedAt = System.nanoTime();
        try (Socket socket = new Socket()) {
            socket.connect(target, CONNECT_TIMEOUT_MS);
        } catch (Exception e) {
            return -1;
        }
        // A loopback connect can take under a millisecond; callers read zero or less as a failure.
        return Math.max(1L, (System.nanoTime() - startedAt + 999_999L) / 1_000_000L);
    }

    private static InetSocketAddress firstProxyServer(String config) {
        JsonArray outbounds = JsonParser.parseString(config).getAsJsonObject().getAsJsonArray("outbounds");
        if (outbounds == null) {
            return null;
        }
        for (JsonElement element : outbounds) {
            JsonObject outbound = element.getAsJsonObject();
            JsonObject settings = outbound.getAsJsonObject("settings");
            if (settings == null) {
                continue;
            }
            JsonArray servers = settings.has("vnext") ? settings.getAsJsonArray("vnext") : settings.getAsJsonArray("servers");
            if (servers == null || servers.isEmpty()) {
                continue;
            }
            JsonObject server = servers.get(0).getAsJsonObject();
            return new InetSocketAddress(server.get("address").getAsString(), server.get("port").getAsInt());
        }
        return null;
    }
}
