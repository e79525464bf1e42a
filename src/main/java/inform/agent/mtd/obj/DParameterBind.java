/*
 * Binds a parameter to one of four value sources chosen by mapKind: 0 for an updated value, 1 for
 * owned parameters, 2 for a field and 3 for a control. Every nested binding holds the parent's
 * mapKind property, and only the binding matching the current kind is storable. Loading any
 * binding from script switches mapKind to that binding's kind, so if several are present the last
 * one loaded wins. The parent then records mapKind as modified so that assign carries the choice
 * over.
 */
package inform.agent.mtd.obj;

import org.mozilla.javascript.ScriptableObject;

public class DParameterBind extends DObject {
    public static class MapField extends DObject {
        public MapField(DProperty object, String name, DPropertyEnum mapKind) {
            super(object, name);
            this.mapKind = mapKind;
        }

        @Override
        public boolean isStorable() {
            // Only written while the kind is 2, so switching the kind removes this binding from
            // the output without clearing its data.
            return mapKind.value == 2;
        }

        @Override
        public void loadScriptContent(ScriptableObject obj) {
            super.loadScriptContent(obj);
            // The kind is set after super has loaded the children, so a fieldBinding in the script
            // selects kind 2.
            mapKind.value = 2;
        }

        private final DPropertyEnum mapKind;
        protected final DPropertyDatasource uid = new DPropertyDatasource(this, "datasource");
        /**
         * The field is resolved against the datasource held in uid, so uid must be created first.
         */
        protected final DPropertyField field = new DPropertyField(this, "field", 0, uid);
    }

    public static class MapOwnedParameters  extends DObject {
        public MapOwnedParameters(DProperty object, String name, DPropertyEnum mapKind) {
            super(object, name);
            this.mapKind = mapKind;
        }

        @Override
        public boolean isStorable() {
            return mapKind.value == 1;
        }

        @Override
        public void loadScriptContent(ScriptableObject obj) {
            super.loadScriptContent(obj);
            mapKind.value = 1;
        }

        private final DPropertyEnum mapKind;
        protected final DPropertyInt paramId = new DPropertyInt(this, "paramId", 32768);
    }

    public static class MapUpdatedValue  extends DObject {
        public MapUpdatedValue(DProperty object, String name, DPropertyEnum mapKind, DPropertyEnum dataType) {
            super(object, name);
            this.mapKind = mapKind;
            // values needs the dataType passed in as a constructor argument, so these children are
            // created in the constructor body after super.
            constant = new DPropertyInt(this, "constant", 33280);
            dateFunction = new DPropertyEnum(this, "dateFunction", 33280, DATE_TIME_FUNCTION_NAMES);
            ignored = new DPropertyBool(this, "ignored", 4098,false);
            values = new DPropertyValues(this, "values", dataType);
        }

        private final DPropertyEnum mapKind;
        protected final DPropertyInt constant;
        protected final DPropertyEnum dateFunction;
        protected final DPropertyBool ignored;
        protected final DPropertyValues values;

        @Override
        public boolean isStorable() {
            return mapKind.value == 0;
        }

        @Override
        public void loadScriptContent(ScriptableObject obj) {
            super.loadScriptContent(obj);
            mapKind.value = 0;
        }
    }

    public static class MapControl  extends DObject {
        public MapControl(DProperty object, String name, DPropertyEnum mapKind) {
            super(object, name);
            this.mapKind = mapKind;
        }

        @Override
        public boolean isStorable() {
            return mapKind.value == 3;
        }

        @Override
        public void loadScriptContent(ScriptableObject obj) {
            super.loadScriptContent(obj);
            mapKind.value = 3;
        }

        private final DPropertyEnum mapKind;
        protected final DPropertyControl control = new DPropertyControl(this, "control", 1024);
    }

    public DParameterBind(DProperty object) {
        super(object, null, 32);
        // With this dsl set, DObject's text output wraps the object as "MtdForm.parameterBind({
        // ... })".
        dsl = "MtdForm.parameterBind";
    }

    @Override
    public void loadScriptContent(ScriptableObject obj) {
        super.loadScriptContent(obj);
        // The nested bindings change mapKind while they load, so it is added to the modified names
        // for doAssign to copy. The contains check prevents a duplicate entry.
        if (scriptModifiedProperties != null && !scriptModifiedProperties.contains(mapKind.name)) {
            scriptModifiedProperties.add(mapKind.name);
        }
    }

    /**
     * Must be declared before the four bindings, because field initializers run in source order
     * and each binding captures this property in its constructor.
     */
    protected final DPropertyEnum mapKind = new DPropertyEnum(this, "mapKind", 32772, PARAM_MAP_VALUE_KIND_NAMES);
    protected final DPropertyInt paramId = new DPropertyInt(this, "paramId", 32768);
    protected final DPropertyEnum dataType = new DPropertyEnum(this, "dataType", 32768, 0, DATA_TYPE_VALUES, DATA_TYPE_NAMES);
    protected final DPropertyBool hidden = new DPropertyBool(this, "hidden", 4098, false);
    protected final DPropertyBool notNull = new DPropertyBool(this, "notNull", 4098, false );
    protected final DPropertyBool singleValue = new DPropertyBool(this, "singleValue", 4098, false);
    protected final MapField mapField = new MapField(this, "fieldBinding", mapKind);
    protected final MapOwnedParameters mapOwnedParameters = new MapOwnedParameters(this, "ownParameterBinding", mapKind);
    /**
     * Receives this object's dataType, which must be declared above it so it is not null here.
     */
    protected final MapUpdatedValue mapUpdatedValue = new MapUpdatedValue(this, "valueBinding", mapKind, dataType);
    protected final MapControl mapControl = new MapControl(this, "controlBinding", mapKind);
}
