package dravedor.erp.gotmodel.gotnode;

/**
 * <pre>
 * FormItem类型（FormItem节点type属性值）
 * </pre>
 *
 */
public enum FormItemType {
	StringEditor, LongEditor, DecimalEditor, DateEditor, TimeEditor, DateTimeEditor, BooleanEditor, EnumEditor,
	Text, FieldGroup, Button, MenuItemButton, SubFormButton, ButtonGroup, ButtonMenu, DataGrid, Group, DividedBox,
	Tab, TabPage, Table, TableRow, TableCell, Image, Plugin
}
