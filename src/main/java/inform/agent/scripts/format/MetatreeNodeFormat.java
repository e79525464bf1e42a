/*
 * Turns a numeric metatree node reference into display text. format casts data to a double, and
 * formatValue looks the node up through MtdEngine. For user nodes with code 1001 or 1002, it reads
 * the user's full name out of the node's tagged content via getFIO, and code 1001 shortens that
 * name with trunkFIO. In every other case, and when no name is found, the node's own name is
 * returned; an unknown node gives an empty string.
 */
package inform.agent.scripts.format;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.agent.db.types.DataType;
import inform.agent.db.types.ValueCaster;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.Node;
import inform.agent.mtd.nodes.UserNode;

public class MetatreeNodeFormat extends Format
{
    private static final int TAG_NODE_USER_FIO = 1;

    protected MetatreeNodeFormat(int id)
    {super(id);}

    @Override
    public final String format(Object data) throws InformException {
        if (null == data) return "";
        double value = ValueCaster.toDouble(data);
        return formatValue(value);
    }

    private String getFIO(UserNode userNode) throws InformException
    {
        try
        {
            // The content holds tagged fields: tag 7 opens a nested stream whose TAG_NODE_USER_FIO
            // entry carries the name, and the first such entry found is returned.
            TaggedReader reader = new TaggedReader(userNode.getContent());
            while (reader.getNextTag() != 0)
            {
                switch (reader.getCurrentTag())
                {
                    //Вложенный поток свойств пользователя
                    case 7:
                        TaggedReader subreader = reader.getStreamReader();
                        while (subreader.getNextTag() != 0)
                        {
                            switch (subreader.getCurrentTag())
                            {
                                case TAG_NODE_USER_FIO:
                                    return subreader.getAnsi();
                                default:
                            }
                        }
                    default:
                }
            }
        } catch (Throwable e) {
            // Any failure while parsing, unchecked errors included, is rethrown as an
            // InformException.
            throw InformException.wrap(e);
        }
        return "";
    }

    private String trunkFIO(String FIO)
    {
        // Only a name that splits into exactly three whitespace-separated parts is shortened, e.g.
        // 'Alpha Beta Gamma' becomes 'Alpha B.G.'; anything else is returned as is.
        String[] names = FIO.split("\\s");
        if (3 == names.length)
            return names[0] + " " + names[1].substring(0, 1) + "." + names[2].substring(0, 1) + ".";
        else
            return FIO;
    }

    protected String formatValue(double value) throws InformException {
        Node node = MtdEngine.getNode(value);
        if (null == node)
            return "";
        if ((node instanceof UserNode) && (0 != id))
        {
            String FIO = getFIO((UserNode) node);
            if ((null != FIO) && (!FIO.equals("")))
                switch (id)
                {
                    //краткие - Иванов И.И.
                    case 1001: return trunkFIO(FIO);
                    //полные Иванов Иван Иванович
                    case 1002: return FIO;
                }
        }
        return node.getName();
    }

    @Override
    public DataType getDataType()
    {return DataType.METATREE_NODE;}
}
