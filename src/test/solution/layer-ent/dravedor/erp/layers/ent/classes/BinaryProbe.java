package dravedor.erp.layers.ent.classes;

/** A layered class that stands only in the ent layer's binary/classes of the test container (LayerManagerTest). */
public class BinaryProbe extends dravedor.erp.layers.sys.classes.LayerProbe {
}
