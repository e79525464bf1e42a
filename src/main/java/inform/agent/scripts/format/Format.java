/*
 * Base script-visible formatter carrying a fixed numeric id. By default it prints any value with
 * `ValueCaster.toString`, aligns left and reports `STRING`; subclasses override these. It also
 * provides a thousands-grouping helper.
 */
package inform.agent.scripts.format;

import inform.adt.InformException;
import inform.agent.db.types.DataType;
import inform.agent.db.types.ValueCaster;
import inform.common.SmartScriptableObject;

public class Format extends SmartScriptableObject {
   public final int id;
   protected Format (int id) { this.id = id; }

   /**
    * Expects an optional "-" followed by digits. For "-1234567", `sign` = 1 and `head` = 1, so the
    * first chunk is "-1", giving "-1 234 567". For "-123456", the first chunk is "-123". For
    * "123456", the head is empty, so the result starts with a separator, which the final trim
    * removes when the separator is a space.
    */
   protected final String setThousandSeparators (String value, String separator) {
      if (value.length () <= 3) return value.trim ();
      StringBuilder result = new StringBuilder ();
      int sign = value.startsWith ("-") ? 1 : 0;
      int head = (value.length () - sign) % 3;
      result.append (value.substring (0, sign + (head == 0 && sign == 1 ? 3 : head)));
      for (int i = result.length (), l = value.length (); i < l; i += 3) {
         result.append (separator);
         result.append (value.substring (i, i + 3));
      }
      return result.toString ().trim ();
   }

   public FormatAligment getAlignment () {
      return FormatAligment.LEFT;
   }
   @FunctionTag
   public String format (Object value)  throws InformException  {
      return ValueCaster.toString (value);
   }

   public  DataType getDataType () {
      return DataType.STRING;
   }

   public int getId() {
      return id;
   }

   @Override
   public String getClassName () { return "Format"; }
}
