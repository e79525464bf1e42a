/*
 * Sends a blob to a client that may already hold a copy, and every reply starts with a one-byte
 * result code. If the request gives both the cached size and the Adler-32 checksum, the blob is
 * read once to compare them, and a match answers CACHED with no content. Otherwise a size limit
 * may cut the reply to LIMITED or, in header mode, to the first bytes of the blob. If neither
 * applies, the blob is read a second time and sent as CONTENT followed by its bytes.
 */
package inform.agent.db.request;

import inform.adt.taggedio.TaggedReader;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.BlobDataReader;
import inform.agent.db.types.BlobValueId;

import java.io.InputStream;
import java.util.Arrays;
import java.util.zip.Adler32;

public class GetCachedBlobData extends Request {
	private static final int TAG_CBD_BLOB_SIZE = 1;
	private static final int TAG_CBD_BLOB_CHECKSUM = 2;
	private static final int TAG_CBD_BLOB_ID = 3;
	private static final int TAG_CBD_BLOB_LIMIT = 4;
	
	public static final byte RESULT_CODE_LIMITED = -1;
	public static final byte RESULT_CODE_CONTENT = 0;
	public static final byte RESULT_CODE_CACHED = 1;
	public static final byte RESULT_CODE_HEADER = 2;

	private final boolean blobHeaderMode;
	
	public GetCachedBlobData(RequestHeader rq, boolean blobHeaderMode) {
		super(rq, RequestDuration.DATA_ACCESS);
		this.blobHeaderMode = blobHeaderMode;
	}

	@Override
	public void execute() throws Throwable {
	    TaggedReader in = createRequestContentReader();
    
	    int size = 0;
	    long checkSum = 0;
	    boolean isSize = false;
	    boolean isCheckSum = false;
	    BlobValueId blobId = null;
	    int limit = 0;
	    while (in.getNextTag() != 0) {
	    	switch (in.getCurrentTag()) {
	    	case TAG_CBD_BLOB_SIZE:
	    		size = in.getInt();
	    		isSize = true;
	    		break;	    		
	    	case TAG_CBD_BLOB_CHECKSUM:
	    		// Read as unsigned so it compares directly with Adler32.getValue, which lies in 0
	    		// to 2^32-1.
	    		checkSum = in.getUnsignedInt();
	    		isCheckSum = true;
	    		break;	    		
	    	case TAG_CBD_BLOB_ID:
	    		blobId = new BlobValueId(in.getRaw());
	    		break;
	    	case TAG_CBD_BLOB_LIMIT:
	    		limit = in.getInt();
	    		break;
	    	}
	    }
	    
	    byte[] blobHeader = null;
	    boolean sendHeader = false;
	    BlobDataReader blobData = new BlobDataReader(getRequestSessionID(), this, limit > 0);
	    try {
		    
			// Both size and checksum must be present; either one alone skips the comparison.
			if (isSize && isCheckSum) {
			    int blobSize = 0;
			    Adler32 blobCheckSum = new Adler32();
	
			    InputStream blobIn = blobData.readData(null, getNodeID(), blobId);
			    try {
			    	if (limit > 0) {
			    		long bs = blobData.getBlobSize();
			    		// In header mode an oversized blob is still read to the end here, so a
			    		// matching cached copy answers CACHED before the header is offered.
			    		if (bs > limit) {
			    			if (!blobHeaderMode) {
				    			byte[] result = new byte[] { RESULT_CODE_LIMITED };
				    			sendResult(result);
				    			return;
			    			}
			    			sendHeader = true;  // blob exceeds the limit: reply with its header instead of the content
			    		}
			    	}
			    	
				    if (blobIn != null) {
						byte[] buffer = new byte[4096];
						int bytesReaden;
						do {
						    bytesReaden = blobIn.read(buffer);
						    if (bytesReaden > 0) {
						    	blobSize += bytesReaden;
						    	blobCheckSum.update(buffer, 0, bytesReaden);
						    	// Only the first read is kept, so the header holds at most 4096
						    	// bytes and may be shorter if the stream returned fewer.
						    	if (blobHeaderMode && blobHeader == null) blobHeader = Arrays.copyOf(buffer, bytesReaden);
						    }
						    idle();
						} while (bytesReaden > -1);
				    }
			    } finally {
					if (blobIn != null) blobIn.close();
			    }
			    // For example, a client that sends size 10 and the checksum of exactly those 10
			    // bytes gets back the single byte 1 and nothing else.
			    if (blobSize == size && blobCheckSum.getValue() == checkSum) {
				    byte[] result = new byte[] { RESULT_CODE_CACHED };
			    	sendResult(result);
				    return;
			    }
			    // An empty blob leaves blobHeader null, so the request falls through to the second
			    // read.
			    if (blobHeaderMode && sendHeader && blobHeader != null) {
				    byte[] result = new byte[] { RESULT_CODE_HEADER };
				    sendChunk(result);
				    sendResult(blobHeader);				
				    return;
			    }
			}
	    	
		    // The blob is read again here because the checksum pass, when taken, used up its
		    // stream.
		    InputStream blobIn = blobData.readData(null, getNodeID(), blobId);
		    try {
		    	
		    	if (blobIn != null && limit > 0) {
		    		long bs = blobData.getBlobSize();
		    		if (bs > limit) {
		    			// Header mode sends the HEADER code followed by the bytes of the first
		    			// non-empty read.
		    			if (blobHeaderMode) {
						    byte[] buffer = new byte[4096];
						    int bytesReaden;
						    do {
						    	bytesReaden = blobIn.read(buffer);
								if (bytesReaden > 0) {
								    byte[] result = new byte[] { RESULT_CODE_HEADER };
								    sendChunk(result);
									sendResult(buffer, bytesReaden);
									return;
								}
						    	idle();
						    } while (bytesReaden > -1);
					    	return;
		    			}
		    			byte[] r = new byte[] { RESULT_CODE_LIMITED };
						sendResult(r);
						return;
		    		}
		    	}
		    	
			    // The CONTENT code goes out as its own chunk before any blob bytes; a null stream
			    // leaves only the code and the closing result.
			    byte[] result = new byte[] { RESULT_CODE_CONTENT };
			    sendChunk(result);
			    if (blobIn != null) {
					byte[] buffer = new byte[4096];
					int bytesReaden;
					do {
					    bytesReaden = blobIn.read(buffer);
					    if (bytesReaden > 0) sendChunk(buffer, bytesReaden);					    
					    idle();
					} while (bytesReaden > -1);
			    }
		    } finally {
				if (blobIn != null) blobIn.close();
		    }
		    sendResult();
	    } finally {
	    	blobData.release();
	    }
	}
}
