/*
 * Holds one user's named configuration as a tagged byte stream stored in mtd_conf_nodes. The
 * stream is a list of topics, each made of a name, an owning node id and a raw value. A Folder
 * parses a topic's value lazily into byte arrays keyed by double id. load reads the row, or starts
 * empty with a freshly generated id. store reserializes every topic, first rewriting the value of
 * each topic whose folder was opened. It then updates the row, inserts one when no row matched,
 * and commits.
 */
package inform.agent.web;

import inform.adt.InformException;
import inform.adt.collections.DoubleHash;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.db.connect.Connector;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.common.Empty;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

public class ConfigurationNode {
  public static class Folder {
    /**
     * Keyed by its double id in DoubleHash; data is replaced in place by content(id, data).
     */
    private static class Item implements DoubleHash.Entry {
      final double id;
      byte[] data;

      Item(double id, byte[] data) {
        this.id = id;
        this.data = data;
      }

      @Override
      public double key() {
        return id;
      }
    }

    private static final int TAG_CONF_NODE = 1;
    private final DoubleHash<Item> items = new DoubleHash<>();

    /**
     * Null or empty data gives an empty folder. Each record is read as a TAG_CONF_NODE double
     * followed by raw tag 202, and an IOException is rethrown unchecked.
     */
    private Folder(byte[] data) {
      if (data != null && data.length != 0) {
        try {
          TaggedReader reader = new TaggedReader(data);
          while (reader.next()) {
            double id = reader.getDouble(TAG_CONF_NODE);
            byte[] raw = reader.getRaw(202);
            items.add(new Item(id, raw));
          }
        } catch (IOException e) {
          throw InformException.wrap(e);
        }
      }
    }

    private void store(ByteArrayOutputStream out) throws IOException {
      // An empty folder writes no bytes, so its topic's value becomes zero length, and the next
      // load again yields an empty folder.
      if (items.empty()) return;
      TaggedWriter writer = new TaggedWriter(out);
      for (Item i : items) {
        writer.putDouble(TAG_CONF_NODE, i.id);
        writer.putRaw(202, i.data);
      }
      writer.flush();
    }

    public byte[] content(double id) {
      Item i = items.get(id);
      return i == null ? null : i.data;
    }

    /**
     * Adds a new id or overwrites the data of an existing one.
     */
    public void content(double id, byte[] data) {
      Item i = items.get(id);
      if (i == null) {
        i = new Item(id, data);
        items.add(i);
      } else
        i.data = data;
    }
  }

  public static class Topic {
    final String name;
    final double node;
    private byte[] value; // raw TAG
    // for folders
    private Folder _folder;

    Topic(String name, double node, byte[] value) {
      this.name = name;
      this.node = node;
      this.value = value;
    }

    /**
     * The value is parsed only on first access and the Folder is cached. Once a Folder exists,
     * store serializes it instead of value.
     */
    Folder folder() {
      Folder f = _folder;
      if (f == null)
        _folder = f = new Folder(value);
      return f;
    }
  }

  private static final int TAG_TOPIC_NAME = 1;
  private static final int TAG_TOPIC_VALUE = 2;
  private static final int TAG_TOPIC_NODE_ID = 3;
  private final double id;
  private final Collection<Topic> topics = new ArrayList<>(1);

  private ConfigurationNode(double id, byte[] content) throws IOException {
    this.id = id;
    if (content != null && content.length != 0) {
      TaggedReader reader = new TaggedReader(content);
      String name = null;
      double node = 0d;
      // A value tag closes a topic with the name and node id seen before it, then resets both. A
      // topic with no preceding node id gets 0, and unknown tags are skipped.
      while (reader.next()) {
        switch (reader.getCurrentTag()) {
          case TAG_TOPIC_NAME:
            name = reader.getAnsi();
            break;
          case TAG_TOPIC_VALUE:
            topics.add(new Topic(name, node, reader.getRaw()));
            name = null;
            node = 0d;
            break;
          case TAG_TOPIC_NODE_ID:
            node = reader.getDouble();
            break;
        }
      }
    }
  }

  /**
   * Returns the first topic matching both node and name, or null. name must not be null, since
   * equals is called on it.
   */
  public byte[] topic(double node, String name) {
    for (Topic t : topics)
      if (t.node == node && name.equals(t.name))
        return t.value;
    return null;
  }

  /**
   * When no topic matches, an empty topic is added, so the returned folder is saved by the next
   * store.
   */
  public Folder folder(double node, String name) {
    for (Topic t : topics)
      if (t.node == node && name.equals(t.name))
        return t.folder();
    Topic t = new Topic(name, node, Empty.byteArray);
    topics.add(t);
    return t.folder();
  }

  private void store(TaggedWriter writer) throws IOException {
    for (Topic t : topics) {
      writer.putAnsi(TAG_TOPIC_NAME, t.name);
      writer.putDouble(TAG_TOPIC_NODE_ID, t.node);
      Folder f = t._folder;
      byte[] value;
      if (f != null) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        f.store(out);
        // The serialized folder is written back into value, so later reads see the stored bytes.
        t.value = value = out.toByteArray();
      } else
        value = t.value;
      writer.putRaw(TAG_TOPIC_VALUE, value);
    }
  }

  public static ConfigurationNode load(double user, String name) throws SQLException, IOException {
    byte[] content = null;
    double id = 0;
    Connector.Metabase db = new Connector.Metabase();
    try {
      PreparedStatement ps = db.connection().prepareStatement("ConfigurationNode.load(user,name)"
          , "SELECT id, conf_content FROM mtd_conf_nodes WHERE conf_user=? AND conf_name=?"
      );
      try {
        ps.setDouble(1, user);
        ps.setString(2, name);
        // Only the first matching row is read.
        ResultSet rs = ps.executeQuery(null);
        try {
          if (rs.next()) {
            id = rs.getDouble(1);
            content = rs.getBlobBytes(2);
          }
        } finally {
          rs.close();
        }
      } finally {
        ps.close();
      }
    } finally {
      db.close();
    }
    // A missing row or a null blob both load as an empty configuration.
    if (content == null) content = Empty.byteArray;
    // A missing row, or a row whose id is 0, gets a generated id, which store uses if it has to
    // insert.
    if (id == 0) id = Core.generateId();
    return new ConfigurationNode(id, content);
  }

  public static void store(ConfigurationNode conf, double user, String name) throws SQLException, IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    TaggedWriter writer = new TaggedWriter(out);
    conf.store(writer);
    writer.flush();
    out.flush();
    Connector.Metabase db = new Connector.Metabase();
    try {
      PreparedStatement ps = db.connection().prepareStatement("ConfigurationNode.store(user,name)"
          , "UPDATE mtd_conf_nodes SET conf_content=? WHERE conf_user=? AND conf_name=?"
      );
      int uc;
      try {
        // Only the first size() bytes of the internal buffer are valid content, so the length is
        // passed along with it.
        ps.setBlob(1, out.internalBuffer(), out.size());
        ps.setDouble(2, user);
        ps.setString(3, name);
        uc = ps.executeUpdate(null);
      } finally {
        ps.close();
      }
      // No row was updated, so the configuration is inserted under conf.id.
      if (uc == 0) {
        ps = db.connection().prepareStatement("ConfigurationNode.store(user,name)"
            , "INSERT INTO mtd_conf_nodes(id,conf_user,conf_name,conf_content) VALUES(?,?,?,?)"
        );
        try {
          ps.setDouble(1, conf.id);
          ps.setDouble(2, user);
          ps.setString(3, name);
          ps.setBlob(4, out.internalBuffer(), out.size());
          ps.executeUpdate(null);
        } finally {
          ps.close();
        }
      }
      // One commit covers both the update and the insert. If either throws, close runs without a
      // commit.
      db.commit();
    } finally {
      db.close();
    }
  }
}
