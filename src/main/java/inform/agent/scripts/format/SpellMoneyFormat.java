/*
 * Spells a numeric amount out in words as money, leaving the wording to
 * CurrencyFormat.NumberToMoneyString. It passes the selected currency and whether cents are
 * written. Both settings come from a tagged options stream in the constructor and can be changed
 * later through the property setters.
 */
package inform.agent.scripts.format;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.db.types.DataType;
import inform.agent.db.types.ValueCaster;
import inform.common.SmartScriptableObject;

import java.io.IOException;

public class SpellMoneyFormat extends Format
{
    //Тэг: Выбор валюты
    public static final int TAG_DF_CURRENCY = 0x37;
    //Тэг: Использовать копейки
    public static final int TAG_DF_SHOW_CENTS = 0x38;

    /*Обязательные поля*/
    //Валюта
    int currency = 1;
    @SmartScriptableObject.PropertyTag
    public int getCurrency()
    {return currency;}
    public void setCurrency(int value)
    {currency = value;}
    //Флаг: показывать копейки
    boolean show_cents = false;
    @SmartScriptableObject.PropertyTag
    public boolean getShowCents()
    {return show_cents;}
    public void setShowCents(boolean value)
    {show_cents = value;}
    /*************************/

    protected void decodeOptions(TaggedReader reader) throws IOException, TaggedReaderException
    {
        // The currency tag carries an int that replaces the default of 1, while the cents tag
        // carries no value and only its presence turns cents on. Unknown tags are skipped.
        while (reader.getNextTag() != 0)
        {
            switch (reader.getCurrentTag())
            {
                //Настройка валюты
                case TAG_DF_CURRENCY:
                    currency = reader.getInt();
                    break;
                //Настройка показа копеек
                case TAG_DF_SHOW_CENTS:
                    show_cents = true;
                    break;
                default:
            }
        }
    }

    protected SpellMoneyFormat(int id, byte[] options) throws IOException, TaggedReaderException
    {
        super(id);
        // Without options the defaults stay: currency 1 and no cents.
        if (options != null)
            decodeOptions(new TaggedReader(options));
    }

    @Override
    public final String format(Object data) throws InformException {
        Double value = ValueCaster.toDouble(data);
        // The fields are read at each call, so setters called after construction take effect on
        // the next format.
        return CurrencyFormat.NumberToMoneyString(value, show_cents, currency);
    }

    @Override
    public DataType getDataType() {
        return DataType.FLOAT;
    }

    @Override
    public FormatAligment getAlignment()
    {return FormatAligment.RIGHT;}
}
