/*
 * Runs a table's script handlers when a row is appended, changed or deleted. While loading,
 * loadTag records the table descriptor and the three handler names, and the constructor then
 * builds a TableRecord that scripts see as the "table" property. Each apply call decodes the
 * tagged field buffers into the record's current and original value lists, enters a Rhino context,
 * builds the top-level scope and runs the script on first use, and then calls the named handler. A
 * missing handler is silently skipped on an operable table and raises an exception otherwise.
 */
package inform.agent.scripts;

import inform.adt.InformException;
import inform.adt.Strings;
import inform.adt.TimeZoneHost;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.Core;
import inform.agent.ServerSideHost;
import inform.agent.db.AbstractConnectionManager;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.ParmetersRow;
import inform.agent.db.RowsetAccessor;
import inform.agent.db.TableDescriptor;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.scripts.format.FormatManager;
import inform.common.SmartScriptableObject;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class ServerSideTableStorer extends ServerSideExecutable {
	private final BasicNode node;	
	private final TableRecord record;
	/**
	 * Created on the first event and reused, so the script body executes once per storer.
	 */
	private Scriptable topLevelScope;
	/**
	 * These three hold names of script functions. A void name means no handler for that event.
	 */
	private String onAppend;
	private String onChange;
	private String onDelete;
	private TableDescriptor tableDescriptor;	
	private boolean virtualTable;	
	
	private static class TableRecord extends SmartScriptableObject {		
		/**
		 * Reflective handle used to give every script field an "oldvalue" getter that reads the
		 * original list.
		 */
		static final Method GET_OLDVALUE;
		static {
			try {
				GET_OLDVALUE = TableRecord.class.getDeclaredMethod("getOldValue", Scriptable.class);
			} catch (NoSuchMethodException e) {
				throw InformException.wrap(e);
			}
		}
		
		/**
		 * A one-row accessor over the current value list: it is always its own available current
		 * row, and the remaining accessor members return null, 0, false or do nothing.
		 */
		static class Row extends ParmetersRow implements RowsetAccessor {
			final Task task;

			Row(ParametersList plist, Task task) {
				super(plist);
				this.task = task;
			}

			/**
			 * The id is reassigned on each event because one row object serves all events.
			 */
			void setId(double rid) {
				id = rid;
			}

			@Override public Row getCurrentRow() {
				return this;
			}
			
			@Override public boolean isCurrentRowAvailable() {
				return true;
			}
			
			@Override public AbstractConnectionManager getDBManager() {
				return task.getDBManager();
			}
			
			@Override public ServerSideHost getHost() {
				return task.getHost();
			}

			@Override public boolean internStrings() {
				return false;
			}

			@Override public ActualPoint getPeriodicBind() {
				return null;
			}
			
			@Override public void notifySortingFieldModified(Object field) { }
			@Override public TableDescriptor getTableDescriptor() { return null; }
			@Override public int getNullSortKind() { return 0; }
			@Override public DatasourceField findfieldById(int fieldId) { return null; }
			@Override public void enableFieldValueGenerator(int fieldIndex, boolean value) {}
		}
		
		final TableDescriptor table;
		final TimeZoneHost timeZoneHost;
		/**
		 * Holds the values the handler sees and may change, which are the original values overlaid
		 * with the modified ones.
		 */
		final ParametersList curr;
		/**
		 * Holds the values from before the change, exposed through each field's oldvalue.
		 */
		final ParametersList orig;
		final Row crow;
		
		TableRecord(SSContext ssContext, TableDescriptor table, Task task) {
			this.table = table;
			timeZoneHost = task.getHost();
			curr = new ParametersList();
			orig = new ParametersList();
			crow = new Row(curr, task);	
			// With no table, the record has only the recordID property.
			if (table != null) {
				for (FieldDescriptor fd : table.getFields()) {
					orig.createParameterByField(fd);
					curr.createParameterByField(fd);
					// Fields with a void ident still get parameters so decoding can fill them, but
					// they are not visible to scripts.
					if (!Strings.isVoid(fd.getIdent())) {
						DatasourceField field = DatasourceField.createInstance(ssContext, this, fd, task, crow);
						putConstProperty(this, fd.getIdent(), field);
						// Attribute 5 is Rhino's READONLY plus PERMANENT.
						field.defineProperty("oldvalue", this, GET_OLDVALUE, null, 5);									
					}
				}
			}
			defineProperty("recordID", getClass(), 5);																
		}

		/**
		 * Returns null when the field id has no parameter in the original list.
		 */
		Object getOldValue(Scriptable obj) {
			DatasourceField f = (DatasourceField) obj;
			Parameter p = orig.get(f.desc.getId());
			return p == null ? null : p.getValue();
		}
		
		/**
		 * Both lists are cleared, then filled from the original buffer, and the current list is
		 * then overlaid with the modified buffer. Clearing the modified flags between these two
		 * passes keeps the original values from counting as changes. On append the original buffer
		 * is null, so the original list stays all null. On delete the modified buffer is null, so
		 * current equals original.
		 */
		void reloadFields(double rid, byte[] modified, byte[] original) throws IOException {
			crow.setId(rid);
			for (Parameter p : orig.values()) {
				p.setRawValue(null);
			}
			reloadFields(orig, original);			
			for (Parameter p : curr.values()) {
				p.setRawValue(null);
			}			
			reloadFields(curr, original);						
			for (Parameter p : curr.values()) {
				p.clearModified();
			}						
			reloadFields(curr, modified);						
		}
		
		/**
		 * A null buffer leaves the list as it is. Tag 4 selects a parameter by field id, and the
		 * value tags after it apply to that parameter. A field id with no parameter makes later
		 * value tags throw. Unrecognised tags are ignored.
		 */
		void reloadFields(ParametersList plist, byte[] fvalues) throws IOException {
			if (fvalues == null) return;
			Parameter p = null;
			TaggedReader reader = new TaggedReader(fvalues);
			while (reader.next()) {
				switch (reader.getCurrentTag()) {
					case 4: {
						int fid = reader.getInt();
						p = plist.get(fid);
						break;
					}						
					case 10: {
						checkNull(p, "p is null");
						p.setRawValue(null);
						break;
					}
					case 11: {
						checkNull(p, "p is null");
						p.setAsNumber((double) reader.getInt());
						break;
					}					
					case 12: {
						checkNull(p, "p is null");
						p.setAsNumber(reader.getDouble());
						break;
					}					
					case 13: {
						checkNull(p, "p is null");
						p.setAsString(reader.getString());
						break;
					}
					case 14: {
						checkNull(p, "p is null");
						// Dates are converted to server time using the field's format and the
						// host's time zone.
						p.setAsDateValue(FormatManager.toServerTime(reader.getDouble(), p.getFormatId(), timeZoneHost));
						break;
					}
					case 24: {
						checkNull(p, "p is null");
						p.setAsString(reader.getUnicode());
						break;
					}
					case 34: {
						byte b = reader.getByte();
						checkNull(p, "p is null");
						p.setAsBoolean(b != 0);
						break;
					}										
				}
			}
		}		

		public double getRecordID() {
			return crow.getId();
		}		
	}
	
	public ServerSideTableStorer(SSContext parentConext, BasicNode node, ServerSideHost ssHost, AbstractConnectionManager dbManager) throws IOException, TaggedReaderException, InformException {
		// load() must run before the record is built, because the record is built from the table
		// descriptor that load() fills in.
		super(parentConext, 7, node.getId(), ssHost, dbManager, null);
		if (ssContext != null) {
			ssContext.nodeId = nodeID;
			ssContext.script = "table";
		}
		this.node = node;
		load();
		record = new TableRecord(ssContext, tableDescriptor, this);
		putConstProperty(this, "table", record);
	}
	
	public TableDescriptor tableDescriptor() {
		return tableDescriptor;
	}
	
	public boolean virtualTable() {
		return virtualTable;
	}
	
	public void applyAppend(double rid, byte[] modifiedFields) throws IOException, IllegalAccessException, InvocationTargetException, InstantiationException {
		callInContext(onAppend, "onAppend", rid, modifiedFields, null);
	}

	public void applyChange(double rid, byte[] modifiedFields, byte[] originalFields) throws IOException, IllegalAccessException, InvocationTargetException, InstantiationException {
		callInContext(onChange, "onChange", rid, modifiedFields, originalFields);
	}
	
	public void applyDelete(double rid, byte[] originalFields) throws IOException, IllegalAccessException, InvocationTargetException, InstantiationException {
		callInContext(onDelete, "onDelete", rid, null, originalFields);
	}

	/**
	 * The record is reloaded before the context is entered, so field values are in place when the
	 * handler runs.
	 */
	private void callInContext(String on, String eventName, double rid, byte[] modifiedFields, byte[] originalFields) throws IOException, IllegalAccessException, InstantiationException, InvocationTargetException {
		if (Strings.isVoid(on)) {
			if (!tableDescriptor.isOperableTable()) {
				throw new InformException("Не реализовано действие " + eventName);
			} else {
				return;
			}
		}
		record.reloadFields(rid, modifiedFields, originalFields);
		Context cx = Core.asmoJsContextFactory.enterContext();
		// The value 200 is Rhino's ES6 language level.
		cx.setLanguageVersion(200);
		try {
			// The first call creates the scope, makes it this object's parent and executes the
			// script, so the handler functions exist. Later calls reuse that scope.
			if (topLevelScope == null) {
				topLevelScope = ScriptableRequest.createTopLevelScope(cx, this, getHost(), getDBManager());
				setParentScope(topLevelScope);
				executeScript(cx);
			}
			// The handler is called with no arguments and reads values through the "table"
			// property.
			ScriptableObject.callMethod(cx, this, on, new Object[0]);
		} finally {
			// Exiting in finally balances enterContext even when the handler throws.
			Context.exit();
		}
	}

	public String getClassName() {
		return "ServerSideTable";
	}

	@Override protected void loadTag(int tag, TaggedReader reader) throws IOException, InformException {
		switch (tag) {
			case 6: {
				// One value is skipped before the table id, which is read under tag 151.
				reader.skip();
				double tableId = reader.getDouble(151);
				tableDescriptor = TableDescriptor.get(tableId);
				virtualTable = tableDescriptor.getKind() == TableDescriptor.Kind.VIRTUAL;
				break;
			}
			case 9: {
				onAppend = reader.getAnsi();
				break;
			}
			case 10: {
				onChange = reader.getAnsi();
				break;
			}
			case 11: {
				onDelete = reader.getAnsi();
				break;
			}						
		}		
	}
	
	/**
	 * Throws with the given message so a value tag with no selected field fails with a named
	 * cause.
	 */
	private static void checkNull(Object obj, String message) {
		if (obj == null) throw new NullPointerException(message);
	}
}
