/*
 * Formats a number as text, with options for a rounding scale, trimming of trailing zeros,
 * thousands separators, and showing only the integer or only the fractional part. Options arrive
 * as a tagged byte stream decoded in the constructor, where each recognised tag sets one field;
 * the same fields can be changed later through the `@PropertyTag` accessors. `format` maps null to
 * "" and casts anything else to double. `formatValue` then builds the integer and fraction strings
 * separately and joins them with a point.
 */
package inform.agent.scripts.format;

import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.db.types.DataType;
import inform.agent.db.types.ValueCaster;

import java.io.IOException;

public class FloatFormat extends Format {
   /**
    * When decoded, the presence of `SHOW_INTGS` sets `hideInts` and `SHOW_CENTS` sets `hideFrcs`.
    * `SCALE` and `SCALE_CONST_ID` carry an int payload, and the other two tags are flags.
    */
   public static final int TAG_DF_SHOW_INTGS = 53;
   public static final int TAG_DF_SHOW_CENTS = 50;
   public static final int TAG_DF_SCALE_CONST_ID = 95;
   public static final int TAG_DF_SCALE = 100;
   public static final int TAG_DF_KEEP_TAIL_ZERO = 97;
   public static final int TAG_DF_WITH_SEPARATOR = 96;

   protected FloatFormat (int id) { super (id); }
   /**
    * Null options leave every field at its default: no hiding, no separators, trailing zeros
    * trimmed, and scale -1.
    */
   protected FloatFormat (int id, byte[] options) throws IOException, TaggedReaderException {
      this (id);
      if (options != null)
         decodeOptions (new TaggedReader (options));
   }

   protected boolean hideInts = false;
   protected boolean hideFrcs = false;
   protected boolean keep_tail_zero = false;
   protected boolean with_separator = false;
   /**
    * A scale of -1 means no fixed scale: up to 18 fraction digits are printed and no rounding call
    * is made.
    */
   protected int scale = -1;
   protected int scaleConstant = 0;

   @PropertyTag
   public boolean getHideInts () { return hideInts; }
   public void setHideInts (boolean value) { hideInts = value; }
   @PropertyTag
   public boolean getHideFrcs () { return hideFrcs; }
   public void setHideFrcs (boolean value) { hideFrcs = value; }
   @PropertyTag
   public boolean getKeepTailZero () { return keep_tail_zero; }
   public void setKeepTailZero (boolean value) { keep_tail_zero = value; }
   @PropertyTag
   public boolean getWithSeparator () { return with_separator; }
   public void setWithSeparator (boolean value) { with_separator = value; }
   @PropertyTag
   public int getScale () { return scale; }
   public void setScale (int value) { scale = value;}
   @PropertyTag
   public int getScaleConstant () { return scaleConstant; }
   public void setScaleConstant (int value) { scaleConstant = value; }

   protected void decodeOptions (TaggedReader reader) throws IOException, TaggedReaderException {
      // Tags are read until tag 0 is returned; tags not listed in the switch change no field.
      while (0 != reader.getNextTag ()) {
         switch (reader.getCurrentTag ()) {
            case TAG_DF_SHOW_INTGS: hideInts = true; break;
            case TAG_DF_SHOW_CENTS: hideFrcs = true; break;
            case TAG_DF_SCALE: scale = reader.getInt (TAG_DF_SCALE); break;
            case TAG_DF_WITH_SEPARATOR: with_separator = true; break;
            case TAG_DF_KEEP_TAIL_ZERO: keep_tail_zero = true; break;
            case TAG_DF_SCALE_CONST_ID: scaleConstant = reader.getInt (TAG_DF_SCALE_CONST_ID); break;
         }
      }
      if (0 != scaleConstant) {

      }
   }

   @Override
   public final String format (Object value) throws InformException {
      if (null == value)
         return "";
      return formatValue (ValueCaster.toDouble (value));
   }


   protected String formatValue (double value) throws InformException {
      // `i` truncates toward zero. With scale 0, a fraction of at least 0.5 rounds away from zero:
      // 2.5 becomes 3 and -2.5 becomes -3. Scales 1..15 round through
      // `NumberConverter.simpleRoundTo`, while scale -1 (`fl` 18) skips rounding.
      long i = (long)value;
      int fl = (0 > scale) ? 18 : scale;
      if ((0.5 <= Math.abs (value - i))&&(scale == 0)) value = (i += (value < 0) ? -1 : 1);
      else if ((0 < fl)&&(fl < 16)) i = (long)(value = NumberConverter.simpleRoundTo (value, -fl));
      String is = Long.toString (i);
      // When the integer part is 0 but the sign bit is set, as in -0.25, `Long.toString` prints
      // "0" without a minus. `il` therefore counts the extra "-" that `String.format` prints, and
      // a minus is prepended by hand.
      boolean negZero = (i == 0)&&(Double.doubleToRawLongBits (value) < 0);
      // il skips the sign, the integer digits and the decimal point in the printed value. The length
      // is taken before the separators are added.
      int il = is.length () + 1 + (negZero ? 1 : 0);
      if (with_separator) is = setThousandSeparators(is, " ");
      // Only the integer string is returned here, so with `hideFrcs` and scale -1 the fraction is
      // truncated, not rounded: 2.7 gives "2".
      if (hideFrcs || (0 == scale) )
         return is;
      if (negZero) is = "-" + is;
      // Example: 12.3456 at scale 2 is rounded to 12.35, `is` = "12" and `il` = 3. `"%.2f"` then
      // gives "12.35", and substring(3) leaves "35".
      String fs = String.format ("%." + fl + "f", value).substring (il);
      // Without `keep_tail_zero`, "50" trims to "5" and "00" trims to empty.
      if (! keep_tail_zero) {
         while (fs.endsWith ("0"))
            fs = fs.substring (0, fs.length () - 1);
      }
      // With `hideInts`, only the fraction digits are returned, with no point.
      if (hideInts)
         return fs;
      // With no fixed scale, a fraction that is empty or "0" yields the bare integer string, so
      // 7.0 prints "7".
      if ((-1 == scale)&&((0 == fs.length ())||(fs.equals ("0"))))
         return is;
      return is + ((fs.isEmpty ()) ? "" : "." + fs);
   }

   @Override
   public DataType getDataType () {
      return DataType.FLOAT;
   }

   @Override
   public FormatAligment getAlignment () {
      return FormatAligment.RIGHT;
   }
}
