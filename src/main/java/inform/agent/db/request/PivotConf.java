/*
 * Serves a batch of pivot configuration commands against the pivot configuration journal: read,
 * store, delete, rename, reorder and mark as default. The request is a sequence of top-level tags
 * handled one after another. Read commands add one nested record per configuration to the reply,
 * and the other commands only change the journal. The journal's enabled state is checked before
 * anything is read and again after each command. Once it is off, the reply gets the disabled
 * marker and the remaining commands are not processed. Write calls receive the request itself,
 * while reads receive only the session context.
 */
package inform.agent.db.request;

import inform.adt.LittleEndian;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.mtd.AuditJournal;

import java.util.ArrayList;

public class PivotConf extends Request {

    /**
     * Top-level tags: the commands read from the request, plus CONFIG and DISABLED, which are
     * written to the reply.
     */
    public static final int TAG_PCR_GET_CONFIG = 1;
    public static final int TAG_PCR_SET_CONFIG = 2;
    public static final int TAG_PCR_DEL_CONFIG = 3;
    public static final int TAG_PCR_CONFIG = 4;
    public static final int TAG_PCR_DISABLED = 5;
    public static final int TAG_PCR_RENAME_CONFIG = 7;
    public static final int TAG_PCR_NEW_NAME = 8;
    public static final int TAG_PCR_RESORT = 9;
    public static final int TAG_PCR_DEF_CONF = 10;

    /**
     * Tags inside one nested configuration record. They reuse the top-level numbers but are read
     * from and written to a separate nested stream.
     */
    public static final int TAG_PF_CONF_ID = 1;
    public static final int TAG_PF_USER_ID = 2;
    public static final int TAG_PF_OWNER_ID = 3;
    public static final int TAG_PF_CONTROL_ID = 4;
    public static final int TAG_PF_NAME = 5;
    public static final int TAG_PF_CONTENT = 6;
    public static final int TAG_PF_SORT = 7;
    public static final int TAG_PF_DEF_CONF = 8;

    public PivotConf(RequestHeader rq) {
        super(rq, RequestDuration.DATA_ACCESS);
    }

    @Override
    public void execute() throws Throwable {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        TaggedWriter out = new TaggedWriter(result);
        AuditJournal pivotConf = AuditJournal.createPivotConfJournal();
        // If the journal is off from the start, no request content is read and the reply holds
        // only the disabled marker.
        if (pivotConf.isEnabled()) {
            TaggedReader in = createRequestContentReader();
            TaggedReader stream;
            while (in.next()) {
                switch (in.getCurrentTag()) {
                    case TAG_PCR_GET_CONFIG: {
                        stream = in.getStreamReader();
                        // The user id defaults to the caller's, so a query without a user tag
                        // reads the caller's own configurations. Unknown nested tags are ignored.
                        AuditJournal.PivotConfParam param = new AuditJournal.PivotConfParam();
                        param.userId = getUserID();
                        while (stream.next()) {
                            switch (stream.getCurrentTag()) {
                                case TAG_PF_CONF_ID: param.configId = stream.getDouble(); break;
                                case TAG_PF_USER_ID: param.userId = stream.getDouble(); break;
                                case TAG_PF_OWNER_ID: param.formId = stream.getDouble(); break;
                                case TAG_PF_CONTROL_ID: param.controlId = stream.getDouble(); break;
                            }
                        }
                        AuditJournal.PivotConf[] config = pivotConf.readPivotConfig(ssContext, param);
                        // If reading switched the journal off, break leaves the switch and the
                        // check below writes the disabled marker. A null result uses continue,
                        // which skips that check and moves to the next command.
                        if (!pivotConf.isEnabled()) break;
                        if (config == null) continue;
                        for (AuditJournal.PivotConf f : config) {
                            // Each configuration is packed into its own tagged buffer and appended
                            // under tag 4, so the client can split records by that tag. The fields
                            // are written in the fixed order of the record tags.
                            ByteArrayOutputStream recordBuffer = new ByteArrayOutputStream();
                            TaggedWriter recordWriter = new TaggedWriter(recordBuffer);
                            recordWriter.putDouble(TAG_PF_CONF_ID, f.recordID);
                            recordWriter.putDouble(TAG_PF_USER_ID, f.userId);
                            recordWriter.putDouble(TAG_PF_OWNER_ID, f.formId);
                            recordWriter.putDouble(TAG_PF_CONTROL_ID, f.controlId);
                            recordWriter.putString(TAG_PF_NAME, f.name);
                            recordWriter.putRaw(TAG_PF_CONTENT, f.content);
                            recordWriter.putDouble(TAG_PF_SORT, f.sort);
                            recordWriter.putBool(TAG_PF_DEF_CONF, f.defConf);
                            recordWriter.flush();
                            out.putRaw(TAG_PCR_CONFIG, recordBuffer.internalBuffer(), recordBuffer.size());
                        }
                        break;
                    }
                    case TAG_PCR_SET_CONFIG: {
                        stream = in.getStreamReader();
                        // Fields absent from the nested stream keep the values of a new PivotConf.
                        // The exception is the user id, which defaults to the caller.
                        AuditJournal.PivotConf f = new AuditJournal.PivotConf();
                        f.userId = getUserID();
                        while (stream.next()) {
                            switch (stream.getCurrentTag()) {
                                case TAG_PF_CONF_ID: f.recordID = stream.getDouble(); break;
                                case TAG_PF_USER_ID: f.userId = stream.getDouble(); break;
                                case TAG_PF_OWNER_ID: f.formId = stream.getDouble(); break;
                                case TAG_PF_CONTROL_ID: f.controlId = stream.getDouble(); break;
                                case TAG_PF_NAME: f.name = stream.getString(); break;
                                case TAG_PF_CONTENT: f.content = stream.getRaw(); break;
                                case TAG_PF_SORT: f.sort = stream.getDouble(); break;
                                case TAG_PF_DEF_CONF: f.defConf = stream.getBoolean(); break;
                            }
                        }
                        pivotConf.storePivotConf(ssContext, f, this);
                        break;
                    }
                    case TAG_PCR_DEL_CONFIG: {
                        // The payload is a raw block of little-endian doubles, one configuration
                        // id per 8 bytes.
                        double[] config = LittleEndian.toDoubleArray(in.getRaw());
                        pivotConf.deletePivotConfig(ssContext, config, this);
                        break;
                    }
                    case TAG_PCR_RENAME_CONFIG: {
                        // The record id is the current tag's value, and the new name is read from
                        // tag 8.
                        double recordID = in.getDouble();
                        String name = in.getString(TAG_PCR_NEW_NAME);
                        pivotConf.renamePivotConf(ssContext, recordID, name, this);
                        break;
                    }
                    case TAG_PCR_RESORT: {
                        // Each nested entry supplies an id and a sort value by tag. All entries
                        // are collected and passed to the journal in one update call.
                        ArrayList<AuditJournal.PivotConf> config = new ArrayList<>();
                        stream = in.getStreamReader();
                        while (stream.next()) {
                            AuditJournal.PivotConf f = new AuditJournal.PivotConf();
                            f.recordID = stream.getDouble(TAG_PF_CONF_ID);
                            f.sort = stream.getDouble(TAG_PF_SORT);
                            config.add(f);
                        }
                        AuditJournal.PivotConf[] pivotConfig= new AuditJournal.PivotConf[config.size()];
                        pivotConf.updatePivotConfigSorting(ssContext, config.toArray(pivotConfig), this);
                        break;
                    }
                    case TAG_PCR_DEF_CONF: {
                        // Each nested entry sets or clears the default flag of one configuration,
                        // with one journal call per entry.
                        stream = in.getStreamReader();
                        while (stream.next()) {
                            new AuditJournal.PivotConf();
                            double recordID = stream.getDouble(TAG_PF_CONF_ID);
                            boolean defConf = stream.getBoolean(TAG_PF_DEF_CONF);
                            pivotConf.setDefPivotConf(ssContext, recordID, defConf);
                        }
                        break;
                    }
                }
                // This check runs after every command, so a journal switched off mid-batch stops
                // the loop with the disabled marker in the reply.
                if (!pivotConf.isEnabled()) {
                    out.putEmpty(TAG_PCR_DISABLED);
                    break;
                }
            }
        } else {
            out.putEmpty(TAG_PCR_DISABLED);
        }
        out.flush();
        sendResult(result.internalBuffer(), result.size());
    }
}
