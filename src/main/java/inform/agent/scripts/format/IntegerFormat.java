/*
 * Formats values as integers: `format` casts any input with `ValueCaster.toInt` and prints it with
 * `ValueCaster.toString`, reporting `INTEGER` and right alignment.
 */
package inform.agent.scripts.format;

import inform.adt.InformException;
import inform.agent.db.types.DataType;
import inform.agent.db.types.ValueCaster;

public class IntegerFormat extends Format  {
   protected IntegerFormat (int id) { super (id); }

   /**
    * Null is not checked here; it is passed to `ValueCaster.toInt` as is.
    */
   @Override
   public final String format (Object value) throws InformException {
      return formatValue (ValueCaster.toInt (value));
   }

   /**
    * A subclass can override this to change the printed form of the cast int.
    */
   protected String formatValue (int value) throws InformException {
      return ValueCaster.toString (value);
   }

   @Override
   public DataType getDataType () {
      return DataType.INTEGER;
   }

   @Override
   public FormatAligment getAlignment () {
      return FormatAligment.RIGHT;
   }
}
