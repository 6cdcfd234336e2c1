/*
 * Finds entity files and entity document maps by walking a chain of layers, starting at the root
 * layer and following each layer's upper-layer name. The walk ends at the sentinel name or when no
 * layer is found for a name, and results from higher layers override those from lower ones.
 */
package dravedor.erp.gotmodel.core;

import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.logging.Logger;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class LayeredGOTLocatorImpl implements GOTLocator {
	private String cachedLayerNameV = null;
	private String cachedLayerNameW = null;
	private String cachedLayerNameX = null;

	private static Logger log = Logger.getLogger(LayeredGOTLocatorImpl.class);

	@Override
	public File getEntityFile(EntityType entityType, String entityName) {

		File entityFile = null;

		LayerDefination currentLayer = ObjectContainer.getInstance(
				LayerDefinationManager.class).getRootLayer();

		while (currentLayer != null) {

			File file = currentLayer.getEntityFile(entityType, entityName);

			// Only a file that exists is kept, so a higher layer wins only when it actually has
			// the file; otherwise the lower layer's file stays.
			if (file != null && file.exists()) {
				entityFile = file;
			}

			String upperLayerName = currentLayer.getUpperLayer();

			// Without this sentinel check the walk would go on to getLayer with the sentinel name.
			if (upperLayerName.equals("Dravedor_ERP_No_More_Layer")) {
				break;
			}

			currentLayer = ObjectContainer.getInstance(
					LayerDefinationManager.class).getLayer(upperLayerName);
		}

		return entityFile;
	}

	@Override
	public Map<String, File> getEntityFiles(EntityType entityType) {

		Map<String, File> entityFiles = new HashMap<String, File>();

		LayerDefination currentLayer = ObjectContainer.getInstance(
				LayerDefinationManager.class).getRootLayer();

		while (currentLayer != null) {

			// For a key present in both the root and an upper layer, the upper layer's file
			// replaces the root's.
			entityFiles.putAll(currentLayer.getEntityFiles(entityType));

			String upperLayerName = currentLayer.getUpperLayer();

			if (upperLayerName.equals("Dravedor_ERP_No_More_Layer")) {
				break;
			}

			currentLayer = ObjectContainer.getInstance(
					LayerDefinationManager.class).getLayer(upperLayerName);
		}

		return Collections.unmodifiableMap(entityFiles);
	}

	@Override
	public Map<String, String> getEntityDocumentMap(EntityType entityType) {

		// Insertion order keeps a key at its first position even when a higher layer overwrites
		// its value.
		Map<String, String> entityDocumentMap = new LinkedHashMap<String, String>();

		LayerDefination currentLayer = ObjectContainer.getInstance(
				LayerDefinationManager.class).getRootLayer();

		while (currentLayer != null) {

			entityDocumentMap
					.putAll(currentLayer.getEntityDocumentMap(entityType));

			String upperLayerName = currentLayer.getUpperLayer();

			if (upperLayerName.equals("Dravedor_ERP_No_More_Layer")) {
				break;
			}

			currentLayer = ObjectContainer.getInstance(
					LayerDefinationManager.class).getLayer(upperLayerName);
		}

		// Unlike getEntityFiles, this map is returned modifiable.
		return entityDocumentMap;
	}
}
