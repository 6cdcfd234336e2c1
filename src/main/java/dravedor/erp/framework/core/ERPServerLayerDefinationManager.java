/*
 * Resolves the server's layer definitions by passing the root directory from LayerLocator to
 * LayerResolver and storing the result in the inherited layers field.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.exception.ERPException;

import java.io.IOException;

/**
 * 服务器端ErpServerLayer管理器
 *
 */
class ERPServerLayerDefinationManager extends LayerDefinationManagerImpl {


    @Override
    public synchronized void resolveLayers() {
            // An IOException from either lookup or the parse is rethrown as an unchecked
            // ERPException, so callers never handle checked exceptions.
            try {
                LayerResolver layerResolver = ObjectContainer.getInstance(LayerResolver.class);
                layers = layerResolver.resolveLayers(ObjectContainer.getInstance(LayerLocator.class).getLayersRoot().getAbsolutePath());
            } catch (IOException e) {
                throw new ERPException("解析层时出现错误！", e);
            }
    }
}
