package dravedor.erp.layers.sys.classes;

/** A layered class of the sys layer; the ent layer's BinaryProbe (src/test/solution/layer-ent) extends it (LayerManagerTest). */
public class LayerProbe {
}
