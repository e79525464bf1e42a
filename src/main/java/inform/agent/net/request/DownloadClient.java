/*
 * Serves a client-update file from the patch directory, either streamed as raw chunks or, when the
 * client asks for mirrors and mirrors are configured, as a tagged reply naming the file's relative
 * path and each mirror. execute reads the request tags and checks the path against the canonical
 * patch root. It then builds one of the two replies and records an audit event through
 * writeAuditEvent. In the chunked branch the event is written before the closing result; in the
 * mirror branch it is written after the result.
 */
package inform.agent.net.request;

import inform.adt.Strings;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.CoreConsts;
import inform.agent.Ini;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.mtd.AuditJournal;

import java.io.File;
import java.io.FileInputStream;

/**
 * Загрузка файла клиента на компьютер для обновления версии
 */
public class DownloadClient extends Request {

    public DownloadClient(RequestHeader rq) {
        super(rq, RequestDuration.NORMAL);
    }


    @Override
    public void execute() throws Throwable {
        TaggedReader in = createRequestContentReader();

        String path = null;
        int maj = 0, min = 0, rel = 0;
        boolean mirrors = false;

        // Tags 1, 2 and 3 carry the major, minor and release numbers of the target version, tag 5
        // the file path, and tag 8 is a flag whose value is not read; other tags fall through the
        // switch, and a repeated tag overwrites the earlier value.
        while (in.next()) {
            switch (in.getCurrentTag()) {
                case 1:
                    maj = in.getInt();
                    break;

                case 2:
                    min = in.getInt();
                    break;

                case 3:
                    rel = in.getInt();
                    break;

                case 5:
                    path = in.getAnsi();
                    break;

                case 8:
                    mirrors = true;
                    break;
            }
        }

        if (path == null) {
            sendError("Не задан файл обновления клиента", null);
            return;
        }

        File file = new File(path);
        // The separator is appended so that a sibling directory sharing the root's prefix fails
        // the prefix test; for example a root of /patch would otherwise accept /patch2/a.zip.
        String patchRoot = new File(Ini.PatchPath).getCanonicalPath();
        if (!patchRoot.endsWith(File.separator))
            patchRoot += File.separator;
        // Canonical paths resolve '..' and links before the comparison, so the file must lie under
        // the patch root, be a regular file and be readable.
        if (!file.getCanonicalPath().startsWith(patchRoot) || !file.isFile() || !file.canRead()) {
            sendError("Файл не существует или не доступен для чтения", path);
            return;
        }

        long start = System.currentTimeMillis();

        // Mirrors are used only when the request set tag 8 and the setting holds a non-blank
        // value; otherwise the file itself is streamed.
        if (mirrors && !Strings.isVoid(Ini.UpdateMirrors)) {
            // mirroring variant
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            TaggedWriter writer = new TaggedWriter(output);

            writer.putSignature();

            String root = new File(Ini.PatchPath).getAbsolutePath();
            // The relative path is cut from the request path by the length of the absolute patch
            // root plus one separator, so it relies on the request path starting with that exact
            // root text; for example root /srv/patch and path /srv/patch/x/c.zip give x/c.zip.
            writer.putAnsi(5, path.substring(root.length() + 1));
            // The setting is a '|'-separated list, and each entry becomes its own tag 8 value, in
            // order.
            for (String m : Ini.UpdateMirrors.split("\\|")) {
                writer.putAnsi(8, m);
            }

            writer.flush();
            sendResult(output.internalBuffer(), output.size());

            writeAuditEvent(maj, min, rel, start, "запросил список зеркал для обновления");

        } else {
            FileInputStream stream = new FileInputStream(file);

            try {
                // read the file
                byte[] chunk = new byte[1024];
                int chunkSize;

                // Reads in 1 KB pieces until end of stream; a zero-length read sends nothing.
                while ((chunkSize = stream.read(chunk)) >= 0) {
                    if (chunkSize == 0) continue;
                    sendChunk(chunk, chunkSize);
                }

            } finally {
                stream.close();
            }

            writeAuditEvent(maj, min, rel, start, "произвел обновление");
            // The empty result comes after all chunks and closes the reply.
            sendResult();
        }
    }


    /**
     * Records an event only when the events journal marks event 0 as auditable; the stop time is
     * taken now, so the span covers the whole transfer, and the remark names the user's current
     * version and the requested target version.
     */
    private void writeAuditEvent(int maj, int min, int rel, long start, String act) {
        AuditJournal journal = new AuditJournal(AuditJournal.Journal.EVENTS);
        if (journal.containsAuditableEvent(0)) {
            AuditJournal.EventParams p = new AuditJournal.EventParams();
            p.startTime = start;
            p.stopTime = System.currentTimeMillis();
            p.loginId = client().getLoginId();
            p.userId = client().getUserId();
            p.remark = String.format("Пользователь %s %s клиента с версии %s до версии %d.%d.%d",
                    client().getUserName(), act, client().getVersion().toString(), maj, min, rel);
            p.code = 5;
            p.nodeId = CoreConsts.SERVER_NODE_ID;

            journal.registrateEvent(ssContext, p);
        }

    }
}
