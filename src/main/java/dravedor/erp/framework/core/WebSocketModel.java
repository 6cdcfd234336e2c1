/*
 * Runs a server WebSocket endpoint that registers each connection opened with a current user
 * session in a WebSocketManager. It echoes heartbeat text and rebroadcasts any other text to every
 * registered connection. onOpen captures the user identifiers and adds the instance, and onClose
 * finds a manager across the data areas and removes it. Errors go to the service exception policy
 * unless they carry one of two recognised client-abort messages.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.data.DataArea;
import dravedor.erp.framework.data.DataAreaHelper;
import dravedor.erp.framework.data.DataAreaManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.exception.ExceptionConstants;
import dravedor.erp.framework.exception.ExceptionPolicy;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.security.UserSession;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

import javax.websocket.CloseReason;
import javax.websocket.EndpointConfig;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

@ServerEndpoint(value ="/websocket_erp",configurator = WebSocketHttpSessionConfigurator.class)
public class WebSocketModel {

    private static Logger log = Logger.getLogger(WebSocketModel.class);

    /**
     * userId and userSessionId stay null when onOpen returns early without a user session, and
     * such an instance is never registered.
     */
    private String userId;
    public String getUserId(){
        return this.userId;
    }
    private String userSessionId;
    public String getUserSessionId(){
        return this.userSessionId;
    }

    /**
     * Set only for registered instances; sendMessage and the heartbeat echo both lock on it.
     */
    private Session session;

    @OnOpen
    public void onOpen(Session session, EndpointConfig config){
        // Stored before the user lookup so it is available on this thread for the rest of onOpen.
        WebSocketContextHolder.setEndpointConfig(config);
        try {
            UserSession userSession= UserSession.current();
            // Without a current user the connection stays open but unregistered, so it receives no
            // broadcasts.
            if(userSession==null){
                return ;
            }
            this.userId=userSession.getUserId();
            this.userSessionId= userSession.getUserSessionId();
            this.session = session;
            // Registration comes after every field is set, so broadcasts only reach instances
            // whose session is assigned.
            DataAreaHelper.getInstance(WebSocketManager.class).addWebSocket(this);
        } finally {
            // 握手线程是Jetty池化线程：清除本次缓存的用户会话和EndpointConfig，避免泄漏给之后复用该线程的请求
            ThreadLocalManager.clear();
        }
    }

    @OnClose
    public void onClose(Session session, CloseReason closeReason){
        WebSocketManager manager=null;
        // Takes the first data area whose container holds a WebSocketManager; with three areas
        // where only the second has one, the loop stops at the second.
        Collection<DataArea> dataAreas = ObjectContainer.getInstance(DataAreaManager.class).getDataAreas();
        for(DataArea dataArea:dataAreas){
            manager=ObjectContainer.getInstance(WebSocketManager.class,dataArea.getName());
            if(manager!=null){
                break;
            }
        }
        if(manager!=null){
            manager.removeWebSocket(this);
            WebSocketContextHolder.clear();
            log.debug("连接close："+this.userId+","+this.userSessionId);
            log.debug("当前webSocket连接数："+manager.getWebSocketSet().size());
        }else{
            // Reached when no data area has a manager, so the instance is not removed from any
            // set.
            throw new ERPException(ERPExceptionType.WARN,"WebSocketManager null onClose");
        }
    }

    @OnMessage
    public void onMessage(String message, Session session){
        log.debug("来自客户端的消息:" + message);
        // The match is exact and case-sensitive, so "heartbeat" is broadcast, not echoed.
        if("HeartBeat".equals(message)){
            try {
                synchronized(session) {
                    session.getBasicRemote().sendText(message);
                }
            }catch (Throwable e){
                log.warn("响应客户端WebSocket心跳请求异常："+session.isOpen(),e);
            }
        }else{
            //群发消息
            Set<WebSocketModel> webSocketSet = DataAreaHelper.getInstance(WebSocketManager.class).getWebSocketSet();
            // A failure for one recipient is logged and the loop continues; a registered sender
            // also receives its own message.
            for (WebSocketModel item : webSocketSet) {
                try {
                    item.sendMessage(message);
                } catch (ERPException e) {
                    log.warn("群发WebSocket消息异常："+item.getUserId()+","+item.getUserSessionId(), e);
                }
            }
        }
    }

    @OnError
    public void onError(Session session,Throwable error){
        // Errors whose message contains either fragment are dropped silently, by substring match.
        if(error!=null && error.getMessage()!=null && (error.getMessage().contains("The client aborted the connection.") || error.getMessage().contains("reading data from the APR/native socket"))){
            return;
        }
        //异常做处理
        if (error instanceof Exception) {
            handleServiceException((Exception)error);
        } else {
            // Throwables that are not Exceptions are wrapped so the policy receives them as the
            // cause of an Exception.
            Exception ex = new Exception(error);
            handleServiceException(ex);
        }
    }

    private static void handleServiceException(Exception e) {
        try {
            // Anything the policy throws is swallowed, so this error callback itself never throws.
            ExceptionPolicy.handleException(e, ExceptionConstants.SERVICE_EXCEPTION_POLICY);
        } catch (Exception ex) {
        }
    }

    /**
     * The method lock serialises sends on this instance, and the inner session lock also excludes
     * the heartbeat echo.
     */
    public synchronized void sendMessage(String message) {
        log.debug("发送消息:"+message);
        try {
            // 与心跳应答使用同一把锁（session），避免同一连接上的阻塞发送并发
            synchronized (session) {
                if (session.isOpen()) {
                    session.getBasicRemote().sendText(message);
                }
            }
        } catch (IOException e) {
            // Wrapped as ERPException, which the broadcast loop in onMessage catches per
            // recipient.
            throw new ERPException(e);
        }
    }

}
