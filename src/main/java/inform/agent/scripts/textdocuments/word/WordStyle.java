/*
 * Holds the paragraph and font settings that WordParagraph reads when it inserts paragraphs and
 * adds runs. Scripts set each value through its own setter. Numeric fields start at zero and the
 * font at null, and the copying constructor takes selected values from another style.
 */
package inform.agent.scripts.textdocuments.word;

import inform.common.SmartScriptableObject;

public class WordStyle extends SmartScriptableObject
{
    @Override
    public String getClassName()
    {
        return "WordStyle";
    }

    @PropertyTag
    public int getParagraphAlignment()
    {
        return paragraphAlignment;
    }

    /**
     * No range check here. WordParagraph applies only codes 1 to 12 and ignores any other value.
     */
    @FunctionTag
    public void setParagraphAlignment(int _value)
    {
        this.paragraphAlignment = _value;
    }

    @PropertyTag
    public int getIndentationLeft()
    {
        return indentationLeft;
    }

    @FunctionTag
    public void setIndentationLeft(int _value)
    {
        this.indentationLeft = _value;
    }

    @PropertyTag
    public int getIndentationRight()
    {
        return indentationRight;
    }

    @FunctionTag
    public void setIndentationRight(int _value)
    {
        this.indentationRight = _value;
    }

    @PropertyTag
    public double getSpacingBetween()
    {
        return spacingBetween;
    }

    /**
     * WordParagraph and cloneStyleFrom both treat a value of zero or less as unset.
     */
    @FunctionTag
    public void setSpacingBetween(double _value)
    {
        this.spacingBetween = _value;
    }

    @PropertyTag
    public int getSpacingBefore()
    {
        return spacingBefore;
    }

    @FunctionTag
    public void setSpacingBefore(int _value)
    {
        this.spacingBefore = _value;
    }

    @PropertyTag
    public int getSpacingAfter()
    {
        return spacingAfter;
    }

    @FunctionTag
    public void setSpacingAfter(int _value)
    {
        this.spacingAfter = _value;
    }
    @FunctionTag
    public void setFont(WordFont _font)
    {
        this.font = _font;
    }

    @PropertyTag
    public WordFont getFont()
    {
        return this.font;
    }

    //region constructors

    public WordStyle(WordDocument _document)
    {
        setParentScope(_document);
        this.wordDocument = _document;
    }

    /**
     * A null source gives a style with default values, the same as the one-argument constructor.
     */
    public WordStyle(WordDocument _document, WordStyle _style)
    {
        setParentScope(_document);
        this.wordDocument = _document;

        if(_style != null)
            cloneStyleFrom(_style);
    }

    //endregion

    //region methods

    private void cloneStyleFrom(WordStyle _style)
    {
        // The font is shared by reference, so a change made through either style shows in both.
        // Alignment outside 1 to 12 and non-positive line spacing are not copied and stay at zero.
        // Indentation and before/after spacing are copied as they are.
        if(_style != null)
        {
            if(_style.getFont() != null)
                setFont(_style.getFont());

            if(_style.getParagraphAlignment() > 0 && _style.getParagraphAlignment() < 13)
                setParagraphAlignment(_style.getParagraphAlignment());

            setIndentationLeft(_style.getIndentationLeft());
            setIndentationRight(_style.getIndentationRight());

            if(_style.getSpacingBetween() > 0)
                setSpacingBetween(_style.getSpacingBetween());

            setSpacingBefore(_style.getSpacingBefore());
            setSpacingAfter(_style.getSpacingAfter());
        }
    }

    //endregion

    //region fields

    private WordFont font;
    private int paragraphAlignment;
    private int indentationLeft;
    private int indentationRight;
    private double spacingBetween;
    private int spacingBefore;
    private int spacingAfter;
    private final WordDocument wordDocument;

    //endregion
}
