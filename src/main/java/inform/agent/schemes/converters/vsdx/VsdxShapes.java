package inform.agent.schemes.converters.vsdx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// A list of shapes along with the map for fast access by ID
public class VsdxShapes {
    public final List<VsdxShape>   shapes = new ArrayList<>();         // List of shapes with IDs
    final Map<String, Integer>      IDs = new HashMap<>();              // Map for IDs of shapes to their position in shapes array

    // Add new shape or replace with new data if shape with such ID exists in the list
    public boolean add(VsdxShape shape)
    {
        if (shape == null) return false;
        assert shape.ID != null && !shape.ID.isEmpty();
        boolean containsID = this.IDs.containsKey(shape.ID);
        if (containsID) this.shapes.set(this.IDs.get(shape.ID), shape);
        else {
            IDs.put(shape.ID, shapes.size());
            shapes.add(shape);
        }
        return !containsID;
    }

    public boolean isEmpty() { return this.shapes.isEmpty(); }
    /**
     * Unknown IDs give null rather than an exception.
     */
    public VsdxShape get(String ID) { return this.IDs.containsKey(ID) ? this.shapes.get(this.IDs.get(ID)) : null; }
    public VsdxShape get(int index) { return (index < 0 || index >= this.shapes.size()) ? null: this.shapes.get(index); }
    public int size() { return this.shapes.size(); }

}
