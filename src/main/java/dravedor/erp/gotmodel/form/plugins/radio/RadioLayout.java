package dravedor.erp.gotmodel.form.plugins.radio;

/**
 * Radio插件的排列方式
 */
public enum RadioLayout {
    horizontal, vertical
}
