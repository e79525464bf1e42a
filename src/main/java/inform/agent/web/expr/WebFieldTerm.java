package inform.agent.web.expr;

import inform.adt.InformException;
import inform.agent.expr.Expression;
import inform.agent.expr.FieldTerm;
import inform.agent.expr.Term;
import inform.agent.scripts.Dataset;
import inform.agent.scripts.DatasetField;
import inform.agent.scripts.Task;
import inform.agent.web.data.Datamodel;

import java.util.Arrays;

/**
 * Терм, представляющий колонку базы данных.
 */
public class WebFieldTerm extends FieldTerm {
	/**
	 * Column term resolved against the datasets of the given task.
	 */
	public WebFieldTerm(Task task, Expression expr) {
		super(expr);
		this.task = task;
	}

	public Term createClone(Expression ex) {
		WebExpression e = (WebExpression) ex;
		WebFieldTerm o = new WebFieldTerm(e.getTask(), e);
		o.datasourceId = datasourceId;
		o.fieldIdPath = fieldIdPath;
		o.datasource = datasource;
		o.field = field;
		return o;
	}

	/**
	 * Resolves ids read at load time; an unknown dataset leaves the field null, and the evaluator
	 * then returns null. A path that the dataset does not have is refused.
	 */
	public void afterLoad() {
		if (datasourceId != 0 && fieldIdPath != null) {
			datasource = task.getComponents().findDataset(datasourceId);
			if (datasource != null) {
				field = datasource.findFieldPath(fieldIdPath);
				if (field == null) {
					throw new InformException("Поле " + Arrays.toString(fieldIdPath) + " источника " + datasource + " не найдено");
				}
			}
		}
	}

	/**
	 * Установить поле.
	 * @param dataset новый источник данных
	 * @param field новое поле
	 */
	public void setField(Dataset dataset, DatasetField field) {
		datasource = dataset;
		this.field = field;
	}

	public void setupDatamodel(Datamodel datamodel) {
		if (datasource != null) {
			datamodel.add(datasource);
		}
	}

	/**
	 * Opens the dataset once and moves to the first row only when no current row exists; false
	 * means no row to read.
	 */
	public boolean select() throws Exception {
		if (datasource == null)
			return false;
		if (!datasource.isSelected())
			datasource.executeSelect();
		if (datasource.isCurrentRowAvailable() || datasource.next()) {
			return true;
		} else {
			return false;
		}
	}

	public DatasetField getField() {
		return field;
	}

	private final Task task;
	private Dataset datasource = null;
	private DatasetField field = null;
}
