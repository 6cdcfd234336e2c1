package dravedor.erp.layers.ent.classes;

/** The ent layer's override of the sys layer's LayerProbe (LayerManagerTest). */
public class LayerProbe extends dravedor.erp.layers.sys.classes.LayerProbe {
}
