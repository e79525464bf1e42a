/*
 * Exposes an OutputStreamWriter to scripts as a TextFileWriter. write emits fixed-width text.
 * writeLine joins its arguments with the delimiter and ends them with the line separator. Both
 * separators are script-settable properties. Output goes through the writer until flush or close.
 */
package inform.agent.scripts;

import inform.adt.InformException;
import inform.common.SmartScriptableObject;

import java.io.IOException;
import java.io.OutputStreamWriter;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

public class ScriptableTextFileWriter extends SmartScriptableObject
{
private final OutputStreamWriter _writer;
private final String _pathname;
//Разделитель аргументов для writeLine по умолчанию
private String _delimiter = " ";
//Разделитель строк для writeLine по умолчанию
private String _lineSeparator = "\n";

ScriptableTextFileWriter(Scriptable scope, OutputStreamWriter writer, String pathname)
	{
	setParentScope(scope);
	_writer = writer;
	_pathname = pathname;
	}
	
@Override
public String getClassName()
	{
	return "TextFileWriter";
	}

@SmartScriptableObject.PropertyTag
public String getfileName()
	{
	return _pathname;
	}
	
/**
 * For example, the encoding name UTF8 or UTF-8 yields utf8, and Cp1251 yields cp1251.
 */
@SmartScriptableObject.PropertyTag
public String getCodepage()
	{
	//Вернем кодировку в привычном формате: без дефисов, в нижнем регистре, UnicodeLittleUnmarked как utf16
	return _writer.getEncoding().replace("-", "").toLowerCase().replace("unicodelittleunmarked", "utf16");
	}
	
@SmartScriptableObject.PropertyTag
public String getdelimiter()
	{
	return _delimiter;
	}
	
/**
 * The new value applies to each later writeLine call.
 */
public void setdelimiter(String delimiter)
	{
	_delimiter = delimiter;
	}
	
@SmartScriptableObject.PropertyTag
public String getlineSeparator()
	{
	return _lineSeparator;
	}
	
public void setlineSeparator(String lineSeparator)
	{
	_lineSeparator = lineSeparator;
	}

/**
 * A positive size pads or truncates to exactly that width: "abc" with 5 gives "abc  ", and with 2
 * gives "ab". A size of zero or less writes str unchanged.
 */
private void _write(String str, int size) throws IOException, InformException, Exception
	{
	StringBuilder builder = new StringBuilder();
	builder.append(str);
	if (size > 0)
		{
		// Lengthening fills with NUL chars, which the loop below replaces with spaces.
		builder.setLength(size);
		//Дополним строку пробелами до заданного размера
		if (size > str.length())
			for (int i = str.length(); i < size; i++)
				builder.setCharAt(i, ' ');
		}
	_writer.write(builder.toString());
	}
	
@SmartScriptableObject.FunctionTag 	
public static Object write(Context cx, Scriptable thisObj, Object[] args,
                           Function funObj) throws IOException, InformException, Exception
	{
	ScriptableTextFileWriter textFileWriter = (ScriptableTextFileWriter) thisObj;
	
	// args[0] is the text and args[1] the width; any further arguments are ignored.
	if (args.length < 2)
		{
		throw new InformException("Недостаточное количество аргументов!");
		}

	// Only a whole number is accepted as the size; a script number may arrive as Integer or as
	// an integral Double.
	if (!(args[1] instanceof Number)
			|| ((Number)args[1]).doubleValue() != Math.rint(((Number)args[1]).doubleValue()))
		{
		throw new InformException("Размер строки не является целым числом!");
		}
		
	// An integral Double such as 10.0 becomes the width 10.
	textFileWriter._write(args[0].toString(), ((Number)args[1]).intValue());

	return Undefined.instance;
	}

private void _writeLine(Object[] args) throws IOException, InformException, Exception
	{
	boolean writeDelimiter = false;
	
	for(Object arg: args)
		{
		// The delimiter goes before every argument but the first: ("a", 1, "b") with defaults
		// writes "a 1 b\n".
		if (writeDelimiter)
			_writer.write(_delimiter);

		_writer.write(arg.toString());
		writeDelimiter = true;
		}
		
	_writer.write(_lineSeparator);
	}

@SmartScriptableObject.FunctionTag 
public static Object writeLine(Context cx, Scriptable thisObj, Object[] args,
                               Function funObj) throws IOException, InformException, Exception
	{
	ScriptableTextFileWriter textFileWriter = (ScriptableTextFileWriter) thisObj;
	
	// With no arguments this throws, so an empty line needs writeLine("").
	if (args.length == 0)
		{
		throw new InformException("Недостаточное количество аргументов!");
		}
		
	textFileWriter._writeLine(args);

	return Undefined.instance;
	}
	
@SmartScriptableObject.FunctionTag
public void flush() throws IOException
	{
	_writer.flush();
	}

@SmartScriptableObject.FunctionTag
public void close() throws IOException
	{
	_writer.close();
	}
}
