/*
 * Keeps a tagged record as opaque bytes, so it can be read and written back without knowing its
 * meaning, and can dump it as text. Tag 202 marks a nested stream: loading parses its items
 * recursively into children, and storing re-encodes the children into a buffer written under tag
 * 202. Any other tag keeps its payload in data. storeTextContent renders a JSON-like view and
 * guesses whether the bytes form a number, a quoted string or Base64.
 */
package inform.agent.mtd.obj;

import inform.adt.Memory;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.common.Empty;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.postgresql.shaded.com.ongres.scram.common.bouncycastle.base64.Base64;

public class RawObject extends DItem
{
	protected int tag=0;
	protected int tagSize=0;
	protected byte[] data=null;
	
	public RawObject()
	{
		
	}
	
	public RawObject(int tag)
	{
		this.tag=tag;
		this.data=null;
		this.tagSize=0;
	}
	
	public RawObject(int tag,byte[] data)
	{
		this.tag=tag;
		this.data=data;
		this.tagSize=(Memory.isVoid(data)?0:data.length);
	}
	
	@Override
	public void loadTaggedContent(TaggedReader in) throws IOException
	{
		tag=in.getCurrentTag();
		tagSize=in.getCurrentTagSize();
		// A 202 record carries a nested stream, so its items become children and no payload is
		// kept.
		if (tag==202)
		{
			data=null;
			loadChildrenTaggedContent(in.getStreamReader());
		}
		else
		{
		  children=null;	
		  // A zero-size tag gets the shared empty array rather than a read.
		  data=(tagSize!=0?in.getRaw():Empty.byteArray);
		}
	}

	@Override
	public void storeTaggedContent(TaggedWriter out) throws IOException
	{
		// A 202 record writes only its child block; with no children, nothing is written for it.
		if (tag!=202)
			out.putRaw(tag,this.data);
		if (children!=null&&!children.isEmpty())
		{
			ByteArrayOutputStream data=new ByteArrayOutputStream();
		  TaggedWriter stream=new TaggedWriter(data);
		  for (RawObject o: children) o.storeTaggedContent(stream);
		  stream.flush();
		  out.putRaw(202,data);
		}
	}
	
	public void loadChildrenTaggedContent(TaggedReader in) throws IOException
	{
		children=new ArrayList<>();
		while (in.next())
		{
			// Each item is added before it loads, so nested 202 items recurse through
			// loadChildrenTaggedContent.
			RawObject item=new RawObject();
			children.add(item);
			item.loadTaggedContent(in);
		}
	}
	
	@Override
	public int storeTextContent(int textOptions,StringBuilder out,int level,boolean needComma)
	{
		int outputCount=1;
		// Options are forced to 0 for this node and its whole subtree.
		textOptions=0;
		addTextShiftLn(textOptions,out,level).append("{ tag: ").append(tag);
		if (tagSize!=0)
			out.append(", tagSize: ").append(tagSize);
		if (children!=null)
		{
			// Counts this node plus its direct children only; the children's own return values are
			// ignored.
			outputCount+=children.size();
			out.append(", stream: [");
			final int lastIndex=children.size()-1;
			for (int index=0;index<=lastIndex;index++)
			{
				RawObject item=children.get(index);
				item.storeTextContent(textOptions,out,level+2,index!=lastIndex);
			}
			addTextShiftLn(textOptions,out,level+1).append(']');
			addTextShiftLn(textOptions,out,level);
		}
		else if (!Memory.isVoid(data))
			storeDataArray(out,data);
		addComma(out.append('}'),needComma);
		return outputCount;
	}
	
	private static boolean isString1251(byte[] data) 
	{
		for (byte datum:data)
		{
			int c=(datum&0xFF); 
			if (c<32||c==127) return false;
			// Rejects control bytes, 127 and 128 through 191, while 192 to 255 pass.
			if (c>127&&c<192) return false;
		}
		return true;
	}
	
	private static boolean isStringAscii(byte[] data) 
	{
		for (byte datum:data)
		{
			int c=(datum&0xFF); 
			if (c<32||c>=127) return false;
		}
		return true;
	}
	
	private static long toLong(byte[] data)
	{
		long r=0;
		// Little-endian: the last byte ends up highest, so {0x01,0x02} gives 0x0201, which is 513.
		for (int i=data.length-1;i>=0;i--)
		{
			int c=(data[i]&0xFF); 
			r=(r<<8)|c;
		}
		return r;
	}
	
	private static int countQuotes(byte[] data)
	{
		int r=0;
		for (byte b: data)
		  if (b=='"'||b=='\\') r++;
		return r;
	}
	
	private static String toQString(byte[] data)
	{
		int qcnt=countQuotes(data);
		if (qcnt==0)
			return new String(data,0,data.length,TaggedWriter.ANSI);
		else
		{
			// Extra room for one backslash per quote or backslash; e.g. a"b becomes a\"b.
			byte[] qdata=Arrays.copyOf(data,data.length+qcnt);
			int j=0;
			for (byte b: data)
			{
				if (b=='"'||b=='\\')
					qdata[j++]='\\';
				qdata[j++]=b;
			}
			return new String(qdata,0,qdata.length,TaggedWriter.ANSI);
		}
	}
	
	private static void storeDataArray(StringBuilder out,byte[] data)
	{
		if (Memory.isVoid(data)) return;
		// Eight bytes are first tried as a little-endian double; whole finite values such as 3.0
		// print as num: 3, while NaN and fractions fall through.
		if (data.length==8)
		{
			long l=toLong(data);
			double d=Double.longBitsToDouble(l);
			if (Double.isFinite(d)&&(long)d==d)
			{
				out.append(", num: ").append((long)d);
				return;
			}
		}
		// This runs before the length checks, so printable 1- or 4-byte payloads print as strings,
		// not numbers.
		if (isStringAscii(data))
		{
			String str=toQString(data);
			out.append(", str: \"").append(str).append('"');
			return;
		}
		if (data.length==1)
		{
			// A single byte prints unsigned, 0 to 255.
			out.append(", num: ").append(toLong(data));
			return;
		}
		if (data.length==4)
		{
			// The cast makes four bytes a signed int, so FF FF FF FF prints -1.
			out.append(", num: ").append((int)toLong(data));
			return;
		}
		if (isString1251(data))
		{
			String str=toQString(data);
			out.append(", str: \"").append(str).append('"');
			return;
		}
		// Anything not matched above is shown as Base64.
		out.append(", data: \"").append(Base64.toBase64String(data)).append('"');
	}
	
	protected ArrayList<RawObject> children=null;
}
