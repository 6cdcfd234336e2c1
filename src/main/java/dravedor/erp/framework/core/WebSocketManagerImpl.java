/*
 * Holds the registered WebSocketModel entries in a CopyOnWriteArraySet, so adding an equal model
 * again has no effect.
 */
package dravedor.erp.framework.core;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class  WebSocketManagerImpl implements  WebSocketManager {
    private CopyOnWriteArraySet<WebSocketModel> webSockets = new CopyOnWriteArraySet<WebSocketModel>();
    @Override
    public synchronized Set<WebSocketModel> getWebSocketSet() {
        return webSockets;
    }

    @Override
    public synchronized void addWebSocket(WebSocketModel webSocket) {
        webSockets.add(webSocket);
    }

    @Override
    public synchronized void removeWebSocket(WebSocketModel webSocket) {
        webSockets.remove(webSocket);
    }
}
