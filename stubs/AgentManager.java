import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.LittleEndianDataOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.am.AMProtocol;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Stands in for the agent manager, the separate program that starts and watches agents and asks
 * them over AgentManagerPort (AgentHost): sends one request and prints the answer.
 * <p>
 * Usage: AgentManager PORT TYPE [TAG=VALUE ...]. The content is the tagged values: whole numbers
 * as int, numbers with a point as double, the rest as text. The answer's tags are printed one a
 * line with their values: text, else int (4 bytes) or double (8 bytes), else nested tags
 * (indented; raw-deflated ones inflated first), else the byte count.
 */
public class AgentManager {

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: AgentManager PORT TYPE [TAG=VALUE ...]");
            System.exit(2);
        }
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        TaggedWriter w = new TaggedWriter(content);
        for (int i = 2; i < args.length; i++) {
            int tag = Integer.parseInt(args[i].substring(0, args[i].indexOf('=')));
            String value = args[i].substring(args[i].indexOf('=') + 1);
            if (value.matches("-?\\d+"))
                w.putInt32(tag, Integer.parseInt(value));
            else if (value.matches("-?\\d*\\.\\d+(E-?\\d+)?"))
                w.putDouble(tag, Double.parseDouble(value));
            else
                w.putAnsi(tag, value);
        }
        w.flush();
        try (Socket link = new Socket("localhost", Integer.parseInt(args[0]))) {
            LittleEndianDataOutputStream out = new LittleEndianDataOutputStream(new BufferedOutputStream(link.getOutputStream()));
            out.writeInt(28 + content.size());
            out.writeInt(28);
            out.writeInt(AMProtocol.AmMagicValue);
            out.writeInt(Integer.parseInt(args[1]));
            out.writeInt(0);
            out.writeInt(0);
            out.writeInt(args.length - 2);
            out.writeInt(content.size());
            out.write(content.toByteArray());
            out.flush();
            DataInputStream in = new DataInputStream(link.getInputStream());
            byte[] answer = new byte[Integer.reverseBytes(in.readInt())];
            in.readFully(answer);
            System.out.println("answer: " + answer.length + " bytes");
            print(answer, "");
        }
    }

    private static void print(byte[] data, String indent) throws Exception {
        TaggedReader r = new TaggedReader(data);
        while (r.next()) {
            byte[] value = r.getRaw();
            // text behind 07 0B is UTF-8 (TaggedWriter.putString)
            String text = value.length > 2 && value[0] == 7 && value[1] == 11
                    ? new String(value, 2, value.length - 2, TaggedWriter.UTF8) : new String(value, TaggedWriter.ANSI);
            ByteBuffer number = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
            if (value.length == 0 || text.chars().allMatch(c -> c >= ' ' || c == '\n' || c == '\t'))
                System.out.println(indent + r.getCurrentTag() + "=" + text.replace("\n", "\n" + indent + "  "));
            else if (value.length == 4 || value.length == 8)
                System.out.println(indent + r.getCurrentTag() + "=" + (value.length == 4 ? "" + number.getInt() : "" + number.getDouble()));
            else {
                byte[] inner = tagged(value) ? value : inflated(value);
                System.out.println(indent + r.getCurrentTag() + (inner != null ? ":" : ": " + value.length + " bytes"));
                if (inner != null)
                    print(inner, indent + "  ");
            }
        }
    }

    /** Whether the bytes are whole tags, each with its header. */
    private static boolean tagged(byte[] data) {
        int at = 0, size;
        while (at + 2 <= data.length && data[at] != 0) {
            if (data[at] != (byte) 0xFF)
                at += 2 + (data[at + 1] & 0xFF);
            else if (at + 6 > data.length || data[at + 1] == 0)
                return false;
            else if ((size = ByteBuffer.wrap(data, at + 2, 4).order(ByteOrder.LITTLE_ENDIAN).getInt()) < 0 || size > data.length)
                return false;
            else
                at += 6 + size;
        }
        return at == data.length && at > 0;
    }

    /** The raw-deflated bytes inflated, if they are tags; else null. */
    private static byte[] inflated(byte[] data) {
        try {
            byte[] inner = new InflaterInputStream(new ByteArrayInputStream(data), new Inflater(true)).readAllBytes();
            return tagged(inner) ? inner : null;
        } catch (IOException x) {
            return null;
        }
    }
}
