/*
 * Builds a form for viewing from the request header's node id and returns its content as a tagged
 * stream under tag 1.
 */
package inform.agent.mtd.request;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.mtd.obj.DForm;

/**
 * Получение контента формы. <HEADER> Идентификатор узла формы берётся из заголовка запроса.
 * 
 * Возвращаемое значение-поток: данные формы
 */
public class GetFormContent extends Request
    {

    public static final int TAG_GFC_CONTENT = 1;

    public GetFormContent(RequestHeader rq)
        {
        super(rq, RequestDuration.NORMAL);
        }

    @Override
    public void execute() throws Throwable
        {
        final double DOID = getNodeID();
        DForm form = DForm.createFormForViewData(this, DOID);

        ByteArrayOutputStream data = new ByteArrayOutputStream();
        TaggedWriter writer = new TaggedWriter(data);

        // The form writes its content into writer under TAG_GFC_CONTENT. The flush must happen
        // before the buffer is handed to sendResult.
        form.storeTaggedContentAsNonEmptyStream(TAG_GFC_CONTENT, writer);
        writer.flush();
        
        sendResult(data.internalBuffer());
        }

    }
