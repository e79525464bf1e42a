/*
 * Generates values for fields of the table given by the request node and returns them. Tag 1 opens
 * a generator entry carrying its kind, and tags 2 and 3 fill the field id and name of the latest
 * entry. The list then generates its values and stores them into the reply writer.
 */
package inform.agent.db.request;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.FieldValueGenerator;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;

public class GenerateFieldValue extends Request 
{
    private static class Arg
    {
	int generator = 0;
	int fieldId = 0;
	String name = null;
    }

    public GenerateFieldValue(RequestHeader rq) 
    {
	super(rq, RequestDuration.DATA_ACCESS);
    }

    @Override
    public void execute() throws Throwable 
    {
	TaggedReader in = createRequestContentReader();

	double tableId = getNodeID();
	FieldValueGenerator generatorList = new FieldValueGenerator(tableId, getRequestSessionID());
	FieldValueGenerator.Generator inputArg = null;
	while (in.next())
	    switch (in.getCurrentTag()) {
	    case 1:
		inputArg = new FieldValueGenerator.Generator();
		generatorList.add(inputArg);
		inputArg.generator = in.getInt();
		break;
	    case 2:
		// Tags 2 and 3 that arrive before any tag 1 are ignored.
		if (inputArg != null) inputArg.fieldId = in.getInt();
		break;
	    case 3:
		if (inputArg != null) inputArg.name = in.getString();
		break;
	    }

	RequestResult result = new RequestResult(this);
	TaggedWriter out = result.getWriter();

	// Generation runs only after every entry is read, so the list is complete before store writes
	// it.
	generatorList.generate(ssContext, this);
	generatorList.store(out);

	result.sendResult();
    }
}
