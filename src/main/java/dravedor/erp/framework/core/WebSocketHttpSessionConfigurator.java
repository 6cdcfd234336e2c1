/*
 * During the WebSocket handshake, copies one session credential from the HTTP request into the
 * endpoint config's user properties. Sources are tried in a fixed order and the first non-empty
 * one wins: the X-Access-Token header, then the X-Access-Token request parameter, then each HTTP
 * extension provider registered with UserSessionProviderManager. Only the first value of a
 * multi-valued header or parameter is stored.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.security.ExtensionUserSessionProvider;
import dravedor.erp.framework.security.ExtensionUserSessionProviderHttpImpl;
import dravedor.erp.framework.security.UserSessionProviderManager;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.websocket.HandshakeResponse;
import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerEndpointConfig;

public class WebSocketHttpSessionConfigurator extends ServerEndpointConfig.Configurator {



    public void modifyHandshake(ServerEndpointConfig serverEndpointConfig, HandshakeRequest handshakeRequest, HandshakeResponse handshakeResponse){
        // With no config or request there is nothing to read from or store into, so the handshake
        // goes on with nothing stored.
        if(serverEndpointConfig==null || handshakeRequest==null){
            return;
        }

        Map<String, Object> userProperties = serverEndpointConfig.getUserProperties();
        if(userProperties==null){
            return;
        }

        Map<String, List<String>> stringListMap = handshakeRequest.getHeaders();

        // The isEmpty check guards get(0); with header X-Access-Token values ["abc","def"] only
        // "abc" is stored, and request parameters are then not consulted.
        if(stringListMap!=null && stringListMap.containsKey("X-Access-Token") && !stringListMap.get("X-Access-Token").isEmpty()){
            userProperties.put("X-Access-Token",stringListMap.get("X-Access-Token").get(0));
            return;
        }

        Map<String, List<String>>  parameterMap = handshakeRequest.getParameterMap();
        if(parameterMap!=null && parameterMap.containsKey("X-Access-Token") && !parameterMap.get("X-Access-Token").isEmpty()){
            userProperties.put("X-Access-Token",parameterMap.get("X-Access-Token").get(0));
            return;
        }


        //支持其他方式获取sessionId
        List<ExtensionUserSessionProvider> httpUserSessionProviders = ObjectContainer.getInstance(UserSessionProviderManager.class).getExtensionSessionProviders().stream()
                .filter(provider -> provider instanceof ExtensionUserSessionProviderHttpImpl).collect(Collectors.toList());

        // Providers are checked in list order. For each one its header is tried first, and its
        // parameter only when isRequestParameter is true. The value is stored under the provider's
        // own header name, not under X-Access-Token.
        for(ExtensionUserSessionProvider extensionUserSessionProvider : httpUserSessionProviders) {
            ExtensionUserSessionProviderHttpImpl provider = (ExtensionUserSessionProviderHttpImpl) extensionUserSessionProvider;
            if (stringListMap!=null && stringListMap.containsKey(provider.getHeaderName()) && !stringListMap.get(provider.getHeaderName()).isEmpty()) {
                userProperties.put(provider.getHeaderName(), stringListMap.get(provider.getHeaderName()).get(0));
                return;
            }

            if(provider.isRequestParameter()){
                if(parameterMap!=null && parameterMap.containsKey(provider.getHeaderName()) && !parameterMap.get(provider.getHeaderName()).isEmpty() ){
                    userProperties.put(provider.getHeaderName(), parameterMap.get(provider.getHeaderName()).get(0));
                    return;
                }
            }
        }
    }

}
