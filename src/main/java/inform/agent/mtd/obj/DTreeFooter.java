/*
 * Loads a flat run of tags into footer rows and their cells and writes it back in the same shape.
 * While reading, the code keeps the current row and cell: tag 1 starts a row and tag 5 starts a
 * cell in that row. Every other tag goes to the row or to the cell, chosen by its number and by
 * whether a cell is open. Each row owns a Cells array, and footer, rows and cells each keep the
 * tags they don't know as raw items, so those survive a round trip.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * Footer rows of a tree control, stored flat: tag 1 opens a row and tags 2 to 4 belong to it, tag
 * 5 opens a cell of that row and tags 6 to 12 belong to the cell.
 */
public class DTreeFooter extends DArray {

  public DTreeFooter ( DProperty object, String name ) {
    super(object, name, 2); }

  @Override
  public DProperty loadScriptArrayItem( Object obj ) {
    Row item= new Row(this);
    item.loadScriptValue(obj);
    return item;
  }

  @Override
  protected void doAssign( DItem source ) {
    // Only a source of this class is copied, and only its Row items, each as a new row owned here.
    if ( checkAssignType(source, getClass()) )
      for ( DProperty sourceProperty : ((DTreeFooter) source).properties )
        if ( checkAssignType(sourceProperty, Row.class) ) {
          Row row= new Row(this);
          row.assign(sourceProperty);
          properties.add(row);
        }
  }

  @Override
  public DProperty getDefaultArrayItem() {
    return new Row(this);
  }

  /**
   * Trace of tags 1, 2, 5, 7, 3, 6: 1 opens a row and clears the cell, 2 sets the caption, 5 opens
   * a cell, and 7 loads its font. 3 still goes to the row because tags up to 4 always do, and 6
   * sets the cell's parentFont. Tags before the first tag 1 become raw items of the footer itself.
   */
  @Override
  public void loadTaggedContent( TaggedReader in ) throws IOException {
    Row row= null;
    Cell cell= null;
    while ( in.next() ) {
      int tag= in.getCurrentTag();
      if ( tag == 1 ) {
        row= new Row(this);
        properties.add(row);
        cell= null;
      }
      else if ( row == null ) addUnhandled().loadTaggedContent(in);
      else if ( tag == 5 ) {
        cell= new Cell(row.cells);
        row.cells.add(cell);
      }
      else if ( tag <= 4 || cell == null ) row.loadTag(in);
      else cell.loadTag(in);
    }
  }

  @Override
  public void storeTaggedContent( TaggedWriter out ) throws IOException {
    // The footer's own raw items come first, where they stood before the first row, so a reload
    // puts them back here; each row is opened with an empty tag 1.
    for ( RawObject o : unhandledItems ) o.storeTaggedContent(out);
    for ( DProperty p : properties )
      if ( p instanceof Row ) {
        out.putEmpty(1);
        p.storeTaggedContent(out);
      }
  }

  /**
   * Footer row: caption, its alignment, visibility and cells.
   */
  public static class Row extends DObject {

    public Row ( DProperty object ) {
      super(object, null, 32); }

    /**
     * Tag 4 carries no value: its presence alone makes the row hidden.
     */
    void loadTag( TaggedReader in ) throws IOException {
      switch ( in.getCurrentTag() ) {
      case 2: caption.loadTaggedContent(in); break;
      case 3: captionAlign.loadTaggedContent(in); break;
      case 4: visible.value= false; break;
      default: addUnhandled().loadTaggedContent(in);
      }
    }

    @Override
    public void storeTaggedContent( TaggedWriter out ) throws IOException {
      caption.storeTaggedContentAs(2, out);
      captionAlign.storeTaggedContentAs(3, out);
      // Raw row items are written before the first tag 5, so on reload they land in the row again
      // even when they first came after a cell.
      if ( !visible.value ) out.putEmpty(4);
      for ( RawObject o : unhandledItems ) o.storeTaggedContent(out);
      for ( DProperty p : cells.properties ) {
        out.putEmpty(5);
        p.storeTaggedContent(out);
      }
    }

    protected final DPropertyString caption= new DPropertyString(this, "caption", 2097154);
    protected final DPropertyEnum captionAlign= new DPropertyEnum(this, "captionAlign", 32770, TEXT_ALIGNMENT);
    protected final DPropertyBool visible= new DPropertyBool(this, "visible", 4098, true);
    protected final Cells cells= new Cells(this, "cells");
  }

  /**
   * Cells of a footer row.
   */
  public static class Cells extends DArray {

    public Cells ( DProperty object, String name ) {
      super(object, name, 2); }

    @Override
    public DProperty loadScriptArrayItem( Object obj ) {
      Cell item= new Cell(this);
      item.loadScriptValue(obj);
      return item;
    }

    @Override
    protected void doAssign( DItem source ) {
      if ( checkAssignType(source, getClass()) )
        for ( DProperty sourceProperty : ((Cells) source).properties )
          if ( checkAssignType(sourceProperty, Cell.class) ) {
            Cell cell= new Cell(this);
            cell.assign(sourceProperty);
            properties.add(cell);
          }
    }

    @Override
    public DProperty getDefaultArrayItem() {
      return new Cell(this);
    }
  }

  /**
   * Footer cell: font and color unless the parent font is used, the summary function or the
   * handler that gives the data, and the format.
   */
  public static class Cell extends DObject {

    public Cell ( DProperty object ) {
      super(object, null, 32);
      // Makes whether font is stored depend on parentFont, which tag 6 sets.
      font.setStorableBy(parentFont, false);
    }

    void loadTag( TaggedReader in ) throws IOException {
      switch ( in.getCurrentTag() ) {
      // Tag 6 is a flag that sets parentFont without reading a value; tag 12 reads formatOption
      // from its nested stream.
      case 6: parentFont.value= true; break;
      case 7: font.loadTaggedContent(in); break;
      case 8: color.loadTaggedContent(in); break;
      case 9: summaryFunction.loadTaggedContent(in); break;
      case 10: onGetData.loadTaggedContent(in); break;
      case 11: formatId.loadTaggedContent(in); break;
      case 12: formatOption.loadTaggedContent(in.getStreamReader()); break;
      default: addUnhandled().loadTaggedContent(in);
      }
    }

    @Override
    public void storeTaggedContent( TaggedWriter out ) throws IOException {
      parentFont.storeTaggedContentAs(6, out);
      font.storeTaggedContentAs(7, out);
      color.storeTaggedContentAs(8, out);
      summaryFunction.storeTaggedContentAs(9, out);
      onGetData.storeTaggedContentAs(10, out);
      formatId.storeTaggedContentAs(11, out);
      formatOption.storeTaggedContentAs(12, out);
      for ( RawObject o : unhandledItems ) o.storeTaggedContent(out);
    }

    protected final DPropertyBool parentFont= new DPropertyBool(this, "parentFont", 4098, false);
    protected final DFont font= new DFont(this, "font");
    protected final DPropertyInt color= new DPropertyInt(this, "color", 49154);
    protected final DPropertyEnum summaryFunction= new DPropertyEnum(this, "summaryFunction", 32770, GRID_SUMMARY_FUNCTION);
    protected final DPropertyString onGetData= new DPropertyString(this, "onGetData", 2097154);
    protected final DPropertyEnum formatId= new DPropertyEnum(this, "formatId", 32770, FORMAT_VALUES, FORMAT_NAMES);
    protected final DFormatOptions formatOption= new DFormatOptions(this, "formatOption", 2, formatId, null);
  }
}
