package inform.agent.schemes.converters.vsdx.evaluator.resolvers;

import inform.agent.schemes.converters.vsdx.VsdxShape;
import inform.agent.schemes.converters.vsdx.VsdxUtils;

import java.lang.reflect.Field;

/**
 * Resolves the variables of a formula against a shape: a cell name such as Width or PinX reads the
 * shape's cell of that name, "User.Name" reads the shape's user-defined cell.
 */
public class VariableResolver {
    private static final String USER_PREFIX = "User.";

    private final VsdxShape shape;

    public VariableResolver(VsdxShape shape) {
        this.shape = shape;
    }

    /**
     * @param variableName Cell name as written in the formula
     * @return The cell value in internal units (inches for lengths)
     * @throws Exception If the shape has no such cell or its value is not a number
     */
    public double resolve(String variableName) throws Exception {
        // User cells are handled before the reflective lookup, since "User.X" can never be a field
        // name.
        if (variableName.startsWith(USER_PREFIX)) {
            String name = variableName.substring(USER_PREFIX.length());
            if (!shape.getUserVars().containsKey(name)) {
                throw new Exception("Неизвестная переменная: " + variableName);
            }
            return VsdxUtils.convertDouble(shape.getUserVars().get(name), shape);
        }
        Field field;
        try {
            // Only fields declared in VsdxShape itself are found, not inherited ones, and the name
            // must match exactly, including case.
            field = VsdxShape.class.getDeclaredField(variableName);
        } catch (NoSuchFieldException e) {
            throw new Exception("Неизвестная переменная: " + variableName, e);
        }
        // Only String fields hold cell values; any other field is refused.
        if (field.getType() != String.class) {
            throw new Exception("Неизвестная переменная: " + variableName);
        }
        // Required to read non-public fields.
        field.setAccessible(true);
        return VsdxUtils.convertDouble((String) field.get(shape), shape);
    }
}
