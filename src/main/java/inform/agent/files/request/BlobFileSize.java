/*
 * Looks up the stored blob path of one row for a file field and replies with that file's size as
 * eight little-endian bytes.
 */
package inform.agent.files.request;

import inform.adt.LittleEndian;
import inform.adt.Strings;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.types.BlobValueId;
import inform.agent.files.BFS;

/*
    вход: BlobValueId - ссылка на содержимое поля типа "blob"
    выход: размер файла (long), 0 если путь к файлу не задан
*/
public class BlobFileSize extends Request
{
    public BlobFileSize(RequestHeader rq)
    {
        super(rq, RequestDuration.DATA_ACCESS);
    }

    @Override
    public void execute() throws Throwable
    {
        BlobValueId blobId = new BlobValueId(getRequestContent());

        TableDescriptor table = TableDescriptor.get(blobId.getTableId());
        FieldDescriptor field = table.getExistingFieldDescriptor(blobId.getFieldId());
        // Validates the field as a blob storage field before any connection is opened.
        BFS.checkBlobFSField(table, field);
        long blobSize;
        DatabaseConnection connection = table.getDatabaseDescriptor().connect(this, "BlobFileSize");
        try
        {
            String blobPoint = BFS.selectBlobPath(null, connection, table, field, blobId.getRowId());
            // A row with no path counts as size zero rather than as an error.
            if(Strings.isVoid(blobPoint))
                blobSize = 0;
            else
                blobSize = BFS.getFileSize(field, blobPoint);
            connection.commit();
        }
        finally
        {
            // Closed even when the path lookup or the size query throws.
            connection.close();
        }

        sendResult(LittleEndian.longToBinary(blobSize));
    }
}
