/*
 * Thin wrapper that appends text to a Writer and reports the fixed name "DocumentOut".
 */
package inform.agent.web.reports;

import java.io.IOException;
import java.io.Writer;

public class DocumentOut
{
  private final Writer out;
  
  public DocumentOut(Writer out)
  {
    this.out = out;
  }
  
  public void write(String text) throws IOException
  {
    out.append(text);
  }
  
  public String getClassName()
  {
    return "DocumentOut";
  } 
}
