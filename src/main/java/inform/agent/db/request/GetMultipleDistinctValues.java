/*
 * Runs the inherited distinct-values query once per ITEM in the request and streams each answer
 * back as a chunk tagged with the current value id. The ID and DB_ID tags set state for every
 * later ITEM, so they must come before the items they belong to.
 */
package inform.agent.db.request;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;

public class GetMultipleDistinctValues extends GetDistinctValues {

	public
	GetMultipleDistinctValues(RequestHeader rq)
		{
		super(rq);
		}

	@Override
	public void 
	execute()
		throws Throwable
		{
		double databaseId = 0.0;
		TaggedReader stream = null;
		result = new RequestResult(this, 8192);
		out = result.getWriter();
		InformException exception = null;
        TaggedReader in = createRequestContentReader();
        while(in.next()) {
            switch(in.getCurrentTag()) {
            	case TAG_MULTIPLEDISTINCTVALUES_ID: {
            		this.valueId = in.getInt();
            		} continue;
            	case TAG_MULTIPLEDISTINCTVALUES_DB_ID: {
            			databaseId = in.getDouble();
            		} continue;
            	// A failing item does not stop the others. Only the first InformException is kept
            	// and rethrown after all items, and in that case the final sendResult is skipped.
            	case TAG_MULTIPLEDISTINCTVALUES_ITEM: {
            		try {
            			execute(databaseId, in.getStreamReader());
            		}catch(InformException e) { if (exception == null) exception = e; }
            		} continue;
            	}
            }
        if(null != exception) throw exception;
        result.sendResult();
		}

	/**
	 * Each inherited result is wrapped with the value id that was current when it was produced and
	 * sent at once.
	 */
	@Override
	protected void
	returnResult(byte [] buffer, int bufferLen) throws Exception {
		out.putInt32(TAG_MULTIPLEDISTINCTVALUES_ID, valueId);
		out.putRaw(TAG_MULTIPLEDISTINCTVALUES_ITEM, buffer, bufferLen);
		result.sendChunk();
	}

    private final int                   TAG_MULTIPLEDISTINCTVALUES_ID            = 1;
    private final int                   TAG_MULTIPLEDISTINCTVALUES_DB_ID         = 2;
    private final int                   TAG_MULTIPLEDISTINCTVALUES_ITEM        	 = 3;
    

	private int valueId = 0;
	private RequestResult result;
	private TaggedWriter out;
}
