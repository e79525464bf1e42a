/*
 * Runs scheduler queries and commands for the node id carried in the request header. Each tag in
 * the request content selects an action: report job state, report the plan for a given count, or
 * explicitly run or stop the job. Results build up in a writer held in a field and are sent once,
 * after every tag has been handled. A node id of 0 asks for the state of every job, while run and
 * stop are skipped for 0.
 */
package inform.agent.sched;

import inform.adt.collections.Cursor;
import inform.adt.collections.DoubleList;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;

import java.io.IOException;

public class GetSchedInfoRequest extends Request {

  private static final int TAG_SCHED_INFO_GET_JOB_STATE = 1;
  private static final int TAG_SCHED_INFO_GET_JOB_PLAN_FOR_COUNT = 4;
  private static final int TAG_SCHED_INFO_GET_JOB_RUN = 5;
  private static final int TAG_SCHED_INFO_GET_JOB_STOP = 6;

  final static int TAG_SCHED_INFO_JOB = 1;
  final static int TAG_SCHED_INFO_JOB_DISABLED = 1;

  final static int JOB_DISABLED_BLOCKED = 0x01;
  final static int JOB_DISABLED_SETUP = 0x02;
  final static int JOB_DISABLED_DENIED = 0x03;

  final static int TAG_SCHED_INFO_RUN_STATE = 2;
  final static int TAG_SCHED_INFO_JOB_RUN_TIME = 3;
  final static int TAG_SCHED_INFO_JOB_RUN_DURATION = 4;
  final static int TAG_SCHED_INFO_LAST_RUN_STATE = 5;
  final static int TAG_SCHED_INFO_JOB_PLAN_RUN_TIME = 6;
  final static int TAG_SCHED_INFO_JOB_WILLNOT_RUN = 7;
  final static int TAG_SCHED_INFO_JOB_RUN_NODE_ID = 8;

  @Override
  public void execute() throws Throwable {
    double nodeId = getNodeID();

    ByteArrayOutputStream outContent = new ByteArrayOutputStream();
    // The field must be set before any tag is handled, because both reply helpers write to it.
    out = new TaggedWriter(outContent);

    TaggedReader r = createRequestContentReader();

    while (r.getNextTag() != 0) {
      switch (r.getCurrentTag()) {
      case TAG_SCHED_INFO_GET_JOB_STATE:
        sendJobState(nodeId, true);
        break;
      case TAG_SCHED_INFO_GET_JOB_PLAN_FOR_COUNT:
        // The integer following the tag is the number of plan entries requested.
        sendSchedPlan(r.getInt());
        break;
      case TAG_SCHED_INFO_GET_JOB_RUN:
        if (nodeId != 0) {
          Sched.explicitRun(nodeId);
        }
        break;
      case TAG_SCHED_INFO_GET_JOB_STOP:
        if (nodeId != 0) {
          Sched.explicitStop(nodeId);
        }
        break;
      }
    }
    out.flush();
    // The written size is passed along with the internal buffer, so the written byte count defines
    // the reply's length.
    sendResult(outContent.internalBuffer(), outContent.size());
  }

  private TaggedWriter out;

  /**
   * Node 0 recurses once for each enumerated job with force set to false; a concrete node gets a
   * job tag followed by its state under tag 202, or an empty 202.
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
    Sched.getInfo(ssContext, nodeId, state, force);
    // Flushed before the size check so the check sees every byte written.
    state.flush();
    out.putDouble(TAG_SCHED_INFO_JOB, nodeId);
    if (stateContent.size() == 0)
      out.putEmpty(202);
    else
      out.putRaw(202, stateContent);
  }

  /**
   * Always uses the request's own node id. Unlike job state, an empty plan writes nothing at all,
   * not even the job tag.
   */
  private void sendSchedPlan(int count) throws IOException {
    final double nodeId = getNodeID();
    final ByteArrayOutputStream planContent = new ByteArrayOutputStream();
    final TaggedWriter plan = new TaggedWriter(planContent);

    Sched.getPlan(nodeId, count, 3, plan);
    plan.flush();
    if (planContent.size() == 0)
      return;

    out.putDouble(TAG_SCHED_INFO_JOB, nodeId);
    out.putRaw(202, planContent);
  }

  public GetSchedInfoRequest(RequestHeader rq) {
    super(rq, RequestDuration.NORMAL);
  }
}
