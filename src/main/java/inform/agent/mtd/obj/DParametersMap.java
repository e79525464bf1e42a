/*
 * Reads and writes a list of parameter bindings as one flat tagged stream in which tag 1 starts a
 * new binding and later tags fill fields of the binding started most recently. Loading keeps a
 * cursor on the last created binding; tag 38 is ignored and unrecognised tags go to an item from
 * addUnhandled. Storing writes each binding's kind, id and data type, then its flags, then only
 * the fields that match its mapKind: 0 writes the mapUpdatedValue fields, 1 the owned parameter, 2
 * the field reference and 3 the control. Script loading, assign and default items all create
 * bindings owned by this map.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;

import java.io.IOException;

public class DParametersMap extends DArray {

  public DParametersMap(DProperty parent) {
    super(parent, "parameters", 2);
  }

  @Override
  public void loadTaggedContent(TaggedReader in) throws IOException {
    // item stays null until the first tag 1, so the null checks below drop any attribute tag that
    // arrives before a binding has been started.
    DParameterBind item = null;
    while (in.next()) {
      switch (in.getCurrentTag()) {
        case 1:
          // The binding is added to properties first, and then mapKind, paramId and dataType are
          // read in that order from the reader at tag 1. This mirrors storeTaggedContent, which
          // always writes tags 1, 2 and 3 together at the start of each binding.
          item = new DParameterBind(this);
          properties.add(item);
          item.mapKind.loadTaggedContent(in);
          item.paramId.loadTaggedContent(in);
          item.dataType.loadTaggedContent(in);
          break;
        case 4:
        // Tags 4 and 25 both load the same hidden flag.
        case 25:
          if (item != null) item.hidden.loadTaggedContent(in);
          break;
        case 5:
          if (item != null) item.notNull.loadTaggedContent(in);
          break;
        case 6:
          if (item != null) item.singleValue.loadTaggedContent(in);
          break;
        case 10:
          // Tags 10 to 13 each append one value of a given type to the current binding's value
          // list, and dates are read in the Core.serverTimeZoneHost zone. Tag 14 appends a null
          // entry.
          if (item != null) item.mapUpdatedValue.values.value.add(in.getInt());
          break;
        case 11:
          if (item != null) item.mapUpdatedValue.values.value.add(in.getDouble());
          break;
        case 12:
          if (item != null) item.mapUpdatedValue.values.value.add(in.getString());
          break;
        case 13:
          if (item != null) item.mapUpdatedValue.values.value.add(in.getDate(Core.serverTimeZoneHost));
          break;
        case 14:
          if (item != null) item.mapUpdatedValue.values.value.add(null);
          break;
        case 15:
          // storeTaggedContent writes tag 15 with a count before a list of several values, so on
          // reload the list is emptied before those values are appended again.
          if (item != null) item.mapUpdatedValue.values.value.clear();
          break;
        case 21:
          if (item != null) item.mapField.uid.loadTaggedContent(in);
          break;
        case 22:
          if (item != null) item.mapField.field.loadTaggedContent(in);
          break;
        case 23:
          if (item != null) item.mapOwnedParameters.paramId.loadTaggedContent(in);
          break;
        case 24:
          if (item != null) item.mapUpdatedValue.dateFunction.loadTaggedContent(in);
          break;
        case 26:
          if (item != null) item.mapUpdatedValue.ignored.loadTaggedContent(in);
          break;
        case 27:
          if (item != null) item.mapControl.control.loadTaggedContent(in);
          break;
        case 28:
          if (item != null) item.mapUpdatedValue.constant.loadTaggedContent(in);
          break;
        case 38: // skipped
          break;
        default:
          // Tags without a case are passed to a new item from addUnhandled rather than to the
          // current binding.
          addUnhandled().loadTaggedContent(in);
          break;
      }
    }
  }

  @Override
  public DProperty loadScriptArrayItem(Object obj) {
    DParameterBind item = new DParameterBind(this);
    item.loadScriptValue(obj);
    return item;
  }

  @Override
  protected void doAssign(DItem source) {
    if (checkAssignType(source, getClass())) {
      // Each source binding is copied into a new binding whose parent is this map, and source
      // items of any other type are skipped.
      for (DProperty sourceProperty : ((DParametersMap) source).properties) {
        if (checkAssignType(sourceProperty, DParameterBind.class)) {
          DParameterBind sourceBind = (DParameterBind) sourceProperty;
          DParameterBind bind = new DParameterBind(this);
          bind.assign(sourceBind);
          properties.add(bind);
        }
      }
    }
  }

  @Override
  public void storeTaggedContent(TaggedWriter out) throws IOException {
    for (DProperty p : properties) {
      // Items that are not bindings are not written at all.
      if (!(p instanceof DParameterBind)) {
        continue;
      }
      DParameterBind item = (DParameterBind) p;
      item.mapKind.storeTaggedContentAs(1, out);
      item.paramId.storeTaggedContentAs(2, out);
      item.dataType.storeTaggedContentAs(3, out);

      // The flags are written as tags 4, 6 and 5 in that order; loading dispatches by tag, so the
      // order has no effect there.
      item.hidden.storeTaggedContentAs(4, out);
      item.singleValue.storeTaggedContentAs(6, out);
      item.notNull.storeTaggedContentAs(5, out);

      // Only the fields for the binding's own mapKind are written, and a mapKind outside 0 to 3
      // writes nothing more. Loading accepts every one of these tags whatever the kind.
      switch (item.mapKind.value) {
        case 0:
          item.mapUpdatedValue.constant.storeTaggedContentAs(28, out);
          item.mapUpdatedValue.dateFunction.storeTaggedContentAs(24, out);
          item.mapUpdatedValue.ignored.storeTaggedContentAs(26, out);

          // Example: with 3 values, tag 15 carrying 3 is written first, followed by
          // storeTaggedValue for indexes 0, 1 and 2. With zero or one value, no tag 15 is written
          // and only index 0 is passed.
          if (item.mapUpdatedValue.values.value.size() > 1) {
            out.putInt32(15, item.mapUpdatedValue.values.value.size());
            int count = item.mapUpdatedValue.values.value.size();
            for (int i = 0; i < count; ++i) {
              DParameter.storeTaggedValue(out, item.mapUpdatedValue.values.value, i, item.dataType.value);
            }
          } else {
            DParameter.storeTaggedValue(out, item.mapUpdatedValue.values.value, 0, item.dataType.value);
          }
          break;
        case 1:
          item.mapOwnedParameters.paramId.storeTaggedContentAs(23, out);
          break;
        case 2:
          item.mapField.uid.storeTaggedContentAs(21, out);
          item.mapField.field.storeTaggedContentAs(22, out);
          break;
        case 3:
          item.mapControl.control.storeTaggedContentAs(27, out);
          break;
      }
    }
  }

  @Override
  public DProperty getDefaultArrayItem() {
    // The default item is an empty binding owned by this map.
    return new DParameterBind(this);
  }
}
