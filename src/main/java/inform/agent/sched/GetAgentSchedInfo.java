/*
 * Handles a tagged scheduler request by reading its tags in order. A job tag sets the current node
 * id and a tag 2 carries a command that is applied to that node, so the job tag must come before
 * the command it targets. The node id persists across later tags and starts at 0. Run, stop, lock
 * and unlock are skipped when the id is 0, while the info command with 0 reports every job.
 * Replies go into a writer held in a field, and the filled buffer is returned.
 */
package inform.agent.sched;

import inform.adt.collections.Cursor;
import inform.adt.collections.DoubleList;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.am.AMRequest;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.Node;

import java.io.IOException;

/**
 * Особый запрос для a_sched. Позволяет узнать состояние планировщика.
 */
public class GetAgentSchedInfo extends AMRequest {

  /**
   * Command codes read as the integer value of tag 2.
   */
  private static final int CMD_SCHED_INFO = 0;
  private static final int CMD_SCHED_RUN = 1;
  private static final int CMD_SCHED_STOP = 2;
  private static final int CMD_SCHED_LOCK = 3;
  private static final int CMD_SCHED_UNLOCK = 4;

  private static final int TAG_SCHED_INFO_JOB_RUN_NODE_NAME = 9;

  private TaggedWriter out;

  /**
   * Constructs new request.
   *
   * @param Type       request type
   * @param Flags      request flags
   */
  public GetAgentSchedInfo(int Type, int Flags) {
    super(Type, Flags);
  }

  @Override
  public byte[] run() throws Throwable {
    ByteArrayOutputStream outContent = new ByteArrayOutputStream();
    out = new TaggedWriter(outContent);

    TaggedReader r = createContentReader();

    // 0 means no node has been selected yet.
    double nodeId = 0;
    while (r.getNextTag() != 0) {
      switch (r.getCurrentTag()) {
      case GetSchedInfoRequest.TAG_SCHED_INFO_JOB: {
        nodeId = r.getDouble();
      }
      break;

      case 2: {
        int cmd = r.getInt();
        switch (cmd) {
        case CMD_SCHED_INFO:
          // The requested node is queried with force set to true; jobs enumerated for node 0 are
          // queried with false.
          sendJobState(nodeId, true);
          break;
        case CMD_SCHED_RUN:
          if (nodeId != 0)
            Sched.explicitRun(nodeId);
          break;
        case CMD_SCHED_STOP:
          if (nodeId != 0)
            Sched.explicitStop(nodeId);
          break;
        case CMD_SCHED_LOCK:
          if (nodeId != 0)
            modifyLockNode(true, nodeId);
          break;
        case CMD_SCHED_UNLOCK:
          if (nodeId != 0)
            modifyLockNode(false, nodeId);
          break;
        }
      }
      break;
      }
    }
    out.flush();
    return outContent.internalBuffer();
  }

  /**
   * For each node, writes the node id under the job tag, then its state block under tag 202, or an
   * empty tag 202 when the state block came out empty.
   */
  private void sendJobState(double nodeId, final boolean force) throws IOException {
    if (nodeId == 0) {
      final DoubleList jobs = new DoubleList(1);
      Sched.enumJobs(jobs);
      for (Cursor.Double c : jobs) {
        sendJobState(c.value, false);
      }
      return;
    }

    ByteArrayOutputStream stateContent = new ByteArrayOutputStream();
    TaggedWriter state = new TaggedWriter(stateContent);
    // The context argument is null here, unlike the per-request variant, which passes its session
    // context.
    Sched.getInfo(null, nodeId, state, force);
    out.putDouble(GetSchedInfoRequest.TAG_SCHED_INFO_JOB, nodeId);
    // The node's name is appended to the state block after the scheduler's own fields.
    state.putAnsi(TAG_SCHED_INFO_JOB_RUN_NODE_NAME, getNodeName(nodeId));
    state.flush();
    if (stateContent.size() == 0)
      out.putEmpty(202);
    else
      out.putRaw(202, stateContent);
  }

  /**
   * Encodes the lock change under tag 57 as bit 9 (512) to lock or bit 10 (1024) to unlock.
   */
  private static void modifyLockNode(boolean enableLock, double nodeId) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream(1 << 4);
    TaggedWriter w = new TaggedWriter(out);

    if (enableLock) {
      w.putInt32(57, 1 << 9);
    }
    else {
      w.putInt32(57, 1 << 10);
    }
    w.flush();
  }

  /**
   * Falls back to an empty string when the node is missing or unnamed, so the writer never
   * receives null.
   */
  private static String getNodeName(double nodeId) {
    Node node = MtdEngine.getNode(nodeId);
    String nodeName = "";
    if (node != null && node.getName() != null) {
      nodeName = node.getName();
    }
    return nodeName;
  }
}
