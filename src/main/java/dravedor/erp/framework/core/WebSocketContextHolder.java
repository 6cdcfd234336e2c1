/*
 * Keeps the current WebSocket EndpointConfig and Session in ThreadLocalManager, under
 * ThreadConstants.WEB_SOCKET_CONTEXT and the Session class name, so code without those objects at
 * hand can read them back.
 */
package dravedor.erp.framework.core;

import javax.websocket.EndpointConfig;
import javax.websocket.Session;

public class WebSocketContextHolder {


    public static void setEndpointConfig(EndpointConfig config){
        ThreadLocalManager.setProperty(ThreadConstants.WEB_SOCKET_CONTEXT,config);
    }

    public static EndpointConfig getEndpointConfig(){
        return (EndpointConfig)ThreadLocalManager.getProperty(ThreadConstants.WEB_SOCKET_CONTEXT);
    }

    public static void setWSSession(Session session){ ThreadLocalManager.setProperty(Session.class.getName(),session);}

    public static Session getWSSession(){ return (Session)ThreadLocalManager.getProperty(Session.class.getName());}

    /**
     * Writes null under both keys rather than removing the entries.
     */
    public static void clear(){
        setEndpointConfig(null);
        setWSSession(null);
    }

}
