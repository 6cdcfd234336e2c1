package dravedor.erp.layers.sys.classes;

/** A layered class of the sys layer, overridden in the ent layer (LayerManagerTest). */
public class LayerProbe {
}
