/*
 * Exposes a reference field of a rowset to JavaScript: its stored value is a numeric key in the
 * current row, read and written as a number or read as text, while date, boolean and string
 * assignment throw. The Directory over the referenced table is built lazily by loadDirectory on
 * first need. Property lookups fall through from this field's own members to the Directory's, so
 * scripts can reach fields of the referenced record directly. When a parent context exists,
 * ssContext carries the reference id as node and table id, and loadDirectory also fills its id and
 * script path.
 */
package inform.agent.scripts;

import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.adt.ObjectSizer;
import inform.agent.Core;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.Row;
import inform.agent.db.RowsetAccessor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.types.ValueCaster;

import org.mozilla.javascript.Scriptable;

public class DirectoryField extends DatasourceField {
	
    /** 
	 * Name of available methods from JavaScript 
	 */
	private static final String[] availableJSMethods = {
		"fieldByName", 
    };	

    // Схема данных-справочник:
	private @ObjectSizer.HintShared Task task;
	/**
	 * Filled only by loadDirectory, together with referenceField and dir; being transient, it is
	 * skipped by Java serialization.
	 */
	private transient TableDescriptor referenceTable; // вычисляется из свойств descr при первой необходимости
	private FieldDescriptor referenceField; // вычисляется из свойств descr при первой необходимости
	/**
	 * Null until first needed; every accessor checks it and calls loadDirectory, so it is built
	 * once per instance unless loading throws.
	 */
	private Directory dir;
    
    public final transient SSContext.Component ssContext;

    DirectoryField(SSContext parentContext, FieldDescriptor fieldDesc, Task task, RowsetAccessor ra) throws InformException {
    	super(fieldDesc, ra);

		defineFunctionProperties(availableJSMethods, DirectoryField.class, 0);        
        
        // Without a parent context ssContext stays null, and both the id assignments below and the
        // path setup in loadDirectory are skipped.
        ssContext = parentContext == null ? null : new SSContext.Component(parentContext, 8);
    	this.task = task;
        if(ssContext != null) {
            ssContext.nodeId = this.getDescriptor().getReferenceId(); // логический идентификатор справочника
            ssContext.tableId = ssContext.nodeId;
        }
    }

    @Override
	public Scriptable getAsDate() throws InformException {
		throw new UnsupportedOperationException("Получение значения типа Дата/Время для поля типа Справочник не поддерживается.");
	}

	@Override
	public void setAsDate(Scriptable value) throws InformException {
		throw new UnsupportedOperationException("Присвоение значения типа Дата/Время для поля типа Справочник не поддерживается.");
	}

	@Override
	public double getAsDateValue() throws InformException {
		throw new UnsupportedOperationException("Получение значения типа Дата/Время в виде числа для поля типа Справочник не поддерживается.");
	}

	@Override
	public void setAsDateValue(double value) throws InformException {
		throw new UnsupportedOperationException("Присвоение значения типа Дата/Время в виде числа для поля типа Справочник не поддерживается.");
	}

	@Override
	public String getAsString() throws InformException {
		if (!ra.isCurrentRowAvailable()) {
			return "";
		}
		Row row = ra.getCurrentRow();
		if(row == null) {
			return "";
		}
		int index = this.getDescriptor().getIndex();
		// A set null flag yields an empty string instead of formatted text, so a missing reference
		// and a missing row read the same.
		return row.getNullFlag(index) ?	"" : NumberConverter.doubleToString(row.getNumeric(index));
	}

	@Override
	public void setAsString(String value) throws InformException {
		throw new UnsupportedOperationException("Присвоение значения типа Строка для поля типа Справочник не поддерживается.");
	}

	@Override
	public double getAsNumber() throws InformException {
		if (!ra.isCurrentRowAvailable()) {
			return 0;
		}
		return ra.getCurrentRow().getNumeric(this.getDescriptor().getIndex());
	}

    @Override
	public void setAsNumber(Double value) throws Exception {
	    Row r = ra.getCurrentRow();
	    // notifyModified runs only when setNumeric returns true.
	    if (r.setNumeric(this.getDescriptor().getIndex(), value)) {
		    notifyModified();
	    }
	}

	
	// JavaScript
	@Override
	public Object get(String name, Scriptable start) {
		try {
			// Checked before the base lookup so no other property named "directory" can hide the
			// Directory object.
			if(name.equals("directory")) {
				if (dir == null) {
					this.loadDirectory();
				}
				return dir;
			}
			Object result = NOT_FOUND;
			result = super.get(name, start);
			// Names found on the field itself win; a lookup of "Function" is never forwarded, so
			// it neither loads the directory nor reaches its properties.
			if(result == NOT_FOUND && !name.equals("Function")) {
				if (dir == null) {
					this.loadDirectory();
				}
				result = dir.get(name, start);
				if(result == NOT_FOUND) {
					if(name.equals("_name")) {
						// если встретили ссылку на имя элемента через обратную ссылку, то применяем обычное поле name
						result = dir.get("name", start);
					}
				}
			}
			return result;
		} catch (InformException ex) {
			//  обрабатывает без исключения
			Core.logger.error(null,ex);
			// Errors while loading are logged and reported to the script as NOT_FOUND, so a failed
			// load looks like a missing property.
			return NOT_FOUND;
		}
	}

	public DatasourceField getDirectoryField(int fieldId) throws InformException {
		if (dir == null) {
			this.loadDirectory();
		}
		return dir.getFieldById(fieldId);
	}

	private void loadDirectory() throws InformException {
		// Only a Component parent supplies the id and path; the path is the parent's script plus
		// this field's ident, e.g. "doc" and "client" give "doc.client".
		if(ssContext != null && ssContext.parent != null && ssContext.parent instanceof SSContext.Component) {
			SSContext.Component parentContext = (SSContext.Component) ssContext.parent;
			ssContext.id = parentContext.id;
			ssContext.script = parentContext.script + "." + desc.getIdent();
		}
		// The reference id selects the table and the ref field id selects its field; the assert
		// only runs when assertions are enabled.
		referenceTable = TableDescriptor.get(this.getDescriptor().getReferenceId());
		referenceField = referenceTable.getFieldDescriptor(this.getDescriptor().getRefFieldId());
		assert referenceField != null;
		dir = new Directory(ssContext, this, task, ra, this.getDescriptor(), referenceTable);  
	}

	@Override
	public boolean getAsBoolean() throws InformException {
		throw new UnsupportedOperationException("Получение значения логического типа для поля типа Справочник не поддерживается.");
	}

	@Override
	public void setAsBoolean(boolean value) throws InformException {
		throw new UnsupportedOperationException("Присвоение значения логического типа для поля типа Справочник не поддерживается.");
	}

	@Override
	protected void assignNotNullValue(Object value) {
		// Any value is converted through ValueCaster and checked by checkNumberValue before it is
		// written to the current row.
		double val = ValueCaster.toNumber(value).doubleValue();
		checkNumberValue(val);
		if (ra.getCurrentRow().setNumeric(this.getDescriptor().getIndex(), val)) {
			notifyModified();
		}
	}

	@Override
	public boolean isCompatibleValue(Object value) {
		// Only Number instances count as compatible, so a numeric string is rejected here.
		return (value instanceof Number);
	}

	/**
	 * Отсоединяет загруженный справочник от набора строк.
	 */
	public void detachDirectoryRowset() {
		// Without a loaded directory there is nothing to detach, and none is loaded just for this.
		if (dir != null) {
			dir.detach();
		}
	}
	
	public Object fieldByName(String name) throws InformException {
		if (dir == null) {
			this.loadDirectory();
		}
		DatasourceField field = dir.getFieldByName(name);
		// Throws naming both the requested field and this field's ident instead of returning null
		// to the script.
		if(field == null) {
			throw new InformException("Поле " + name + " в справочном поле " + desc.getIdent() + " не найдено");
		}
		return field;
	}    
    
}
