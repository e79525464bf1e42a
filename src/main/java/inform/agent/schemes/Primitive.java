/*
 * Holds one library primitive (ids, names, a graphic, parameters and control points) and converts
 * it to and from a tagged binary format. parse walks the reader's tags until tag 0x00 and fills
 * the fields. It opens nested blocks as sub-readers and hands them to BaseGraphic, PrimParam and
 * PrimControlPoint, which read their own content. store writes the same tags back, building each
 * nested block in its own in-memory TaggedWriter before emitting it as a raw tag, and asBinary
 * wraps store to return a byte array. The numeric ID also serves as the DoubleHash key.
 */
package inform.agent.schemes;

import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.collections.DoubleHash;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

 public class Primitive implements DoubleHash.Entry {

    /**
     * Returned by key(), so it is the value this entry is hashed by; store writes it as tag 0x06
     * every time.
     */
    private double ID = 0d;
    private double LibID = 0d;
    String Name = null;
    String Caption = null;
    String Description = null;
    double ClassificationID = 0d;
    String ImportID;
    boolean Imported = false;
    /**
     * Built by the parser from the class code inside tag 0x04; stays null when createObject yields
     * no object.
     */
    BaseGraphic BG;
    List<PrimParam> PrimParams = new ArrayList<>();
    /**
     * Null until a 0x2D block is read, so store checks for null as well as for an empty list.
     */
    List<PrimControlPoint> PrimControlPoints = null;

    @Override
    public double key()
    {
      return this.ID;
    }

    public void setID(double value)
    {
      ID = value;
    }
    
    public double getLibID()
    {
        return LibID;
    }

    protected void parse(SchemeParser Parser, TaggedReader reader) throws IOException, TaggedReaderException, InformException
    {
      int tmpInt = 0;
      byte[] tmpBytes = null;
      byte[] tmpBytes1 = null;
      TaggedReader StreamReader = null;
      // Tags with no case here are not read by this method; the loop stops when getNextTag returns
      // 0x00.
      while (reader.getNextTag() != 0x00)
        switch (reader.getCurrentTag())
        {
          case 0x15:
            Name = reader.getString();
            break;

          case 0x09:
            Caption = reader.getUnicode();
            break;

          case 0x14:
            Description = reader.getUnicode();
            break;

          // The raw payload may be gzip-compressed; isGZip decides which stream is read, and the
          // try block closes both streams once the nested tags are read.
          case 0x04:
            tmpBytes1 = reader.getRaw();
            try (InputStream in = new ByteArrayInputStream(tmpBytes1);
                GZIPInputStream zin = SchemeParser.isGZip(tmpBytes1) ? new GZIPInputStream(in): null){
            StreamReader = new TaggedReader(zin == null ? in: zin);
            while (StreamReader.getNextTag() != 0x00)
              switch (StreamReader.getCurrentTag())
              {
                case 0x02: // class
                  tmpBytes = StreamReader.getRaw();
                  // The first four bytes are read as a little-endian int, e.g. bytes DE 00 00 00
                  // give 0xDE, and that code is passed to createObject. BG.parse then continues on
                  // the same StreamReader, so the graphic reads the tags that follow the class
                  // code.
                  tmpInt = LittleEndian.getInt(tmpBytes, 0);
                  BG = Parser.createObject(tmpInt);
                  if (BG != null)
                    BG.parse(Parser, StreamReader);
                  break;
              }
            }
            break;

          case 0x06:
            ID = reader.getDouble();
            break;

          case 0x05:
            LibID = reader.getDouble();
            break;

          case 0x07:
            ClassificationID = reader.getDouble();
            break;

          // Each 0x01 entry is its own sub-stream holding one PrimParam; the list is not cleared
          // first, so a second 0x28 block appends to the parameters already read.
          case 0x28:
            StreamReader = reader.getStreamReader();
            while (StreamReader.getNextTag() != 0x00)
              switch (StreamReader.getCurrentTag())
              {
                case 0x01:
                  TaggedReader paramReader = StreamReader.getStreamReader();
                  PrimParam param = new PrimParam();
                  param.parse(paramReader);
                  PrimParams.add(param);
                  break;
              }
            break;
          case 0x23:
            ImportID = reader.getUnicode();
            break;
          case 0x25:
            Imported = reader.getBoolean();
            break;
          // The list is created or cleared first, so a repeated 0x2D block replaces earlier
          // control points instead of adding to them.
          case 0x2D:
            if (PrimControlPoints == null)
                PrimControlPoints = new ArrayList<>();
            else
                PrimControlPoints.clear();             
            StreamReader = reader.getStreamReader();
            while (StreamReader.getNextTag() != 0x00)
              switch (StreamReader.getCurrentTag())
              {
                case 0x01:
                  TaggedReader cpReader = StreamReader.getStreamReader();
                  PrimControlPoint cp = new PrimControlPoint();
                  cp.parse(cpReader);
                  PrimControlPoints.add(cp);
                  break; 
              }  
            break;   
        }
    }

    /**
     * A null writer writes nothing. Fields still at their zero, null or false defaults are
     * omitted, so parse leaves the defaults in place on reading, while ID and ClassificationID are
     * written each time.
     */
    protected synchronized void store(TaggedWriter writer) throws IOException
    {
      if (writer == null)
        return;
      if (Name != null)
        writer.putAnsi(0x15, Name);
      if (Caption != null)
        writer.putUnicode(0x09, Caption);
      if (Description != null)
        writer.putUnicode(0x14, Description);
      if (BG != null)
      {
        ByteArrayOutputStream bgStream = new ByteArrayOutputStream();
        TaggedWriter bgWriter = new TaggedWriter(bgStream);
        // The graphic is written into its own buffer so that an empty result can be dropped
        // instead of being written as an empty 0x04.
        BG.writeBG(bgWriter, false, false);
        if (bgStream.size() > 0)
          writer.putRaw(0x04, bgStream);
      }
      if (LibID != 0d)
        writer.putDouble(0x05, LibID);
      writer.putDouble(0x06, key());
      writer.putDouble(0x07, ClassificationID);
      if (ImportID != null)
          writer.putUnicode(0x23, ImportID);
      if (Imported)
          writer.putBool(0x25, Imported);
      
      if (!PrimParams.isEmpty())
      {
        ByteArrayOutputStream paramStream = new ByteArrayOutputStream();
        TaggedWriter paramWriter = new TaggedWriter(paramStream);
        // Each parameter gets its own writer and is wrapped as a 0x01 entry, which is the layout
        // parse expects inside 0x28.
        for (PrimParam param : PrimParams)
        {
          ByteArrayOutputStream paramDetailsStream = new ByteArrayOutputStream();
          TaggedWriter paramDetailsWriter = new TaggedWriter(paramDetailsStream);
          param.store(paramDetailsWriter);
          paramDetailsWriter.flush();
          paramWriter.putRaw((byte)0x01, paramDetailsStream);
        }
        paramWriter.flush();
        writer.putRaw(0x28, paramStream);
      }
      // Uses the same nesting as the parameters, under 0x2D; a null or empty list writes nothing.
      if (PrimControlPoints != null && ! PrimControlPoints.isEmpty()){
          ByteArrayOutputStream os1 = new ByteArrayOutputStream();
          TaggedWriter w1 = new TaggedWriter(os1);
          for (PrimControlPoint cp: PrimControlPoints){
            ByteArrayOutputStream os2 = new ByteArrayOutputStream();
            TaggedWriter w2 = new TaggedWriter(os2);
            cp.store(w2);
            w2.flush();
            w1.putRaw((byte) 0x01, os2);    
          }
          w1.flush();
          writer.putRaw((byte) 0x2D, os1);
      }
      writer.flush();
    }

    /**
     * Calls store, which synchronizes on the same object; Java monitors are reentrant, so the
     * nested lock does not block. store flushes the writer before the bytes are taken.
     */
    public synchronized byte[] asBinary() throws IOException {
            ByteArrayOutputStream os =  new ByteArrayOutputStream();
            TaggedWriter writer = new TaggedWriter(os);
            store(writer);
            return os.toByteArray();
    }
 }
