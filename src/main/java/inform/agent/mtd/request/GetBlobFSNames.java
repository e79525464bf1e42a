/*
 * Returns the mount names reported by Core.blobfs, each written as a separate string field under
 * tag 1 in array order. The request content is never read.
 */
package inform.agent.mtd.request;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;

/**
 *         GetBlobFSNames
 *         =============
 * 
 *         Remarks:
 * 
 *         Get configured blobfs mount names.
 *         This functions returns list of mount names as string fields.
 */

public class GetBlobFSNames extends Request
    {

    private static final int TAG_MOUNT_NAME = 1;

    public GetBlobFSNames(RequestHeader rq)
        {
        super(rq, RequestDuration.SHORT);
        }

    @Override
    public void execute() throws Throwable
        {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        TaggedWriter out = new TaggedWriter(result);

        // An empty array produces an empty response body.
        String[] names = Core.blobfs.getMountNames();
        for (String name : names)
            {
            out.putString(TAG_MOUNT_NAME, name);
            }
        out.flush();

        // Passing size() limits the reply to the bytes actually written, not the whole internal
        // buffer.
        sendResult(result.internalBuffer(), result.size());
        }
    }
