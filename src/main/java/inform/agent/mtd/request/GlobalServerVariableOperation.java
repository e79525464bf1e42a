package inform.agent.mtd.request;

import inform.adt.DateTime;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;
import inform.agent.db.types.DataType;
import inform.agent.mtd.ServerVariableList;

import java.io.IOException;

/**
 * Работа с server variables через интерфейс чтения и записи значений.
 */
public class GlobalServerVariableOperation extends Request {

	public GlobalServerVariableOperation(RequestHeader rq) {
		super(rq, RequestDuration.SHORT);
	}

	@Override
	public void execute() throws Throwable {
		TaggedReader in = createRequestContentReader();
        // Подготовить ответ
        RequestResult result = new RequestResult(this);
        TaggedWriter out = result.getWriter();
        // Получить переданные параметры
        boolean changed = false;
        // Tags are handled in arrival order, so the operation tag must come before the value tag;
        // a value read while the mode is still GET is ignored.
        while (in.next()) {
        	switch (in.getCurrentTag()) {
        		case TAG_GSVAR_OPERATION: // Режим работы с переменной {0=GET, 1=SET, 2=SETMAX, 3=INC, 4=NEXT}
        			operation = in.getInt();
        			break;
        		case TAG_GSVAR_NAME: // Имя серверной переменной
                	// Each name tag replaces the variable and reloads it, so only the last name in
                	// the request is answered and saved.
                	var = new ServerVariableList.Variable(in.getString());
                	// A true return from get() marks the variable for saving even when no value
                	// tag follows.
                	if (ServerVariableList.get(var)) {
                		changed = true;
                	}
        			break;
                default:
                	// Any unrecognised tag is treated as a possible value; loadVariable returns
                	// false for non-value tags under GET or when no name has been seen yet.
                	if (loadVariable(in)) {
                		changed = true;
                	}
                	break;
        	}
        }
        // Ошибки
        if (var == null) {
        	sendError("Не задано имя сереверной переменной", null);
        	return;
        } else {
            switch (var.dataType) {
                case INTEGER:
                    // Integer variables keep their value in a double, so it is narrowed here;
                    // fractions from earlier FLOAT increments are truncated.
                    out.putInt32(TAG_GSVAR_INT_VALUE, (int) var.numberValue);
                    break;
                case FLOAT:
                    out.putDouble(TAG_GSVAR_DOUBLE_VALUE, var.numberValue);
                    break;
                case DATE_TIME:
                    // Date values are stored in server time and converted back to client time on
                    // output.
                    out.putDouble(TAG_GSVAR_DATE_VALUE, DateTime.fromServerTime(var.numberValue, this));
                    break;
                case STRING:
                    out.putString(TAG_GSVAR_STRING_VALUE, var.stringValue);
                    break;
                default:
                    out.putEmpty(TAG_GSVAR_UNDEF_VALUE);
                    break;
            }
        }
        // Сохранить изменённую переменную
        if (changed && var != null) ServerVariableList.put(var);
        // Отправить ответ
        result.sendResult();
	}
	
	// Чтение данных режимов SET, SET_MAX, INC, NEXT
	private boolean loadVariable(TaggedReader in) throws IOException, TaggedReaderException {
		// A value tag that arrives before the name tag is dropped, since there is no variable to
		// apply it to.
		if (var == null) return false;
		if (operation == GSVAR_OP_GET) return false;
		// Прочитать переданное значение
    	DataType dataType = DataType.NONE;
    	double numberValue = 0;
    	String stringValue = "";
    	// An unknown tag leaves the type NONE with 0 and "", which SET stores as an undefined
    	// value.
    	switch (in.getCurrentTag()) {
    		case TAG_GSVAR_NULL_VALUE:
    			break;
    		case TAG_GSVAR_INT_VALUE:
    			numberValue = in.getInt();
    			dataType = DataType.INTEGER;
    			break;
    		case TAG_GSVAR_DOUBLE_VALUE:
    			numberValue = in.getDouble();
    			dataType = DataType.FLOAT;
    			break;
    		case TAG_GSVAR_DATE_VALUE:
    			numberValue = DateTime.toServerTime(in.getDouble(), this);
    			dataType = DataType.DATE_TIME;
    			break;
    		case TAG_GSVAR_STRING_VALUE:
    			stringValue = in.getString();
    			dataType = DataType.STRING;
    			break;
    		default:
    			break;
    	}
    	// Применить операцию
    	switch (operation) {
    		// SET overwrites the type too, so a variable can change from number to string.
    		case GSVAR_OP_SET:
    			var.dataType = dataType;
    			var.numberValue = numberValue;
    			var.stringValue = stringValue;
    			break;
    		case GSVAR_OP_SET_MAX:
    			// Values are compared only when the types match; with a mismatch the stored value
    			// is kept unless it is still undefined.
    			if (dataType == var.dataType && dataType != DataType.NONE) {
    				if (dataType == DataType.STRING) {
    					if (var.stringValue.compareTo(stringValue) < 0) {
    						var.stringValue = stringValue;
    					} else {
    						return false;
    					}
    				} else {
    					if (var.numberValue < numberValue) {
    						var.numberValue = numberValue;
    					} else {
    						return false;
    					}
    				}
    			} else if (dataType != DataType.NONE && var.dataType == DataType.NONE) {
    				var.dataType = dataType;
	    			var.numberValue = numberValue;
	    			var.stringValue = stringValue;
    			} else {
    				return false;
    			}
    			break;
    		case GSVAR_OP_INC:
    			// INC has no effect on string or undefined variables.
    			switch (var.dataType) {
    				case STRING:
    				case NONE:
    					return false;
    			}
    			// A string or null operand increments by 1, for example 5 becomes 6; a numeric
    			// operand is added as given.
    			switch (dataType) {
					case STRING:
					case NONE:
						var.numberValue++;
						return true;
				}
    			var.numberValue += numberValue;
    			break;
    		case GSVAR_OP_NEXT:
    			// NEXT returns max(current + 1, operand) for numbers: with current 7, operand 3
    			// gives 8 and operand 10 gives 10.
    			if (dataType == var.dataType && dataType != DataType.NONE) {
    				if (dataType == DataType.STRING) {
    					// For strings NEXT acts like SET_MAX and never generates a next value.
    					if (var.stringValue.compareTo(stringValue) < 0) {
    						var.stringValue = stringValue;
    					} else {
    						return false;
                    	}
    				} else {
    					if (var.numberValue < numberValue) {
    						var.numberValue = numberValue;
    					} else {
    						var.numberValue++;
    					}
    				}
    			} else if (dataType != DataType.NONE && var.dataType == DataType.NONE) {
    				var.dataType = dataType;
	    			var.numberValue = numberValue;
	    			var.stringValue = stringValue;
    			}
    			break;
    	}
		// True is returned even when NEXT did nothing because the types did not match, so the
		// variable is still saved.
		return true;
	}

	// Поля
	
	/**
	 * Режим работы с переменной {0=GET, 1=SET, 2=SETMAX, 3=INC, 4=NEXT}.
	 */
	int operation = GSVAR_OP_GET;
	
	/**
	 * Серверная переменная, с которой идёт взаимодействие.
	 */
	private ServerVariableList.Variable var = null;
	
	// Константы

	private static final int GSVAR_OP_GET = 0; // Выборка значения серверной переменной, указанной в теге TAG_GSVAR_NAME
    private static final int GSVAR_OP_SET = 1; // Установка серверной переменной значения, переданного в теге TAG_GSVAR_xxx_VALUE
	private static final int GSVAR_OP_SET_MAX = 2; // Если переданное значение больше текущего значения переменной, присвоить переданное
	private static final int GSVAR_OP_INC = 3; // Увеличить на величину переданное значение
    private static final int GSVAR_OP_NEXT = 4; // Присвоить следующее значение (GenID)
	
    private static final int TAG_GSVAR_OPERATION    =  1; // DataType.INTEGER // Режим работы с переменной {0=GET, 1=SET, 2=SETMAX, 3=INC, 4=NEXT}
    private static final int TAG_GSVAR_NAME         =  2; // DataType.STRING // Имя серверной переменной.
    private static final int TAG_GSVAR_NULL_VALUE   =  3; // DataType.NONE // NULL вернуть в переменной
    private static final int TAG_GSVAR_INT_VALUE    =  4; // DataType.INTEGER // Значение целое для SET, SETMAX, INC
    private static final int TAG_GSVAR_DOUBLE_VALUE =  5; // DataType.FLOAT // Значение вещественное для SET, SETMAX, INC
    private static final int TAG_GSVAR_DATE_VALUE   =  6; // DataType.DATE_TIME // Значение дата/время для SET, SETMAX, INC
    private static final int TAG_GSVAR_STRING_VALUE =  7; // DataType.STRING // Значение строковое для SET, SETMAX
    private static final int TAG_GSVAR_UNDEF_VALUE  =  8; // DataType.NONE // Возвращаемое значение не определенно

}
