package inform.agent.mtd;

import inform.agent.db.types.DataType;

import java.util.HashMap;

/**
 * Server variables: named values shared by all clients of this agent while it runs. Requests work
 * on their own Variable copy, read by get and stored back by put.
 */
public class ServerVariableList {

    /**
     * stringValue starts as "" and numberValue as 0 while dataType is NONE, the undefined value.
     */
    public static class Variable {
        public final String name;
        public DataType dataType = DataType.NONE;
        public double numberValue = 0;
        public String stringValue = "";

        public Variable(String name) {
            this.name = name;
        }

        private void assign(Variable v) {
            dataType = v.dataType;
            numberValue = v.numberValue;
            stringValue = v.stringValue;
        }
    }

    /**
     * Fills var with the stored value. A variable not stored yet keeps its undefined value, and
     * true is returned so that the caller stores it.
     */
    public static synchronized boolean get(Variable var) {
        Variable stored = variables.get(var.name);
        if (stored == null)
            return true;
        var.assign(stored);
        return false;
    }

    public static synchronized void put(Variable var) {
        Variable stored = new Variable(var.name);
        // A copy is stored, so later changes to the caller's Variable do not reach other clients
        // until put again.
        stored.assign(var);
        variables.put(var.name, stored);
    }

    private static final HashMap<String, Variable> variables = new HashMap<>();
}
