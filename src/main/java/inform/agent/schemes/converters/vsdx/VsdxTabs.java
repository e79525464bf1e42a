package inform.agent.schemes.converters.vsdx;

import java.util.ArrayList;

public class VsdxTabs {
    public static String POSITION_NAME = "Position"; // Prefix of cell names holding a tab position; the rest of the name is the tab index
    public static String ALIGNMENT_NAME = "Alignment"; // Prefix of cell names holding a tab alignment; the rest of the name is the tab index

    public static class VsdxTab {
        public String Index;
        public String Position;
        public String Alignment;
    }

    /**
     * Linear search; tab lists are expected to be short. Returns null when there is no list or no
     * index.
     */
    public VsdxTab findVsdxTabByIndex(String index)
    {
        if (this.TabList == null || index == null) return null;
        for (VsdxTab Tab: this.TabList) { if (index.equals(Tab.Index)) return Tab; }
        return null;
    }

    ArrayList<VsdxTab> TabList;

    void applyProperties(VsdxTabs props) { applyProperties(props, false); }
    /**
     * Merges props into this list: tabs are matched by Index and new ones appended, and only
     * non-null fields overwrite. With checkThemed set, values VsdxUtils.isThemed accepts are not
     * copied.
     */
    void applyProperties(VsdxTabs props, boolean checkThemed)
    {
        if (props == null || props.TabList == null || props.TabList.isEmpty()) return;

        if (this.TabList == null) this.TabList = new ArrayList<>();
        for (VsdxTab propsTab: props.TabList) {
            // A tab without an index cannot be matched, so it is skipped.
            if (propsTab.Index == null || propsTab.Index.isEmpty()) continue;
            VsdxTab Tab = findVsdxTabByIndex(propsTab.Index);
            if (Tab == null) {
                Tab = new VsdxTab();
                Tab.Index = propsTab.Index;
                this.TabList.add(Tab);
            }
            if (propsTab.Position != null && (!checkThemed || !VsdxUtils.isThemed(propsTab.Position)))
                Tab.Position = propsTab.Position;
            if (propsTab.Alignment != null && (!checkThemed || !VsdxUtils.isThemed(propsTab.Alignment)))
                Tab.Alignment = propsTab.Alignment;
        }
    }
}
