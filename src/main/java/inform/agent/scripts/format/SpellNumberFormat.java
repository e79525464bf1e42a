/*
 * Spells a number out in words through CurrencyFormat.NumberToSpelledString, passing a precision,
 * a number kind and a whole-part-only flag. The constructor reads these from a tagged options
 * stream, and the property setters can change them afterwards. Each call to format uses the
 * current values.
 */
package inform.agent.scripts.format;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.db.types.DataType;
import inform.agent.db.types.ValueCaster;
import inform.common.SmartScriptableObject;

import java.io.IOException;

public class SpellNumberFormat extends Format
{
    //Тэг: Точность представления
    public static final int TAG_DF_SCALE_NUMBER = 0x38;
    //Тэг: Вид числа
    public static final int TAG_DF_NUMBER_TYPE = 0x39;
    //Тэг: Использовать только целую часть числа
    public static final int TAG_DF_SHOW_WHOLE = 0x3a;

    /*Обязательные поля*/
    //Точность представления
    int prec = 2;
    @SmartScriptableObject.PropertyTag
    public int getPrec()
    {return prec;}
    public void setPrec(int value)
    {prec = value;}
    //Вид числа
    int kind = 0;
    @SmartScriptableObject.PropertyTag
    public int getKind()
    {return kind;}
    public void setKind(int value)
    {kind = value;}
    //Использовать только целую часть числа
    boolean showWhole = false;
    @SmartScriptableObject.PropertyTag
    public boolean getShowWhole()
    {return showWhole;}
    public void setShowWhole(boolean value)
    {showWhole = value;}
    /*************************/

    protected void decodeOptions(TaggedReader reader) throws IOException, TaggedReaderException
    {
        // The scale and kind tags each carry an int that replaces the defaults of 2 and 0, and a
        // repeated tag overwrites the earlier value. The whole-part tag has no value, so its
        // presence alone sets showWhole, and unknown tags are skipped.
        while (reader.getNextTag() != 0)
        {
            switch (reader.getCurrentTag())
            {
                //Настройка точности
                case TAG_DF_SCALE_NUMBER:
                    prec = reader.getInt();
                    break;
                //Настройка вида числа
                case TAG_DF_NUMBER_TYPE:
                    kind = reader.getInt();
                    break;
                //Только целая часть
                case TAG_DF_SHOW_WHOLE:
                    showWhole = true;
                    break;
                default:
            }
        }
    }

    protected SpellNumberFormat(int id, byte[] options) throws IOException, TaggedReaderException
    {
        super(id);
        // Null options keep the defaults of precision 2, kind 0 and the full number.
        if (options != null)
            decodeOptions(new TaggedReader(options));
    }

    @Override
    public final String format(Object data) throws InformException {
        Double value = ValueCaster.toDouble(data);
        // What kind means and how prec and showWhole combine are decided by NumberToSpelledString;
        // this class only stores and forwards them.
        return CurrencyFormat.NumberToSpelledString(value, prec, kind, showWhole);
    }

    @Override
    public DataType getDataType() {
        // Reported as FLOAT to match the numeric input that format casts to a double, even though
        // the output is words.
        return DataType.FLOAT;
    }

    @Override
    public FormatAligment getAlignment()
    {return FormatAligment.RIGHT;}
}
