/*
 * List of search condition items belonging to a root structure, loaded from a flat tagged stream
 * in which tag 1 starts a new item and later tags fill that item's operands, modificator or right
 * expression. The prior flag on operands is normalized by checkPrior after loading and before
 * storing, depending on whether the owning search is hierarchic. Items can also be built from
 * script values or copied from another condition list.
 */
package inform.agent.mtd.obj.search;

import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DArray;
import inform.agent.mtd.obj.DItem;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyValue;

import java.io.IOException;

public class DSearchCondition extends DArray
{
    public DSearchCondition( DProperty object, String name )
    {
        super ( object, name, 2 );
    }

    /**
     * Assumes the parent is a DSearchRoot and reads the search from it; the cast throws for any
     * other parent.
     */
    private void checkPrior ()
    {
        DSearch search = ((DSearchRoot) object).search;
        // The flag is read at call time, so changing hierarchic and then storing re-normalizes
        // prior on all items.
        if ( search.hierarchic.getValue() )
        {
            // In a hierarchic search, prior is cleared only on operands whose entry, or right
            // operand, is at its default.
            for ( DProperty property : properties )
            {
                if ( property instanceof DSearchConditionItem )
                {
                    DSearchConditionItem item = (DSearchConditionItem) property;
                    if ( item.left.prior.getValue() )
                        item.left.prior.setValue( !item.left.entry.isDefault() );
                    if ( item.right.prior.getValue() )
                        item.right.prior.setValue( !item.right.isDefault() );
                }
            }
        }
        else
        {
            // Outside a hierarchic search every prior flag is switched off; e.g. an operand loaded
            // from tag 10 with prior true ends up false.
            for ( DProperty property : properties )
            {
                if ( property instanceof DSearchConditionItem )
                {
                    DSearchConditionItem item = (DSearchConditionItem) property;
                    if ( item.left.prior.getValue() )
                        item.left.prior.setValue( false );
                    if ( item.right.prior.getValue() )
                        item.right.prior.setValue( false );
                }
            }
        }
    }


    @Override
    public void loadTaggedContent ( TaggedReader in ) throws IOException
    {
        // Tracks the item most recently started by tag 1; operand tags arriving before any tag 1
        // are ignored.
        DSearchConditionItem item = null;
        while ( in.next() )
            switch ( in.getCurrentTag() )
        {
            case 1:
            {
                // The raw record holds three little-endian ints: brace count at offset 0, compare
                // at offset 4 and logical operator at offset 8.
                byte[] raw = in.getRaw();
                item = new DSearchConditionItem ( this );
                properties.add ( item );
                item.braceCount.setValue ( LittleEndian.getInt ( raw, 0 ) );
                item.compare.setValue ( LittleEndian.getInt ( raw, 4 ) );
                item.operator.setValue ( LittleEndian.getInt ( raw, 8 ) );
                break;
            }
            case 2:
            {
                if ( item != null )
                {
                    byte[] raw = in.getRaw ();
                    DSearchConditionOperand operand = item.getOperandToLoad ();

                    // An entry id of -1 means the operand references a parameter whose id is the
                    // second int; e.g. ints -1 and 5 set parameter 5 and leave entry and field
                    // untouched.
                    int entryId = LittleEndian.getInt ( raw, 0 );
                    if ( entryId != -1 )
                    {
                        operand.entry.setValue ( entryId );
                        operand.field.setValue ( LittleEndian.getInt ( raw, 4 ) );
                    }
                    else
                        operand.parameter.setValue ( LittleEndian.getInt ( raw, 4 ) );
                    operand.prior.setValue ( false );
                }
                break;
            }
            case 3:
            {
                if ( item != null )
                {
                    DSearchConditionOperand operand = item.getOperandToLoad ();
                    // The typed literal tags 3 to 6 each mark the matching value property storable
                    // before loading it, then clear prior.
                    operand.valueInt.setStorable ( true );
                    operand.valueInt.loadTaggedContent ( in );
                    operand.prior.setValue ( false );
                }
                break;
            }
            case 4:
            {
                if ( item != null )
                {
                    DSearchConditionOperand operand = item.getOperandToLoad ();
                    operand.valueDouble.setStorable ( true );
                    operand.valueDouble.loadTaggedContent ( in );
                    operand.prior.setValue ( false );
                }
                break;
            }
            case 5:
            {
                if ( item != null )
                {
                    DSearchConditionOperand operand = item.getOperandToLoad ();
                    operand.valueString.setStorable ( true );
                    operand.valueString.loadTaggedContent ( in );
                    operand.prior.setValue ( false );
                }
                break;
            }
            case 6:
            {
                if ( item != null )
                {
                    DSearchConditionOperand operand = item.getOperandToLoad ();
                    operand.valueDateTime.setStorable ( true );
                    operand.valueDateTime.loadTaggedContent ( in );
                    operand.prior.setValue ( false );
                }
                break;
            }
            case 7:
            {
                if ( item != null )
                {
                    DSearchConditionOperand operand = item.getOperandToLoad ();
                    operand.value.setStorable ( true );
                    // Tag 7 carries no payload and records a null literal by setting the value's
                    // type.
                    operand.value.setType ( DPropertyValue.Type.Null );
                    operand.prior.setValue ( false );
                }
                break;
            }
            case 8:
            {
                if ( item != null )
                {
                    DSearchConditionOperand operand = item.getOperandToLoad ();
                    operand.parameter.loadTaggedContent ( in );
                    operand.prior.setValue ( false );
                }
                break;
            }
            case 10:
            {
                if ( item != null )
                {
                    byte[] raw = in.getRaw ();
                    DSearchConditionOperand operand = item.getOperandToLoad ();

                    // Unlike tag 2, the entry id is taken as is with no -1 check, and the operand
                    // is marked prior; checkPrior may clear that flag after the loop.
                    int entryId = LittleEndian.getInt ( raw, 0 );
                    operand.entry.setValue ( entryId );
                    operand.field.setValue ( LittleEndian.getInt ( raw, 4 ) );
                    operand.prior.setValue ( true );
                }
                break;
            }
            case 11:
            {
                if ( item != null )
                {
                    // The data type is refreshed first because the right expression is loaded
                    // against it.
                    item.updateDataType ();
                    item.rightExpression.load ( in.getSubStreamReader (), item.dataType );
                }
                break;
            }
            case 12:
            {
                if ( item != null )
                {
                    item.modificator.loadTaggedContent ( in );
                }
                break;
            }
            case 13:
            {
                if ( item != null )
                {
                    // Tag 13 targets the right operand rather than the operand chosen by
                    // getOperandToLoad.
                    DSearchConditionOperand operand = item.right;
                    operand.setStorable ( true );
                    operand.function.loadTaggedContent ( in );
                }
                break;
            }
        }
        // Tags without a case are skipped, and prior flags are normalized once the whole list has
        // been read.
        checkPrior ();
    }

    @Override
    public DProperty loadScriptArrayItem ( Object obj )
    {
        // The new item is returned to the caller rather than added to properties here.
        DSearchConditionItem item = new DSearchConditionItem ( this );
        item.loadScriptValue ( obj );
        return item;
    }

    @Override
    protected void doAssign ( DItem source )
    {
        // Items are appended to the existing list, which is not cleared first; source entries that
        // are not DSearchConditionItem are skipped.
        if ( checkAssignType ( source, this.getClass () ) )
        {
            for ( DProperty sourceProperty : ((DSearchCondition) source).properties )
            {
                if ( sourceProperty instanceof DSearchConditionItem )
                {
                    DSearchConditionItem sourceItem = (DSearchConditionItem) sourceProperty;
                    // New items are owned by this list, like the items created during loading.
                    DSearchConditionItem item = new DSearchConditionItem ( this );
                    item.assign ( sourceItem );
                    properties.add ( item );
                }
            }
        }
    }

    @Override
    public void storeTaggedContent ( TaggedWriter out ) throws IOException
    {
        // Normalizes prior before writing, then each item writes its own tags with no enclosing
        // stream.
        checkPrior ();
        for ( DProperty property : properties )
            property.storeTaggedContent ( out );
    }

    @Override
    public int storeTextContent ( int textOptions, StringBuilder out, int level, boolean needComma )
    {
        return super.storeTextContent ( textOptions, out, level, needComma );
    }
}
