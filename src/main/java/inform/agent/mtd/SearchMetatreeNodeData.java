package inform.agent.mtd;

import inform.adt.Strings;
import inform.adt.collections.DoubleList;

/**
 * Conditions of a metadata tree search, turned into SQL by
 * MetadataNodeReader.getResultSetForSearch. The date mask selects the times that the begin and
 * end dates apply to: 1 creation, 2 content modification, 4 attribute modification. A node slice
 * is queried in portions; sliceCount is the number of ids not queried yet.
 */
public class SearchMetatreeNodeData {

    public int[] getNodeTypes() {
        return nodeTypes;
    }

    public void setNodeTypes(int[] nodeTypes) {
        this.nodeTypes = nodeTypes;
    }

    /**
     * A null and an empty array both mean no type condition.
     */
    public boolean isHasTypes() {
        return nodeTypes != null && nodeTypes.length != 0;
    }

    /**
     * A non-strict search compares with the upper-cased columns, so the name is given in upper
     * case then.
     */
    public String getName() {
        // Call only when isHasName() is true; when not strict, a null name would throw here.
        return strict ? name : name.toUpperCase();
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isHasName() {
        return !Strings.isVoid(name);
    }

    public boolean isStrict() {
        return strict;
    }

    public void setStrict(boolean strict) {
        this.strict = strict;
    }

    public double getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(double beginDate) {
        this.beginDate = beginDate;
    }

    public double getEndDate() {
        return endDate;
    }

    public void setEndDate(double endDate) {
        this.endDate = endDate;
    }

    public int getDateMask() {
        return dateMask;
    }

    public void setDateMask(int dateMask) {
        this.dateMask = dateMask;
    }

    public boolean isHasBeginCreationTime() {
        // A date of 0 means no bound. With dateMask 3 and beginDate set, both the creation and the
        // modification begin conditions apply.
        return (dateMask & 1) != 0 && beginDate != 0;
    }

    public boolean isHasEndCreationTime() {
        return (dateMask & 1) != 0 && endDate != 0;
    }

    public boolean isHasBeginModifyTime() {
        return (dateMask & 2) != 0 && beginDate != 0;
    }

    public boolean isHasEndModifyTime() {
        return (dateMask & 2) != 0 && endDate != 0;
    }

    public boolean isHasBeginAttrTime() {
        return (dateMask & 4) != 0 && beginDate != 0;
    }

    public boolean isHasEndAttrTime() {
        return (dateMask & 4) != 0 && endDate != 0;
    }

    public boolean isNeedContent() {
        return needContent;
    }

    public void setNeedContent(boolean needContent) {
        this.needContent = needContent;
    }

    public DoubleList getNodeSlice() {
        return nodeSlice;
    }

    public void setNodeSlice(DoubleList nodeSlice) {
        this.nodeSlice = nodeSlice;
        // Setting a slice resets the remaining count to its full size; a null slice gives 0.
        sliceCount = nodeSlice == null ? 0 : nodeSlice.size();
    }

    public int sliceCount() {
        return sliceCount;
    }

    public void processSlices(int count) {
        // Called after each queried portion. With a slice of 250 ids, two portions of 100 leave
        // 50.
        sliceCount -= count;
    }

    private int[] nodeTypes;
    private String name;
    private boolean strict;
    private double beginDate;
    private double endDate;
    private int dateMask;
    private boolean needContent;
    private DoubleList nodeSlice;
    private int sliceCount;
}
