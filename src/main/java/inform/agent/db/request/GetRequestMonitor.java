/*
 * Answers a request-monitor query by returning statistics on requests currently tracked by
 * RequestMonitor. Filter tags from the request content are first gathered into value sets and
 * bounds; then each Stat is either written unconditionally or matched against those filters.
 * Matching uses the stat's web context or its plain request context, chosen by the context-type
 * tag. Matching stats are written as TAG_SSRQM_RESULT_ITEM entries into one RequestResult, which
 * can be sent in chunks while the loop runs and is finished by sendResult.
 */
package inform.agent.db.request;

import inform.adt.DateTime;
import inform.adt.collections.DoubleSet;
import inform.adt.collections.IntegerSet;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;
import inform.agent.db.connect.RequestMonitor;
import inform.agent.scripts.SSContext;

public class GetRequestMonitor extends Request {
   public static final int TAG_SSRQM_FILTER_RQ_NO = 1;
   public static final int TAG_SSRQM_FILTER_RQ_TYPE = 2;
   public static final int TAG_SSRQM_FILTER_SESSION_ID = 3;
   public static final int TAG_SSRQM_FILTER_USER_ID = 4;
   public static final int TAG_SSRQM_FILTER_UID = 5;
   public static final int TAG_SSRQM_FILTER_START_TIME = 6;
   public static final int TAG_SSRQM_FILTER_END_TIME = 7;
   public static final int TAG_SSRQM_RESULT_ITEM = 8;
   public static final int TAG_SSRQM_FILTER_OWNER_ID = 9;
   public static final int TAG_SSRQM_FILTER_NODE_ID = 10;
   public static final int TAG_SSRQM_FILTER_CONTEXT_TYPE = 11;

   public GetRequestMonitor(RequestHeader rq) {
      super(rq, RequestDuration.NORMAL);
   }

   @Override
   public void execute() throws Throwable {
      // Each filter set stays null until its first tag arrives, and null means no restriction on
      // that field. Repeated tags add values, so a record passes if its value is any one of them;
      // for example, rqNo {5, 7} admits request 7 but rejects request 6.
      IntegerSet rqNo = null;
      IntegerSet rqType = null;
      DoubleSet sessionId = null;
      DoubleSet userId = null;
      DoubleSet ownerId = null;
      DoubleSet nodeId = null;
      IntegerSet uid = null;
      // A value of 0 means no time bound, because the checks below only apply a bound that is not
      // 0.0.
      double startTime = 0;
      double endTime = 0;
      // Every filter tag except the context-type tag clears this flag. While it stays true, every
      // stat is written with no checks, including stats that have no context.
      boolean allStats = true;
      
      TaggedReader in = createRequestContentReader();
      // Picks which context each stat is matched against: the web request context when true, the
      // plain request context otherwise.
      boolean web = false;
      
      // Tags not listed in the switch are passed over without effect, and reading stops when
      // next() returns false.
      while (in.next())
         switch (in.getCurrentTag()) {
            case TAG_SSRQM_FILTER_RQ_NO: 
               if (rqNo == null)
                  rqNo = new IntegerSet();
               rqNo.add(in.getInt());
               allStats = false;
               break;

            case TAG_SSRQM_FILTER_RQ_TYPE: 
               if (rqType == null)
                  rqType = new IntegerSet();
               rqType.add(in.getInt());
               allStats = false;
               break;

            case TAG_SSRQM_FILTER_SESSION_ID: 
               if (sessionId == null)
                  sessionId = new DoubleSet();
               sessionId.add(in.getDouble());
               allStats = false;
               break;

            case TAG_SSRQM_FILTER_USER_ID: 
               if (userId == null)
                  userId = new DoubleSet();
               userId.add(in.getDouble());
               allStats = false;
               break;
               
            case TAG_SSRQM_FILTER_UID: 
               if (uid == null)
                  uid = new IntegerSet();
               uid.add(in.getInt());
               allStats = false;
               break;

            case TAG_SSRQM_FILTER_START_TIME: 
               // convert the client's time to server time
               startTime = DateTime.toServerTime(in.getDouble(), this);
               allStats = false;
               break;
   
            case TAG_SSRQM_FILTER_END_TIME: 
               // convert the client's time to server time
               endTime = DateTime.toServerTime(in.getDouble(), this);
               allStats = false;
               break;
   
            case TAG_SSRQM_FILTER_OWNER_ID: 
               if (ownerId == null)
                  ownerId = new DoubleSet();
               ownerId.add(in.getDouble());
               allStats = false;
               break;
   
            case TAG_SSRQM_FILTER_NODE_ID: 
               if (nodeId == null)
                  nodeId = new DoubleSet();
               nodeId.add(in.getDouble());
               allStats = false;
               break;
   
            case TAG_SSRQM_FILTER_CONTEXT_TYPE: 
               // context type 4 selects web requests
               web = (in.getInt() == 4);
               break;
   
        }

      // 4<<20 evaluates to 4,194,304 and is given to the result when it is created.
      RequestResult result = new RequestResult(this, 4<<20);
      TaggedWriter out = result.getWriter();
      RequestMonitor.Stat[] stats = RequestMonitor.getRequests();
      
      for (RequestMonitor.Stat s : stats) {
         // Checked before every stat with a threshold of 1<<20 (1,048,576), so part of the result
         // can be sent while the loop is still adding items.
         result.sendChunkIf(1<<20);
         
         if (allStats)
            s.storeAs(TAG_SSRQM_RESULT_ITEM, out);
         else
            if (s.context != null) {
               boolean found = true;
               // Both branches apply the same filters with one difference: here a web request
               // whose ownerId is 0.0 passes the owner filter. In the plain branch, the ownerId
               // must be in the set.
               if (web) {
                  // A context with no web request yields null here, which excludes the stat.
                  SSContext.WebRequest r = s.context.webContext();
                  if (r == null || 
                     (rqNo != null && ! rqNo.contains(r.requestNo)) || 
                     (rqType != null && ! rqType.contains(r.requestType)) || 
                     (sessionId != null) && ! sessionId.contains(r.sessionId) || 
                     (userId != null) && ! userId.contains(r.userId) || 
                     (uid != null) && ! uid.contains(r.uid) || 
                     ((startTime != 0.0) && startTime < r.createTime) || 
                     ((endTime != 0.0) && endTime >= r.createTime) || 
                     (ownerId != null) && (r.ownerId != 0.0) && ! ownerId.contains(r.ownerId) ||
                     (nodeId != null) && ! nodeId.contains(r.nodeId)
                  ) found = false;
                  
               } else {
                  // A context with no plain request yields null here, which excludes the stat.
                  SSContext.Request r = s.context.requestContext();
                  if (r == null || 
                     (rqNo != null && ! rqNo.contains(r.requestNo)) || 
                     (rqType != null && ! rqType.contains(r.requestType)) || 
                     (sessionId != null) && ! sessionId.contains(r.sessionId) || 
                     (userId != null) && ! userId.contains(r.userId) || 
                     (uid != null) && ! uid.contains(r.uid) || 
                     ((startTime != 0.0) && startTime < r.createTime) || 
                     ((endTime != 0.0) && endTime >= r.createTime) || 
                     (ownerId != null) && ! ownerId.contains(r.ownerId) ||
                     (nodeId != null) && ! nodeId.contains(r.nodeId)
                  ) found = false;
               }
               if (found) 
                  s.storeAs(TAG_SSRQM_RESULT_ITEM, out);
            }
      }
      
      // Sends whatever the loop has written that has not already been sent in chunks.
      result.sendResult();
   }

}
