/*
 * Wraps a Reader in a LineNumberReader and exposes it to scripts as a TextFileReader with an eof
 * property and readLine, readToEnd and close; read serves the Java TextReader side over the same
 * reader. eof changes only in readLine and readToEnd.
 */
package inform.agent.scripts;

import inform.common.SmartScriptableObject;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;

import org.mozilla.javascript.Scriptable;

/*
Объект для чтения из текстовых файлов.
Поддерживает свойство eof.
Поддерживает три метода - readToEnd(), readLine() и close().
*/
public class ScriptableTextFileReader extends SmartScriptableObject implements FileSystemLibrary.TextReader
{
protected LineNumberReader reader;
protected boolean eof = false;

public ScriptableTextFileReader (Scriptable scope, Reader reader)
	{
	setParentScope(scope);
	this.reader = new LineNumberReader(reader);
	}

@Override
public String getClassName()
	{
	return "TextFileReader";
	}
	
@SmartScriptableObject.PropertyTag
public boolean getEof() 
	{
	return eof;
	}

@SmartScriptableObject.FunctionTag 
public Object readLine() throws IOException
	{
	String result = reader.readLine();
	// eof turns true only once readLine returns null, so a script still sees false right after
	// reading the last line and must call once more.
	eof = (result == null);
	return result;
	}

@SmartScriptableObject.FunctionTag 	
public Object readToEnd() throws IOException
	{
	StringBuilder result = new StringBuilder();
	char buffer[] = new char[1024];
	int cnt;

	// A read into the 1024-char buffer gives at least one char or -1, so the loop ends only at end
	// of stream.
	while ((cnt = reader.read(buffer, 0, buffer.length)) > 0)
		result.append(buffer, 0, cnt);

	// The loop has drained the stream, so eof is set whatever was read, even for an empty file.
	eof = true;

	return result.toString();
	}
	
@SmartScriptableObject.FunctionTag 		
public void close() throws IOException
	{
	reader.close();
	}

@Override
public int read(char[] buffer, int offset, int length) throws IOException
	{
	// This raw read leaves eof untouched.
	return reader.read(buffer, offset, length);
	}
}
