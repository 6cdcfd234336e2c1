package demo.layers.app.tables;

import dravedor.erp.gotmodel.table.DravedorRecord;

/** A table whose RecordCM asks for the Created/Modified fields that its XML does not list. */
public class NoteTable extends DravedorRecord {

	private static final long serialVersionUID = 1L;

	private String Note;

	public String getNote() {
		return Note;
	}

	public void setNote(String note) {
		// Set through doFormat_String with its field name, as the other tables do.
		this.Note = doFormat_String("Note", note);
	}
}
