package inform.agent.files;

import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.adt.ReadOnDemandFileInputStream;
import inform.adt.Strings;
import inform.adt.collections.DoubleHash;
import inform.adt.collections.Hashing;
import inform.agent.BinFileName;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.ServerSideHost;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.commit.AuditModification;
import inform.agent.db.commit.TableDataAudit;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.types.DataType;
import inform.agent.db.utils.SqlStringBuilder;
import inform.agent.scripts.SSContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Blob storage for FILE fields: it writes files under a mount point and keeps the relative path in
 * the record. The instance holds per-transaction lists of paths to delete on commit and on
 * rollback, so one instance serves one transaction at a time.
 */
public class BFS {
    /**
     * Количество папок для распределения файлов по хэшу id записи
     */
    private static final int HASH_SIZE = 809;

    /**
     * Расширение блоб-файла
     */
    public static final String BFS_EXT = ".blob";

    public static final String ERROR_ABSENT_BLOB_FILE = "В хранилище отсутствует блоб-файл ";

    /**
     * Использовать жесткие ссылки при загрузке файлов
     */
    public static boolean useHardLink = true;

    /**
     * Обобщающее исключение модуля
     */
    public static class BFSException extends InformException {
        /**
         * Путь к файлу
         */
        private final String fullPath;

        /**
         * Конструктор
         * @param message - сообщение исключения
         * @param fullPath - путь к файлу
         */
        public BFSException(String message, String fullPath) {
            super(message);
            this.fullPath = fullPath;
        }

        @Override
        public String toString() {
            if(Strings.isVoid(fullPath))
                return super.toString();
            return super.toString() + '\n' + "Путь к файлу: " + fullPath + '\n';
        }
    }

    /**
     * Проверка правильности настройки поля blob-файла
     * @param table - таблица с полем
     * @param field - поле blob-файла
     */
    public static void checkBlobFSField(TableDescriptor table, FieldDescriptor field) {
        String mountPoint = field.getBlobFS();
        if(Strings.isVoid(mountPoint)) {
            String msg = "Не задано место хранения блоб файлов"
                    + "( таблица: " + table.getCaption()
                    + " [" + NumberConverter.doubleToString(table.getNodeId()) + "]"
                    + ",  поле: " + field.getCaption() + "[" + field.getId() + "]";
            throw new InformException(msg);
        }
        if(!Core.blobfs.hasMountPoint(mountPoint)) {
            String msg = "Не настроено место хранения блоб файлов " + mountPoint
                    + "( таблица: " + table.getCaption()
                    + " [" + NumberConverter.doubleToString(table.getNodeId()) + "]"
                    + ",  поле: " + field.getCaption() + "[" + field.getId() + "]";
            throw new InformException(msg);
        }
    }

    /**
     * Создать блоб файл
     * @param tableId	- id таблицы
     * @param fieldDescriptor - описатель поля с типом FILE
     * @param recordId	- id записи
     * @param content	- содержимое файла
     * @return путь к файлу, null если файл не создан
     * @throws IOException 
     */
    public String insert(double tableId, FieldDescriptor fieldDescriptor, double recordId, byte[] content) throws IOException {
        String point = fieldDescriptor.getBlobFS();
        String blobPoint = createBlob(point,tableId,fieldDescriptor,recordId,content);
        if(!Strings.isVoid(blobPoint)) {
            String blobPath = point + ":/" + blobPoint;
            // A new content-addressed file may already be shared with other records, so a rollback
            // must not delete it.
            if(!isHashingPath(blobPoint)) {
                //добавим файл к удалению на откат
                addRollback(blobPath);
            }
        }
        return blobPoint;
    }

    /**
     * Создать блоб файл
     * @param oldBlobPoint	- путь к старому блоб-файлу
     * @param tableId	- id таблицы
     * @param fieldDescriptor - описатель поля с типом FILE
     * @param recordId	- id записи
     * @param content	- содержимое файла
     * @return путь к файлу, null если файл не создан
     * @throws IOException 
     */
    public String modify(String oldBlobPoint, double tableId, FieldDescriptor fieldDescriptor, double recordId, byte[] content) throws IOException {
        String point = fieldDescriptor.getBlobFS();
        String blobPoint = createBlob(point,tableId,fieldDescriptor,recordId,content);
        if(!Strings.isVoid(blobPoint) && !isHashingPath(blobPoint)) {
            //добавим новый файл к удалению на откат
            addRollback(point + ":/" + blobPoint);
        }
        // The old file is deleted only at commit, so a rollback keeps the previous content
        // reachable.
        if(!Strings.isVoid(oldBlobPoint) && !isHashingPath(oldBlobPoint)) {
            //удаляем старый файл
            addCommit(point + ":/" + oldBlobPoint);
        }
        return blobPoint;
    }

    /**
     * Создать блоб файл
     * @param recordId	- id записи
     * @param table - таблица с полем blob-файла
     * @param field - поле blob-файла
     * @param content	- новое содержимое файла
     * @return путь к файлу, null если файл не создан
     * @throws IOException 
     * @throws SQLException 
     */
    public String modify(SSContext ssContext, DatabaseConnection databaseConnection, double recordId, TableDescriptor table, FieldDescriptor field, byte[] content) throws IOException, SQLException
    {
        // The old file is queued for deletion on commit first. Empty or null content then leaves
        // the field with no file and returns null.
        delete(ssContext, databaseConnection, table, field, recordId);
        if(content == null || content.length == 0)
            return null;
        return insert(table.getNodeId(), field, recordId, content);
    }

    /**
     * Создать структуру директорий
     *
     * @param path куда создавать
     * @param mountPoint точка монтирования, проверяется что она смонтирована
     */
    private static void createFolders(File path, String mountPoint)
    {
        if(path.exists()) {
            return;
        }

        Core.blobfs.checkNFSMounted(mountPoint);

        if(!path.mkdirs()) {
            Core.logger.error("Невозможно создать папку '" + path.getAbsolutePath() + "\"");
        }

    }

    /**
     * Загрузка файла в хранилище
     * @param ssContext контекст выполнения
     * @param host сервер БД - для ожидания завершения длинной операции
     * @param databaseConnection соединение с БД
     * @param modify - выполнить замену существующего файла
     * @param recordId - id записи
     * @param table - таблица с полем blob-файла
     * @param field - поле blob-файла
     * @param digest - контрольная сумма файла (SHA-1)
     * @return относительный путь к файлу в хранилище
     * @throws IOException ошибка ввода-вывода
     * @throws SQLException ошибка базы данных
     */
    public String upload(SSContext ssContext,
                         ServerSideHost host,
                         DatabaseConnection databaseConnection,
                         boolean modify,
                         double recordId,
                         TableDescriptor table,
                         FieldDescriptor field,
                         byte[] digest) throws IOException, SQLException {

        // A content-addressed file that already exists is reused as is. Returning here also skips
        // deleting the old file even when modify is set.
        if(isStorageContainsHashedBlob(host, table, field, digest))
        {
            /*
                Файл с таким хэш-кодом уже загружен в хранилище, модифицировать запись не нужно
                Возвращаем путь к нему в качестве результата работы
             */
            return digestToBlobPath(table, field, digest);
        }

        //Сперва выполним удаление старого файла, если это указано
        if(modify) {
            // Deletion is only queued in commits and takes effect at commit. The old file stays
            // readable until then.
            delete(ssContext, databaseConnection, table, field, recordId);
        }

        if(host != null)
        {
            host.idle();
        }

        MessageDigest md;
        try
        {
            md = MessageDigest.getInstance("SHA-1");
        }
        catch(NoSuchAlgorithmException e)
        {
            throw InformException.wrap(e);
        }

        // путь к загружаемому файлу
        String tempPath = field.getBlobFS() + ":/" + getFullTempPath(table, field, digest);
        // путь к загружаемому файлу на файловой системе
        String sourceFile = Core.blobfs.resolvePath(tempPath);
        String fixFilePath = sourceFile + BFS_EXT;

        File uploadedFilePath = new File(sourceFile + BFS_EXT);

        // флаг требуемого переименования загружаемого файла
        boolean needFix = !uploadedFilePath.exists();
        String openMode;
        if(needFix){
            // требуется переименование
            openMode = "rw";
            uploadedFilePath = new File(sourceFile);
        } else {
            // переименование уже выполнено в прошлом - "чтение"
            openMode = "r";
        }

        try(RandomAccessFile uploadedFile = new RandomAccessFile(uploadedFilePath, openMode))
        {
            boolean checkHash = true;
            // In non-hashed mode, once a hard link has been made from a fixed temp file within
            // this transaction, the hash was already checked on that first pass, so re-reading it
            // is skipped.
            if( !field.isHashedBlobFs() && useHardLink && fixedFiles != null && fixedFiles.containsKey(fixFilePath)) {
                checkHash = false;
            }

            if(checkHash) {
                // Сперва проверим, что пришедший файл не дефектный
                md.reset();
                byte[] chunk = new byte[1024 * 1024];
                while(true) {
                    if(host != null) {
                        host.idle();
                    }
                    int size = uploadedFile.read(chunk);
                    if(size < 0) {
                        /*
                            Файл считан до конца
                            Проверим, что полученная контрольная сумма совпадает с исходной
                         */
                        byte[] uploadedDigest = md.digest();

                        // An upload whose digest differs from the one passed in is rejected. The
                        // temp file is left in place for cleanupTemp.
                        if(!Arrays.equals(digest, uploadedDigest)) {
                            /*
                                Данные повреждены - генерируется исключение
                             */
                            throw new BFSException("Контрольная сумма блоб-файла не совпадает с переданной", sourceFile).detail(tempPath);

                        }

                        break;
                    } else if(size == 0) {
                        continue;
                    }

                    md.update(chunk, 0, size);
                }
            }


            // Определим путь к файлу в файловом хранилище
            String digestText = field.isHashedBlobFs() ? Strings.bytes2hex(digest) : null;
            String name = getBlobFileName(recordId, digestText);
            String blobPoint = name;
            StringBuilder blobPointBuilder = new StringBuilder();
            getBlobPath(blobPointBuilder, table.getNodeId(), field, recordId, digestText);
            String mountPoint = field.getBlobFS();
            File path = new File(Core.blobfs.resolvePath(mountPoint + ":/" + blobPointBuilder));
            createFolders(path, mountPoint);

            // Free-name search: the first try is the bare name, then the update clause moves to
            // name_0, name_1, and so on. In hashed mode the first pass always returns, so the
            // suffix never applies.
            for(int i = 0; i < Integer.MAX_VALUE; blobPoint = name + "_" + i, i++) {
                if(host != null) {
                    host.idle();
                }
                File file = new File(path, blobPoint + BFS_EXT);
                if(field.isHashedBlobFs()) {
                    /*
                        Поле, для храниения файлов, использует режим хранения блоб-файлов по контрольной сумме
                     */
                    blobPointBuilder.append('/').append(blobPoint).append(BFS_EXT);
                    // The stream is closed before the move because an open handle can block a
                    // rename on some platforms.
                    uploadedFile.close();
                    if(!file.exists()) {
                        /*
                            Если такой файл уже существует, ничего делать не нужно, т.к. в нем такое же содержимое
                         */
                        Files.move(uploadedFilePath.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
                    }
                    return blobPointBuilder.toString();
                }
                if(file.exists()) {
                    /*
                        Файл с таким именем существует, создадим новое имя файла
                     */
                    continue;
                }

                blobPointBuilder.append('/').append(blobPoint).append(BFS_EXT);
                String result = blobPointBuilder.toString();
                String blobPath = field.getBlobFS() + ":/" + result;
                // The rollback entry is queued before the file exists, so a failure after this
                // point still removes whatever was linked.
                addRollback(blobPath);

                if(useHardLink) {
                    if(fixedFiles == null)
                         fixedFiles = new HashMap<>();
                    fixedFiles.put(fixFilePath, fixFilePath);
                    File fixFile = new File(fixFilePath);
                    uploadedFile.close();
                    if(needFix) {
                        // Any stale .blob file left at the fixed path is removed first, so that
                        // the rename cannot fail on an existing target.
                        deleteFile(fixFile);
                        uploadedFilePath.renameTo(fixFile);
                    }
                    // The stored file is a hard link to the fixed temp file. Both names share one
                    // copy of the data until cleanupTemp ages out the temp name.
                    FileHardLink.createHardLink(file.getAbsolutePath(), fixFile.getAbsolutePath());
                } else {
                    uploadedFile.close();
                    if(!uploadedFilePath.renameTo(file)) {
                        throw new IOException("Не удалось переименовать файл \"" + uploadedFilePath.getPath()
                                + "\" в \"" + file.getPath() + "\"");
                    }
                }
                // This applies to the File object whose path was renamed away when needFix was
                // true, so here it may refer to a path that no longer exists.
                uploadedFilePath.setReadOnly();
                return result;
            }
            /*
                Обработка должна завершиться до окончания списка
             */
            return null;
        }
    }

    /**
     * Перенос файла в файловое хранилище
     * @param ssContext контекст выполнения
     * @param host сервер БД - для ожидания завершения длинной операции
     * @param databaseConnection соединение с БД
     * @param modify - выполнить замену существующего файла
     * @param recordId - id записи
     * @param table - таблица с полем blob-файла
     * @param field - поле blob-файла
     * @param uploadedFilePath - путь к файлу для переноса
     * @param uploadedFile - открытый файл для переноса
     * @param digest - контрольная сумма файла в текстовом виде
     * @return относительный путь к файлу в хранилище
     * @throws IOException ошибка ввода-вывода
     * @throws SQLException ошибка базы данных
     */
    private String replicate(SSContext ssContext,
                             ServerSideHost host,
                             DatabaseConnection databaseConnection,
                             boolean modify,
                             double recordId,
                             TableDescriptor table,
                             FieldDescriptor field,
                             File uploadedFilePath,
                             RandomAccessFile uploadedFile,
                             String digest) throws IOException, SQLException {

        //Сперва выполним удаление старого файла, если это указано
        if(modify) {
            // As in upload, the old file is queued for deletion on commit and is not removed
            // immediately.
            delete(ssContext, databaseConnection, table, field, recordId);
        }

        if(host != null) {
            host.idle();
        }

        // Определим путь к файлу в файловом хранилище
        String name = getBlobFileName(recordId, digest);
        StringBuilder blobPointBuilder = new StringBuilder();
        getBlobPath(blobPointBuilder, table.getNodeId(), field, recordId, digest);
        String blobPointPath = blobPointBuilder.toString();
        String mountPoint = field.getBlobFS();
        File path = new File(Core.blobfs.resolvePath(mountPoint + ":/" + blobPointPath));

        createFolders(path, mountPoint);

        String blobPoint = name;
        for(int i = 0; i < Integer.MAX_VALUE; blobPoint = name + "_" + i, i++)
        {
            if(host != null) {
                host.idle();
            }

            File file = new File(path, blobPoint + BFS_EXT);

            if(field.isHashedBlobFs())
            {
                /*
                    Поле, для храниения файлов, использует режим хранения блоб-файлов по контрольной сумме
                 */

                String result = blobPointPath + "/" + blobPoint + BFS_EXT;

                // In hashed mode an existing file with the same digest name is assumed identical
                // and kept. The temp file is then deleted by fixate.
                if(!file.exists())
                {
                    /*
                        Если такой файл уже существует, ничего делать не нужно, т.к. в нем такое же содержимое
                     */

                    uploadedFile.close();
                    if(!uploadedFilePath.renameTo(file)) {
                        throw new IOException("Не удалось переименовать файл \"" + uploadedFilePath.getPath()
                                + "\" в \"" + file.getPath() + "\"");
                    }
                    uploadedFilePath.setReadOnly();
                }

                return result;
            }

            if(file.exists()) {
                /*
                    Файл с таким именем существует, создадим новое имя файла
                 */
                continue;
            }

            String result = blobPointPath + "/" + blobPoint + BFS_EXT;

            String blobPath = field.getBlobFS() + ":/" + result;
            addRollback(blobPath);

            uploadedFile.close();
            if(!uploadedFilePath.renameTo(file)) {
                throw new IOException("Не удалось переименовать файл \"" + uploadedFilePath.getPath()
                        + "\" в \"" + file.getPath() + "\"");
            }
            uploadedFilePath.setReadOnly();

            return result;
        }

        /*
            Обработка должна завершиться до окончания списка
         */

        return null;
    }

    /**
     * удаление блоб-файлов
     * @param ssContext контекст выполнения
     * @param connection соединение с БД
     * @param table - таблица с полем BLOB_FILE
     * @param recordId - id записи
     * @throws SQLException
     */
    public void delete(SSContext ssContext, DatabaseConnection connection, TableDescriptor table, double recordId) throws SQLException {
        if(!table.isHasBlobFile())
            return;
        SqlStringBuilder sql = new SqlStringBuilder();
        sql.append("select");
        char comma = ' ';
        ArrayList<FieldDescriptor> fields = new ArrayList<FieldDescriptor>();
        for(FieldDescriptor field : table.getFields())
            if(field.getType() == DataType.FILE && !Strings.isVoid(field.getBlobFS())) {
                fields.add(field);
                sql.append(comma).append(field);
                comma = ',';
            }
        sql.append(" from ").appendFull(table).append(" T where T.").append(table.getRecordIdField()).append("=?");
        PreparedStatement statement = connection.prepareStatement("BFS.delete record blobs", sql.toString());
        try {
            // This covers every FILE field that has a storage configured. A null or empty value in
            // the database is simply skipped.
            statement.setDouble(1, recordId);
            ResultSet fetch = statement.executeQuery(ssContext);
            try {
                while(fetch.next()) {
                    int index = 1;
                    for(FieldDescriptor field : fields) {
                        String blobPoint = fetch.getString(index++);
                        if(!Strings.isVoid(blobPoint) && !fetch.wasNull()) {
                            if(!isHashingPath(blobPoint)) {
                                addCommit(field.getBlobFS() + ":/" + blobPoint);
                            }
                        }
                    }
                }
            } finally {
                fetch.close();
            }
        } finally {
            statement.close();
        }

    }

    /**
     * Выборка пути блоб-файла
     * @param ssContext контекст выполнения
     * @param connection соединение с БД
     * @param table - таблица с полем blob-файла
     * @param field - поле blob-файла
     * @param recordId - id записи
     * @return путь к файлу или null
     * @throws SQLException
     */
    public static String selectBlobPath(SSContext ssContext, DatabaseConnection connection, TableDescriptor table, FieldDescriptor field, double recordId) throws SQLException {
        if(!table.isHasBlobFile()) {
            return null;
        }
        SqlStringBuilder sql = new SqlStringBuilder();
        sql.append("select ").append(field);
        sql.append(" from ").appendFull(table).append(" T where T.").append(table.getRecordIdField()).append("=?");
        // The statement label is reused from delete; it names the statement only and does not
        // change the query.
        PreparedStatement statement = connection.prepareStatement("BFS.delete record blobs", sql.toString());
        try {
            statement.setDouble(1, recordId);
            ResultSet fetch = statement.executeQuery(ssContext);
            try {
                if(fetch.next()) {
                    String blobPoint = fetch.getString(1);
                    // Both a SQL NULL and an empty string mean that the record has no file.
                    if(Strings.isVoid(blobPoint) || fetch.wasNull()) {
                        return null;
                    }
                    return blobPoint;
                }
            } finally {
                fetch.close();
            }
        } finally {
            statement.close();
        }
        return null;
    }

    /**
     * удаление блоб-файла
     * @param ssContext контекст выполнения
     * @param connection соединение с БД
     * @param table - таблица с полем blob-файла
     * @param field - поле blob-файла
     * @param recordId - id записи
     * @throws SQLException
     */
    public void delete(SSContext ssContext, DatabaseConnection connection, TableDescriptor table, FieldDescriptor field, double recordId) throws SQLException {
        String blobPoint = selectBlobPath(ssContext, connection, table, field, recordId);
        if(!Strings.isVoid(blobPoint) && !isHashingPath(blobPoint))
            addCommit(field.getBlobFS() + ":/" + blobPoint);
    }

    /**
     * Подтверждение транзакции
     */
    public void commit()
    {
        // Deletes the replaced files queued for commit, skipping any path also queued for
        // rollback, so a file created and then replaced in the same transaction is not deleted
        // twice by conflicting intent.
        apply(commits, rollbacks);
        commits = null;
        rollbacks = null;
    }

    /**
     * Откат транзакции
     */
    public void rollback()
    {
        // Deletes the files created in this transaction, except those queued for commit. Both
        // lists are reset afterwards, so the instance can start a new transaction.
        apply(rollbacks, commits);
        commits = null;
        rollbacks = null;
    }

    /**
     * Путь к файлу относительно точки монтирования, указанному в поле fieldDescriptor
     * @param fieldDescriptor описатель поля
     * @param blobPath путь к файлу
     * @return путь к файлу в файловой системе ОС
     */
    public static String getResolvedFilePath(FieldDescriptor fieldDescriptor,String blobPath) {
        return Core.blobfs.resolvePath(fieldDescriptor.getBlobFS() + ":/" + blobPath);
    }

    /**
     * Открыть поток для чтения из блоб-файла
     * @param fieldDescriptor - описатель поля с типом FILE
     * @param blobPath - путь к файлу, заданный при создании
     * @return поток для чтения файла
     * @throws FileNotFoundException
     */
    public static InputStream getFileStream(FieldDescriptor fieldDescriptor, String blobPath)
         throws FileNotFoundException
    {
        String mountPoint = fieldDescriptor.getBlobFS() + ":/" + blobPath;
        String filePath = Core.blobfs.resolvePath(mountPoint);
        File file = new File(filePath);
        if(file.exists()) {
            return new ReadOnDemandFileInputStream(mountPoint, file);
        } else {
            throw new BFSException("В хранилище отсутствует блоб-файл " + mountPoint, filePath);
        }
    }

    /**
     * Получить блоб-файл одним куском
     * @param fieldDescriptor - описатель поля с типом FILE
     * @param blobPath - путь к файлу, заданный при создании
     * @return содержимое файла
     * @throws IOException 
     */
    public static byte[] getFileBytes(FieldDescriptor fieldDescriptor, String blobPath)
         throws IOException
    {
        String mountPoint = fieldDescriptor.getBlobFS() + ":/" + blobPath;
        String filePath = Core.blobfs.resolvePath(mountPoint);
        File file = new File(filePath);
        if(file.exists()) {
            //выделим память для чтения всего файла
            byte bytes[] = new byte[(int)file.length()];
            try(InputStream is = new FileInputStream(file)) {
                int readLength = is.read(bytes);
                if(readLength != bytes.length) {
                    throw new BFSException("Размер прочитанных данных не совпадает с файлом "
                        + readLength + " " + bytes.length + " " + mountPoint, filePath);
                }
            }
            return bytes;
        } else {
            throw new BFSException("В хранилище отсутствует блоб-файл " + mountPoint, filePath);
        }
    }

    /**
     * Получить размер блоб-файла
     * @param fieldDescriptor - описатель поля с типом FILE
     * @param blobPath - путь к файлу, заданный при создании
     * @param defaultSize - если файл не найден и значение ненулевое - то возвращать это значение
     * @return размер файла
     */
    public static long getFileSize(FieldDescriptor fieldDescriptor, String blobPath, int defaultSize) throws IOException {
        if(Strings.isVoid(blobPath))
            return 0L;
        String mountPoint = fieldDescriptor.getBlobFS() + ":/" + blobPath;
        String filePath = Core.blobfs.resolvePath(mountPoint);
        File file = new File(filePath);
        if(file.exists()) {
            return file.length();
        } else {
            // A nonzero default hides a missing file. With 0 a missing file throws, while an empty
            // or null path always reports size 0.
            if(defaultSize != 0) {
                return defaultSize;
            }
            throw new BFSException("В хранилище отсутствует блоб-файл " + mountPoint, filePath);
        }
    }

    /**
     * Получить размер блоб-файла
     * @param fieldDescriptor - описатель поля с типом FILE
     * @param blobPath - путь к файлу, заданный при создании
     * @return размер файла
     */
    public static long getFileSize(FieldDescriptor fieldDescriptor, String blobPath)
         throws IOException
    {
        return getFileSize(fieldDescriptor, blobPath, 0);
    }

    /**
     * Зафиксировать список действий для файлов вложения
     * @param list список удаляемых файлов
     * @param skipList список файлов, которые не требуется удалять
     */
    private void apply(ArrayList<String> list, ArrayList<String> skipList)
    {
        // A null list means nothing was queued. The skip check is a linear scan, so the cost is
        // O(n·m) per transaction.
        if(list == null)
            return;
        for(String bp : list) {
            boolean skip = false;
            if(skipList != null) {
                for(String s : skipList) {
                    if(s.equals(bp)) {
                        skip = true;
                        break;
                    }
                }
            }
            if(skip)
                continue;

            File file = new File(Core.blobfs.resolvePath(bp));
            deleteFileSilent(file, "BFS.apply", Ini.TraceBlobFS);
        }
    }

    /**
     * Добавить путь к блоб-файлу для отмены
     * @param blobPoint - путь к блоб файлу
     */
    private void addRollback(String blobPoint)
    {
        if(Strings.isVoid(blobPoint))
            return;
        if(rollbacks == null)
            rollbacks = new ArrayList<String>();
        rollbacks.add(blobPoint);
    }

    /**
     * Добавить путь к блоб-файлу для удаления при подтверждении
     * @param blobPoint - путь к блоб файлу
     */
    private void addCommit(String blobPoint)
    {
        if(Strings.isVoid(blobPoint))
            return;
        if(commits == null)
            commits = new ArrayList<String>();
        commits.add(blobPoint);
    }

    /**
     * Разборка пути файла
     * @param path - путь файла, разбитый на части
     * @return тип пути из PATH_*:
     *         0 - путь пуст
     *         1 - путь неизвестно к чему
     *         2 - первая часть пути похожа на текст
     *         4 - захэшированный путь к папке с полем
     *         8 - захэшированный путь к папке с записью
     */
    private static int whatAPath(String[] path)
    {
        if(path == null || path.length == 0)
            return 0;
        String s = path[0];
        if(Strings.isVoid(s))
            return 0;
        // Classification goes by which path segment starts with an identifier character. "temp"
        // counts as a standard path; any other leading identifier counts as fully hashed. A hashed
        // path has the "sha1" or "unknown" segment third, so it is classified by path[2].
        if(Character.isJavaIdentifierStart(s.charAt(0))) {
            if(s.equalsIgnoreCase("temp"))
                return PATH_STD;
            return PATH_HASHING_ALL;
        } else {
            if(path.length < 3)
                return PATH_STD;
            s = path[1];
            if(Character.isJavaIdentifierStart(s.charAt(0)))
                return PATH_HASHING_TABLE;
            if(path.length < 4)
                return PATH_STD;
            s = path[2];
            if(Character.isJavaIdentifierStart(s.charAt(0)))
                return PATH_HASHING_FIELD;
        }
        return PATH_STD;
    }

    /**
     * Проверка пути blob-файла с хэшированием для одной из составляющих
     * @param path - путь к файлу относительно точки монтирования
     * @return true - файл хранится по хэш-коду
     */
    private static boolean isHashingPath(String path)
    {
        if(Strings.isVoid(path))
            return false;
        // Any of the bits 2, 4 or 8 (mask 14) marks a content-addressed file. Such files are
        // shared between records, so callers never queue them for deletion on commit or rollback.
        return (whatAPath(path.split("/")) & PATH_IS_HASHING) != 0;
    }

    /**
     * Путь, где должен быть размещен файл
     * @param path - добавит строку пути к блоб-файлу в конец буфера
     * @param tableId - id таблицы
     * @param field - поле blob-файла
     * @param recordId - id записи
     * @param digest - контрольная сумма файла (SHA-1) в текстовом виде, если длиннее 4 символов -
     *               используется вместо id записи
     */
    private static void getBlobPath(StringBuilder path, double tableId, FieldDescriptor field, double recordId, String digest)
    {
        // The digest branch builds a path like "<table>/<field>/sha1/a/bc" from the first one and
        // the next two hex characters. Digest text of 4 characters or fewer falls back to the
        // record-id layout.
        if(digest != null && digest.length() > 4) {
            path.append(NumberConverter.doubleToString(tableId))
                .append('/')
                .append(field.getId());
            switch(field.getBlobFSType()) {
            case 1:
                path.append("/sha1/");
                break;
            default:
                path.append("/unknown/");
                break;
            }
            path.append(digest, 0, 1).append('/').append(digest, 1, 3);
        } else {
            // Spreads records over HASH_SIZE subfolders so no directory grows without bound. For
            // example, table 12, field 3 and a hash index of 57 give the path "12/3/57". The
            // remainder can be negative if Hashing.hash returns a negative value.
            int hashIndex = Hashing.hash(recordId) % HASH_SIZE;
            path.append(NumberConverter.doubleToString(tableId))
                .append('/')
                .append(field.getId())
                .append('/')
                .append(hashIndex);
        }
    }

    /**
     * Имя файла, если известен диджест, то это имя
     * @param recordId - id записи
     * @param digest - диджест файла (если изв.)
     * @return имя файла
     */
    private static String getBlobFileName(double recordId, String digest)
    {
        if(digest == null)
            return NumberConverter.doubleToString(recordId);
        return digest;
    }

    /**
     * Получить полный путь к temp-файлу
     *
     * @param table описатель таблицы
     * @param field описатель поля
     * @param digest контрольная сумма файла
     * @return путь/temp-файл
     */
    public static String getFullTempPath(TableDescriptor table, FieldDescriptor field, byte digest[]) {
        // The temp name depends only on the digest, so the same content uploaded twice lands on
        // the same temp file. The "temp" folder is created on demand.
        String name = BinFileName.binToString(digest);
        StringBuilder path = new StringBuilder();
        path.append("temp");
        String mountPoint = field.getBlobFS();
        File file = new File(Core.blobfs.resolvePath(mountPoint + ":/" + path));
        createFolders(file, mountPoint);
        path.append('/').append(name);
        return path.toString();
    }

    /**
     * Преобразование контрольной суммы файла в путь к блоб-файлу
     *
     * @param table описатель таблицы
     * @param field описатель поля
     * @param digest контрольная сумма файла
     * @return путь к блоб-файлу на основе его контрольной сумма
     */
    public static String digestToBlobPath(TableDescriptor table, FieldDescriptor field, byte digest[]) {
        String blobPoint = Strings.bytes2hex(digest);

        // Преобразуем передаваемый путь к файлу в путь к блоб-файлу
        StringBuilder blobPointBuilder = new StringBuilder();
        BFS.getBlobPath(blobPointBuilder, table.getNodeId(), field, 0d, blobPoint);
        blobPointBuilder.append('/').append(blobPoint).append(BFS_EXT);

        return blobPointBuilder.toString();
    }

    /**
     * Проверка наличия в файловом хранилище блоб-файла по его контрольной сумме
     * @param host сервер БД - для ожидания завершения длинной операции
     * @param table таблица - владелец блоб-файла
     * @param field поле - владелец блоб-файла
     * @param digest контрольная сумма блоб-файла
     * @throws IOException ошибка ввода-вывода
     * @return true - блоб-файл загружен
     */
    public static boolean isStorageContainsHashedBlob(ServerSideHost host, TableDescriptor table, FieldDescriptor field, byte digest[]) throws IOException {
        if(!field.isHashedBlobFs()) {
            /*
                Поле не использует хранение блоб-файлов по контрольной сумме
             */
            return false;
        }
        String blobPoint = Strings.bytes2hex(digest);

        // Преобразуем передаваемый путь к файлу в путь к блоб-файлу
        StringBuilder blobPointBuilder = new StringBuilder();
        getBlobPath(blobPointBuilder, table.getNodeId(), field, 0d, blobPoint);


        String mountPoint = field.getBlobFS() + ":/" + blobPointBuilder;
        String filePath = Core.blobfs.resolvePath(mountPoint);
        File path = new File(filePath);
        File file = new File(path, blobPoint + BFS_EXT);
        if(!file.exists()) {
            return false;
        }


        // The existing file is re-hashed on every check, so the cost of the check grows with the
        // file size.
        try(RandomAccessFile stream = new RandomAccessFile(file, "r")) {
            byte[] existingDigest = getDigest(host, stream);
            if(!Arrays.equals(digest, existingDigest)) {
                /*
                    ошибка целостности в хранилище - файл на диске поврежден
                    генерируется исключение
                 */
                throw new BFSException("Нарушена целостность блоб-файла в хранилище", filePath).detail(mountPoint);
            }
        }

        return true;
    }

    /**
     * Отложенная запись обновленных файлов
     * @param host сервер БД - для ожидания завершения длинной операции
     * @param table таблица с полем blob-файла
     * @param field поле,  описатель поля blob-файла
     * @param content - содержимое файла
     * @param size размер содержимого
     * @return хэш обновленного файла
     * @throws IOException ошибка ввода-вывода
     */
    public static byte[] setTempBlob(ServerSideHost host, TableDescriptor table, FieldDescriptor field, byte[] content, int size)
            throws IOException {
         if(content == null) {
             return null;
         }

        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-1");
        } catch(NoSuchAlgorithmException e) {
            throw InformException.wrap(e);
        }
        md.reset();
        md.update(content, 0, size);
        byte[] digest = md.digest();
        if(host != null) {
            host.idle();
        }

        if(isStorageContainsHashedBlob(host, table, field, digest)) {
            /*
                Файл с таким хэш-кодом уже загружен в хранилище, модифицировать запись не нужно
                Возвращаем путь к нему в качестве результата работы
             */
            return digest;
        }

        String blobPath = field.getBlobFS() + ":/" + getFullTempPath(table, field, digest);
        String filePath = Core.blobfs.resolvePath(blobPath);

        // A temp file left by an earlier attempt with the same digest is reused if its content
        // still hashes to the digest. Otherwise it is overwritten below.
        if(field.isHashedBlobFs()) {
            File file = new File(filePath);
            if(file.exists()) {
                try(RandomAccessFile stream = new RandomAccessFile(file, "r")) {
                    byte[] existingDigest = getDigest(host, stream);
                    if(Arrays.equals(digest, existingDigest)) {
                        return digest;
                    } else {
                        Core.logger.warn("[BFS]" + "Нарушена целостность блоб-файла во временном хранилище: " + blobPath);
                    }
                }
            }
        }

        try (RandomAccessFile stream = new RandomAccessFile(filePath, "rw")) {
            if(host != null) {
                host.idle();
            }
            stream.write(content, 0, size);
            if(host != null) {
                host.idle();
            }
            // Opening in "rw" mode does not truncate the file, so a longer leftover file keeps its
            // tail. The setLength call trims it to size.
            if(stream.length() != size) {
                if(host != null) {
                    host.idle();
                }
                Core.logger.warn("[BFS]" + "Не совпадают размеры файла("
                        + stream.length() + ") и данных(" + size + ") при формировании временного блоб-файла "
                        + blobPath);
                stream.setLength(size);
                if(host != null) {
                    host.idle();
                }
            }
        }

        return digest;
    }

    /**
     * Чтение блоб-файла из потока для расчета его хэш-суммы
     * @param host сервер БД - для ожидания завершения длинной операции
     * @param content поток содержимого
     * @return контрольная сумма файла
     * @throws IOException ошибка ввода-вывода
     */
    public static byte[] uploadBlobDigest(ServerSideHost host, RandomAccessFile content) throws IOException {
        if(content == null) {
            return null;
        }
        // Rewinds first, so the digest always covers the whole file whatever was read from it
        // before.
        content.seek(0);
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-1");
        } catch(NoSuchAlgorithmException e) {
            throw InformException.wrap(e);
        }
        md.reset();
        byte[] chunk = new byte[1024 * 1024];
        while(true) {
            if(host != null) {
                host.idle();
            }
            int size = content.read(chunk);
            if(size < 0) {
                return md.digest();
            } else if(size == 0) {
                continue;
            }
            md.update(chunk, 0, size);
        }
    }

    /**
     * Загрузка блоб-файла по контрольной сумме
     * @param host сервер БД - для ожидания завершения длинной операции (если null - не ожидать)
     * @param table таблица - владелец блоб-файла
     * @param field поле - владелец блоб-файла
     * @param digest контрольная сумма файла
     * @param content поток содержимого
     * @return адрес записи в блоб-файле (null - файл не базировался на контрольной сумме)
     * @throws IOException ошибка ввода-вывода
     */
    public static String uploadHashedBlob(ServerSideHost host, TableDescriptor table, FieldDescriptor field,
            byte[] digest, RandomAccessFile content) throws IOException {
        if(!field.isHashedBlobFs()) {
            /*
                Поле не использует хранение блоб-файлов по контрольной сумме
             */
            return null;
        }
        String blobPoint = Strings.bytes2hex(digest);

        // Преобразуем передаваемый путь к файлу в путь к блоб-файлу
        StringBuilder blobPointBuilder = new StringBuilder();
        getBlobPath(blobPointBuilder, table.getNodeId(), field, 0d, blobPoint);

        String mountPoint = field.getBlobFS();
        File path = new File(Core.blobfs.resolvePath(mountPoint + ":/" + blobPointBuilder));
        File file = new File(path, blobPoint + BFS_EXT);

        if(!file.exists()) {
            /*
                Файл с таким диджестом не существует
                Сформируем файл по содержимому передаваемого потока
             */

            createFolders(path, mountPoint);

            content.seek(0);
            try(RandomAccessFile stream = new RandomAccessFile(file.getAbsolutePath(), "rw")) {
                byte[] chunk = new byte[1024 * 1024];
                // The target is pre-sized to the source length before copying. The source is
                // rewound first because it may have been read already.
                stream.setLength(content.length());
                while(true) {
                    if(host != null) {
                        host.idle();
                    }
                    int size = content.read(chunk);
                    if(size < 0) {
                        if(host != null) {
                            host.idle();
                        }
                        break;
                    } else if(size == 0) {
                        continue;
                    }
                    stream.write(chunk, 0, size);
                }
            }
        }

        blobPointBuilder.append('/').append(blobPoint).append(BFS_EXT);
        return blobPointBuilder.toString();
    }

    /**
     * Отложенная запись обновленных файлов
     * @param host сервер БД - для ожидания завершения длинной операции
     * @param table таблица с полем blob-файла
     * @param field поле,  описатель поля blob-файла
     * @param digest контрольная сумма блоб-файла
     * @param content данные файла
     * @throws IOException ошибка ввода-вывода
     */
    public static void uploadTempBlob(ServerSideHost host,
                                      TableDescriptor table,
                                      FieldDescriptor field,
                                      byte[] digest,
                                      RandomAccessFile content) throws IOException {
        content.seek(0);

        if(host != null) {
            host.idle();
        }

        // Определим путь к временному файлу

        String blobPath = field.getBlobFS() + ":/" + getFullTempPath(table, field, digest);
        String filePath = Core.blobfs.resolvePath(blobPath);

        try (RandomAccessFile stream = new RandomAccessFile(filePath, "rw")) {
            byte[] chunk = new byte[1024 * 1024];
            // Same pre-size and copy as uploadHashedBlob, but into the temp folder and without
            // checking the digest.
            stream.setLength(content.length());
            while(true) {
                if(host != null) {
                    host.idle();
                }
                int size = content.read(chunk);
                if(size < 0) {
                    if(host != null) {
                        host.idle();
                    }
                    break;
                } else if(size == 0) {
                    continue;
                }
                stream.write(chunk, 0, size);
            }
        }
    }

    /**
     * Перенос файла в хранилище блоб-файлов
     * @param host сервер БД - для ожидания завершения длинной операции
     * @param table таблица с полем blob-файла
     * @param field поле,  описатель поля blob-файла
     * @param filePath путь к файлу
     * @return диджест переданого файла
     * @throws IOException ошибка ввода-вывода
     */
    public static byte[] moveFile(ServerSideHost host, TableDescriptor table, FieldDescriptor field, String filePath)
            throws IOException {

        // The source file is hashed first and then renamed into the temp folder under its digest
        // name. The rename fails across file systems, which raises an error.
        File file = Core.mountfs.resolve(new File(filePath));
        RandomAccessFile content = new RandomAccessFile(file, "r");
        byte digest[];
        try {
            digest = getDigest(host, content);
        } finally {
            content.close();
        }

        if(host != null) {
            host.idle();
        }

        String blobPath = field.getBlobFS() + ":/" + getFullTempPath(table, field, digest);
        File file2 = Core.blobfs.resolve(new File(blobPath));
        if(!file.renameTo(file2)) {
            throw new InformException("Не удалось переименовать файл \"" + file.getPath()
                    + "\" в \"" + file2.getPath() + "\"");
        }
        return digest;
    }

    /**
     * Чтение блоб-файла из потока для расчета его хэш-суммы
     * @param host сервер БД - для ожидания завершения длинной операции
     * @param content поток содержимого
     * @return контрольная сумма файла
     * @throws IOException ошибка ввода-вывода
     */
    public static byte[] getDigest(ServerSideHost host, RandomAccessFile content) throws IOException {
        if(content == null) {
            return null;
        }
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-1");
        } catch(NoSuchAlgorithmException e) {
            throw InformException.wrap(e);
        }
        md.reset();
        byte[] chunk = new byte[1024 * 1024];
        while(true) {
            if(host != null) {
                host.idle();
            }
            // A zero-byte read is retried; only a negative result ends the stream. The hash covers
            // the stream from its current position, which is not rewound here.
            int size = content.read(chunk);
            if(size < 0) {
                return md.digest();
            } else if(size == 0) {
                continue;
            }
            md.update(chunk, 0, size);
        }
    }

    /**
     * Создать блоб файл
     * @param mountPoint	- точка монтирования хранилища
     * @param tableId	- id таблицы
     * @param fieldDescriptor - описатель поля с типом FILE
     * @param recordId	- id записи
     * @param content	- содержимое файла
     * @return путь к файлу, null если файл не создан
     * @throws IOException 
     */
    private static String createBlob(String mountPoint,double tableId,FieldDescriptor fieldDescriptor,double recordId, byte[] content) throws IOException
    {
        if(content == null)
            return null;
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-1");
        } catch(NoSuchAlgorithmException e) {
            throw InformException.wrap(e);
        }
        // Hashes the whole content in memory. The digest decides the name only when the field uses
        // hashed storage.
        byte[] digest = md.digest(content);
        String digestText = fieldDescriptor.isHashedBlobFs() ? Strings.bytes2hex(digest) : null;
        String name = getBlobFileName(recordId, digestText);
        StringBuilder blobPointBuilder = new StringBuilder();
        getBlobPath(blobPointBuilder, tableId, fieldDescriptor, recordId, digestText);
        File path = new File(Core.blobfs.resolvePath(mountPoint + ":/" + blobPointBuilder));
        createFolders(path, mountPoint);
        String blobPoint = name;
        for(int i = 0; i < Integer.MAX_VALUE; i++) {
            File file = new File(path, blobPoint + BFS_EXT);

            // In non-hashed mode an existing file is never overwritten; a suffixed name is tried
            // instead. In hashed mode an existing file is reused without being compared.
            if(!file.exists()) {
                try(FileOutputStream stream = new FileOutputStream(file)) {
                    stream.write(content);
                    stream.flush();
                }

                blobPointBuilder.append('/').append(blobPoint).append(BFS_EXT);
                return blobPointBuilder.toString();
            } else if(fieldDescriptor.isHashedBlobFs()) {
                blobPointBuilder.append('/').append(blobPoint).append(BFS_EXT);
                return blobPointBuilder.toString();
            } else {
                blobPoint = name + "_" + i;
            }
        }
        return null;	//Обработка должна завершиться до окончания списка
    }

    /**
     * Текущие файлы вложений для зкоммита
     */
    private ArrayList<String> commits = null;

    /**
     * Текущие файлы вложений для отката
     */
    private ArrayList<String> rollbacks = null;

    private HashMap<String, String> fixedFiles = null;

    /**
     * Заполнение списка файлов, содержащихся в указанной папке хранилища (с учетом подкаталогов)
     * @param blobPoint точка монтирования хранилища
     * @param blobPath путь к папке относительно точки монтирования
     * @param files словарь для заполнения
     */
    private static void enumerateFiles(String blobPoint, String blobPath, HashMap<String, FileUse> files) {
        File blobFolder = new File(Core.blobfs.resolvePath(blobPoint + ":/" + blobPath));

        // по пути к записи не находится папка с файлами?
        if(!blobFolder.exists() || !blobFolder.isDirectory())
            return;

        enumerateFolderFiles(blobFolder, blobPath, files);
    }

    /**
     * Заполнение списка файлов, содержащихся в указанной папке и ее подкаталогах
     * @param folder папка
     * @param folderName путь к папке в БД
     * @param files словарь для заполнения
     */
    private static void enumerateFolderFiles(File folder, String folderName, HashMap<String, FileUse> files)
    {
        String[] children = folder.list();
        if(children == null)
            return;
        for(String childName : children) {
            File child = new File(folder, childName);
            if(!child.exists())
                continue;
            if(child.isDirectory()) {
                enumerateFolderFiles(child, folderName + "/" + childName, files);
            } else if(child.isFile()) {
                files.put(folderName + "/" + childName, new FileUse(child));
            }
        }
    }

    /**
     * Интервал хранения невалидных файлов 24 часа
     */
    public static final long FILE_OBSOLETE_INTERVAL = 24L * 60L * 60L * 1000L;

    /**
     * Интервал хранения загруженных файлов 3 дня
     */
    public static final long UPLOAD_OBSOLETE_INTERVAL = 3L * 24L * 60L * 60L * 1000L;

    /**
     *
     * @param file файл для проверки и удаления
     * @param obsoleteInterval интервал, по истечению которого разрешается удаление файла
     * @return true - если файл был удален
     */
    public static boolean cleanupFile(File file, long obsoleteInterval)
    {
        if(!file.exists())
            return false;
        // Age is measured from the last modification. For example, a file modified 25 hours ago
        // passes the 24-hour limit.
        long lifeTime = System.currentTimeMillis() - file.lastModified();
        if(lifeTime > obsoleteInterval) {
            /*
                файл пора удалить
             */
            return file.setWritable(true) && file.delete();
        } else {
            return false;
        }
    }

    /**
     * Удаление невалидных файлов из временной папки
     *
     * @param host сервер БД
     */
    public static void cleanupTemp(ServerSideHost host)
    {
        // пробежимся по всем имеющимся точкам монтирования
        String mountNames[] = Core.blobfs.getMountNames();
        for(String mountPoint : mountNames) {
            if(host != null) {
                host.idle();
            }
            // определим путь к временной папке
            String temp = Core.blobfs.resolvePath(mountPoint + ":/temp");
            File tempFolder = new File(temp);

            // отсутствует папка для временного хранения?
            if(!tempFolder.exists() || !tempFolder.isDirectory()) {
                continue;
            }

            // получим список файлов в заданной папке
            String[] files = tempFolder.list();

            if(files == null)
                continue;

            for(String name : files) {
                if(host != null) {
                    host.idle();
                }

                // игнорируем файлы, кроме бинарных или у которых нет расширения вообще
                int extIndex = name.lastIndexOf('.');
                String ext;
                // Only names with no extension or with .blob are processed. Names without an
                // extension are bare uploads and expire after 24 hours; .blob files are fixed
                // links and are kept for 3 days.
                if(extIndex >= 0 && !(ext = name.substring(extIndex)).equalsIgnoreCase(BFS_EXT)) {
                    continue;
                }

                File file = new File(tempFolder, name);
                if(!file.isFile())
                    continue;
                if(extIndex < 0) {
                    // удаляем некорректный бинарный файл
                    cleanupFile(file, FILE_OBSOLETE_INTERVAL);
                } else {
                    cleanupFile(file, UPLOAD_OBSOLETE_INTERVAL);
                }
            }
        }
    }

    private static class Idler
    {
        /**
         * Интервал по умолчанию
         */
        static final int TIMEOUT = 500;

        final ServerSideHost host;
        long checkTime = 0;

        Idler(ServerSideHost host)
        {
            this.host = host;
        }

        /**
         * Calls host.idle at most once every TIMEOUT ms unless forced. The first call always goes
         * through because checkTime starts at 0.
         */
        void process(boolean force)
        {
            if(host != null) {
                long time = System.currentTimeMillis();
                if(checkTime == 0 || force || time - checkTime >= TIMEOUT) {
                    checkTime = time;
                    host.idle();
                }
            }
        }

        void process()
        {
            process(false);
        }

        void text(String text) throws Exception
        {
            if(host != null) {
                host.putRequestStateText(text);
                host.putRequestStateProgressMin(0);
                host.putRequestStateProgressMax(0);
                process(true);
            }
        }

        void progressRange(String text, int min, int max) throws Exception
        {
            if(host != null) {
                host.putRequestStateText(text);
                host.putRequestStateProgressMin(min);
                host.putRequestStateProgressMax(max);
                process(true);
            }
        }

        void progress(int value) throws Exception
        {
            if(host != null) {
                host.putRequestStateProgressPosition(value);
                process(false);
            }
        }
    }

    /**
     * Предел количества значений в предикате IN одного запроса
     */
    private static final int IN_COUNT_LIMIT = 1000;

    /**
     * At most 100000 detail lines are sent per category; a trailing "..." marks that the list was
     * cut.
     */
    private static final int DIAGNOSTIC_SEND_LIMIT = 100000;// на клиента отсылаем максимум 100000 сообщений по каждой проверке отдельно
    public static final int TAG_FILE_SIZE = 1; // размер файла
    public static final int TAG_CHUNK_SIZE = 2; // размер чанка
    public static final int TAG_HASHSUM = 3; // хэш-сумма файла
    public static final int TAG_FIELD_ID = 4; // идентификатор поля вложения
    public static final int TAG_CHUNKHASH = 5; // хэш чанка
    public static final int TAG_CHUNK = 6; // поток с  данными блоб файла
    public static final int TAG_CHUNK_OFFSET = 7; // смещение чанка
    public static final int TAG_RECORD_ID = 8; // идентификатор записи
    public static final int TAG_GETALLCHUNKS = 9; // получить целиком все чанки указанного файла
    public static final int TAG_CHUNK_DATA = 10; // данные чанка
    public static final int TAG_PROGRESS = 11; // ход выполнения


    // тип пути к блоб-файлу, возвращаемый whatAPath

    /**
     * Стандартный путь
     */
    private static final int PATH_STD           =  1;

    /**
     * Первая часть пути похожа на текст
     */
    private static final int PATH_HASHING_ALL   =  2;

    /**
     * Захэшированный путь к папке с полем
     */
    private static final int PATH_HASHING_TABLE =  4;

    /**
     * Захэшированный путь к папке с записью
     */
    private static final int PATH_HASHING_FIELD =  8;

    /**
     * Маска признаков хранения файла по хэш-коду
     */
    private static final int PATH_IS_HASHING    = 14;

    /**
     * Ссылка на блоб-файл
     */
    public static class BlobRef {
        public final String ref;

        public BlobRef(String ref) {
            this.ref = ref;
        }
    }

    public static class BlobDigest {
        public final byte[] digest;

        public BlobDigest(byte[] digest) {
            this.digest = digest;
        }
    }

    /**
     * Информация о реплицируемом блоб-файле
     */
    public static class ReplicationBlobFile implements DoubleHash.Entry {
        /**
         * Таблица блоб-файла
         */
        final TableDescriptor table;

        /**
         * Поле блоб-файла
         */
        final FieldDescriptor field;

        /**
         * Идентифиатор записи блоб-файла
         */
        final double recordId;

        /**
         * Временный файл блоб-файла
         */
        File tempFile;

        String uploadedPoint = null;

        /**
         * Загружаемый блоб-файл
         */
        RandomAccessFile uploadedFile;

        /**
         * Вычисление хэш-кода SHA-1
         */
        final MessageDigest md;

        public byte[] digest = null;

        public ReplicationBlobFile(TableDescriptor table, FieldDescriptor field, double recordId) throws NoSuchAlgorithmException {
            this.field = field;
            this.table = table;
            this.recordId = recordId;
            md = MessageDigest.getInstance("SHA-1");
        }

        /**
         * Получает инфо об имени файла и поле-владельце
         * @return строка со сведениями о файле
         */
        public String logInfo() {
            StringBuilder msg = new StringBuilder();
            msg.append("Таблица: ").append(table.toString()).append(" Поле: ");
            field.toLogString(msg);
            msg.append(" Запись: ").append(NumberConverter.doubleToString(recordId));
            return msg.toString();
        }

        /**
         * Создать временный блоб файл
         *
         * @return признак успешного создания файла
         */
        private static boolean  createTempBlobFile(File file) {
            try {
                return file.createNewFile();
            } catch(Exception e) {
                throw InformException.wrap(e, "createTempBlobFile: " + file.getAbsolutePath());
            }

        }

        /**
         * Запись очередной порции данных во временный файл с расчетом хэш-суммы
         *
         * @param chunk данные
         * @throws IOException if an I/O error occurs.
         */
        public void writeFile(byte[] chunk) throws IOException {

            // The temp file is opened lazily on the first chunk, after the field's storage setup
            // has been checked.
            if(uploadedFile == null) {

                /*
                    Прежде чем начать сохранять файл
                    убедимся, что у текущей таблицы проходят проверки полей, связанные с блоб-файлами
                 */
                checkBlobFSField(table, field);

                /*
                    Проверим, что существует точка монтирования для записи блоб-файла
                 */
                String mountPoint = field.getBlobFS();
                String temp = Core.blobfs.resolvePath(mountPoint + ":/temp/");
                File tempFilePath = new File(temp);
                createFolders(tempFilePath, mountPoint);

                String middle = NumberConverter.doubleToString(table.getNodeId()) + "_" + field.getId() + "-" + NumberConverter.doubleToString(recordId) + "_";
                String prefix = temp + middle;

                // The temp name is "<table>_<field>-<record>_<i>.blob". createNewFile reserves the
                // name atomically, so concurrent writers each get a distinct i.
                for(int i = 0; i < Integer.MAX_VALUE; i++) {
                    String tempPath = prefix + i + BFS_EXT;
                    tempFile = new File(tempPath);
                    Core.logger.info("ReplicationBlobFile: try create {}", tempPath);

                    if(createTempBlobFile(tempFile)) {
                        uploadedFile = new RandomAccessFile(tempFile, "rw");
                        break;
                    }
                }

                if(uploadedFile == null) {
                    throw new InformException("Не возможно создать временный файл " + prefix + BFS_EXT);
                }
            }

            uploadedFile.write(chunk);
            md.update(chunk, 0, chunk.length);
        }

        public void endWrite() throws IOException {
            // Trims anything beyond the bytes written, then finishes the digest. endWrite must
            // come before fixate, which uses the digest.
            uploadedFile.setLength(uploadedFile.getFilePointer());
            digest = md.digest();
            Core.logger.info("ReplicationBlobFile: write {}", tempFile.getPath());
        }

        public String fixate(SSContext ssContext, ServerSideHost host, DatabaseConnection databaseConnection, BFS bfs, boolean modify) throws IOException, SQLException {
            if(uploadedFile != null && tempFile != null) {
                String digestText = field.isHashedBlobFs() ? Strings.bytes2hex(digest) : null;
                // replicate renames the temp file into storage, so the later delete of tempFile
                // only removes it when the rename did not happen.
                uploadedPoint = bfs.replicate(ssContext, host, databaseConnection, modify, recordId, table, field, tempFile, uploadedFile, digestText);
                Core.logger.info("ReplicationBlobFile: move {} to {}", tempFile.getPath(), uploadedPoint);
                uploadedFile.close();
                uploadedFile = null;
                deleteFileSilent(tempFile, "ReplicationBlobFile.fixate", Ini.TraceBlobFS);
                tempFile = null;
                return uploadedPoint;
            }
            return null;
        }

        public void rollback() throws IOException {
            if(uploadedFile == null) {
                if(tempFile != null)
                    deleteFileSilent(tempFile, "ReplicationBlobFile.rollback n1", Ini.TraceBlobFS);
                tempFile = null;
                return;
            }
            try {
                uploadedFile.close();
                uploadedFile = null;
            } finally {
                if(tempFile != null)
                    deleteFileSilent(tempFile, "ReplicationBlobFile.rollback n2", Ini.TraceBlobFS);
                tempFile = null;
                // A file already moved into storage is removed on rollback unless it is
                // content-addressed and may be shared.
                if(!Strings.isVoid(uploadedPoint) && !isHashingPath(uploadedPoint)) {
                    // Преобразуем передаваемый путь к файлу в путь к блоб-файлу

                    String blobFsPath = field.getBlobFS() + ":/" + uploadedPoint;
                    File file = new File(Core.blobfs.resolvePath(blobFsPath));
                    deleteFileSilent(file, "ReplicationBlobFile.rollback n3", Ini.TraceBlobFS);
                }

                uploadedPoint = null;
            }
        }

        public void close() throws IOException {
            if(uploadedFile == null) {
                if(tempFile != null)
                    deleteFileSilent(tempFile, "ReplicationBlobFile.close n1", Ini.TraceBlobFS);
                tempFile = null;
                return;
            }
            try {
                uploadedFile.close();
                uploadedFile = null;
            } finally {
                if(tempFile != null)
                    deleteFileSilent(tempFile, "ReplicationBlobFile.close n2", Ini.TraceBlobFS);
                // close keeps the stored file and only discards temp state; Replica.commit relies
                // on this.
                tempFile = null;
                uploadedPoint = null;
            }
        }

        @Override
        public double key() {
            return recordId;
        }
    }

    public static class ReplicationBlobFileRecords {
        public final FieldDescriptor field;

        public final DoubleHash<ReplicationBlobFile> records = new DoubleHash<>();

        public ReplicationBlobFileRecords(FieldDescriptor field) {
            this.field = field;
        }
    }

    public static class ReplicationBlobFileTable implements DoubleHash.Entry {
        public final TableDescriptor table;
        public final ArrayList<ReplicationBlobFileRecords> fields = new ArrayList<>();

        public ReplicationBlobFileTable(TableDescriptor table) {
            this.table = table;
        }

        @Override
        public double key() {
            return table.getNodeId();
        }
    }

    public static class Replica {
        public final DoubleHash<ReplicationBlobFileTable> tables = new DoubleHash<>();

        public ReplicationBlobFile getFile(TableDescriptor tableInfo, int fieldId, double recordId) {
            ReplicationBlobFileTable table = tables.get(tableInfo.getNodeId());
            if(table != null) {
                for(ReplicationBlobFileRecords field : table.fields) {
                    if(field.field.getId() == fieldId) {
                        return field.records.get(recordId);
                    }
                }
            }
            return null;
        }

        public void commit() {
            for(ReplicationBlobFileTable table : tables) {
                for(ReplicationBlobFileRecords field : table.fields) {
                    for(ReplicationBlobFile file : field.records) {
                        try {
                            file.close();
                        } catch(Throwable t) {
                            Core.logger.error(null, t);
                        }
                    }
                }
            }
        }

        public void rollback() {
            for(ReplicationBlobFileTable table : tables) {
                for(ReplicationBlobFileRecords field : table.fields) {
                    for(ReplicationBlobFile file : field.records) {
                        try {
                            file.rollback();
                        } catch(Throwable t) {
                            Core.logger.error(null, t);
                        }
                    }
                }
            }
        }

        public ReplicationBlobFile addFile(TableDescriptor tableInfo, int fieldId, double recordId) throws NoSuchAlgorithmException {
            ReplicationBlobFileTable table = tables.get(tableInfo.getNodeId());
            if(table == null) {
                table = new ReplicationBlobFileTable(tableInfo);
                tables.add(table);
            }

            ReplicationBlobFileRecords field = null;
            for(ReplicationBlobFileRecords f : table.fields) {
                if(f.field.getId() == fieldId) {
                    field = f;
                    break;
                }

            }
            if(field == null) {
                field = new ReplicationBlobFileRecords(tableInfo.getExistingFieldDescriptor(fieldId));
                table.fields.add(field);
            }

            ReplicationBlobFile rbf = field.records.get(recordId);
            if(rbf != null) {
                // Each record may be registered only once per field within a replica.
                throw new IllegalStateException();
            }
            rbf = new ReplicationBlobFile(tableInfo, tableInfo.getExistingFieldDescriptor(fieldId), recordId);
            field.records.add(rbf);
            return rbf;
        }
    }

    /**
     * Информация о блоб-файле для проверки целостности
     */
    public static class FileRec {
        /**
         * Путь к файлу (наименование с хранилищем)
         */
        final String fileName;

        /**
         * Идентификатор записи
         */
        final double recordID;

        /**
         * Идентификатор поля
         */
        final int fieldID;

        /**
         * Конструктор описателя файла
         * @param fileName путь к файлу
         * @param recordID идентификатор записи
         * @param fieldID идентификатор поля
         */
        public FileRec(String fileName, double recordID, int fieldID) {
            this.fileName = fileName;
            this.recordID = recordID;
            this.fieldID = fieldID;
        }
    }

    /**
     * Описатель файла для проверки целостности
     */
    public static class FileUse {
        /**
         * Файл для проверки
         */
        final File file;

        /**
         * Счетчик ссылок на файл
         */
        int useCount = 0;

        /**
         * Конструктор описателя файла
         * @param file файл
         */
        public FileUse(File file)
        {
            this.file = file;
        }
    }

    /**
     * Проверка целостности файлового хранилища для полей таблицы
     * @param ssContext контекст выполнения
     * @param connection соединение с БД
     * @param table таблица с полями BLOB_FILE
     * @param fsName имя файлового хранилища
     * @param fields список проверяемых полей
     * @param cleanup true - режим очистки, false - только проверка
     * @param checkSum true - проверять контрольные суммы файлов
     * @param delWaste true - удалить неиспользуемые файлы
     * @param clearRefs true - удалить ссылки на файлы, которые отсутствуют
     * @param host хост сервера БД - для ожидания завершения длинного вызова и вывода протокола
     * @throws Throwable ошибка
     */
    public static void cleanup(
            SSContext ssContext,
            DatabaseConnection connection,
            TableDescriptor table,
            String fsName,
            ArrayList<FieldDescriptor> fields,
            boolean cleanup,
            boolean checkSum,
            boolean delWaste,
            boolean clearRefs,
            ServerSideHost host) throws Throwable
    {
        Idler idler = new Idler(host);

        // Подготавливаем запрос для определения файлов, которые должны быть в файловом хранилище
        SqlStringBuilder sql = new SqlStringBuilder();
        sql.append("select");
        char comma = ' ';
        FieldDescriptor pk = table.getRecordIdField();
        sql.append(comma).append(pk);
        comma = ',';
        for(FieldDescriptor field : fields) {
            sql.append(comma).append(field);
            // Checksums are verified only when every selected field uses hashed storage, because
            // the check compares file names with digests.
            if(checkSum && !field.isHashedBlobFs())
                checkSum = false;
        }
        sql.append(" from ").appendFull(table);

        // Пакет с файлами, которые должны быть
        ArrayList<FileRec> requiredFiles = new ArrayList<BFS.FileRec>();

        // Определение файлов, которые должны быть (по базе данных)
        idler.text("Получение списка файлов");
        PreparedStatement statement = connection.prepareStatement("BFS.cleanup", sql.toString());
        try {
            // выполняем запрос на получение списка файлов вложений, которые необходимо проверить                
            ResultSet fetch = statement.executeQuery(ssContext);
            try {
                while(fetch.next()) {
                    idler.process();
                    double recID = fetch.getDouble(1);

                    for(int i = 1; i <= fields.size(); i++) {

                        // Получаем информацию из БД
                        String blobPoint = fetch.getString(i + 1);

                        if(fetch.wasNull() || Strings.isVoid(blobPoint)) {
                            // записи файла нет в базе - игнорируем
                            continue;
                        }

                        // пополняем список файлов, которые должны быть
                        requiredFiles.add(new FileRec(blobPoint, recID, fields.get(i - 1).getId()));
                    }
                }
            } finally {
                fetch.close();
            }
        } finally {
            statement.close();
        }

        // сканирование файлового хранилища
        // получим путь к файлам для анализируемой таблицы
        String blobPath = NumberConverter.doubleToString(table.getNodeId());
        HashMap<String, FileUse> existingFiles = new HashMap<String, FileUse>();

        for(FieldDescriptor field: fields) {
            // Keys in existingFiles have the form "<table>/<field>/...", the same relative form
            // stored in the records, so lookups by the database value match.
            enumerateFiles(fsName, blobPath + "/" + field.getId(), existingFiles);
        }

        // проверка существования файлов
        ArrayList<Integer> absent = new ArrayList<Integer>();
        // список файлов не из хранилища, но существующих
        ArrayList<Integer> out = new ArrayList<Integer>();

        // итерируем список файлов
        for(int i = 0; i < requiredFiles.size(); i++) {
            FileRec fileRec = requiredFiles.get(i);
            String fileName = fileRec.fileName;
            FileUse fileUse = existingFiles.get(fileName);

            if(fileUse != null) {
                // в БД файл присутствует и в хранилище - ставим метку "используется"
                fileUse.useCount++;
            } else {
                // When a database value is not found among the storage files, it is checked as a
                // plain OS path to tell files stored outside the storage apart from files that are
                // really missing.
                File file = new File(fileName);
                if(file.exists() && file.isFile()) {
                    // файл есть, но не из хранилища
                    out.add(i);
                } else {
                    // файла нет нигде?
                    absent.add(i);
                }
            }
        }

        // проверка файлов на "полезность"
        idler.text("Поиск избыточных файлов");
        ArrayList<String> waste = new ArrayList<String>();
        long usefulSize = 0; // размер "полезных"
        int usefulCount = 0; 
        long wasteSize = 0; // размер ненужных
        for(Map.Entry<String, FileUse> entry: existingFiles.entrySet()) {
            FileUse fileUse = entry.getValue();
            long fileSize = fileUse.file.length();
            if(fileUse.useCount > 0) {
                usefulSize += fileSize;
                usefulCount++;
                continue;
            }
            waste.add(entry.getKey());
            wasteSize += fileSize;
        }

        // проверка контрольных сумм файлов
        ArrayList<Integer> checkSumErr = new ArrayList<Integer>();
        if(!cleanup && checkSum) {
            MessageDigest md;
            try {
                md = MessageDigest.getInstance("SHA-1");
            } catch(NoSuchAlgorithmException e) {
                throw InformException.wrap(e);
            }
            idler.progressRange("Проверка контрольных сумм", 0, requiredFiles.size());
            for(int i = 0; i < requiredFiles.size(); i++) {
                idler.progress(i);
                FileRec fileRec = requiredFiles.get(i);
                String fileName = fileRec.fileName;
                FileUse fileUse = existingFiles.get(fileName);
                if(fileUse == null|| fileUse.useCount == 0) {
                    // файла нет в хранилище - проверять нечего
                    continue;
                }
                // читаем файл по блокам, считаем хэш-сумму, сравниваем с ожидаемой
                try(RandomAccessFile file = new RandomAccessFile(fileUse.file, "r")) {
                    md.reset();
                    byte[] chunk = new byte[1024 * 1024];
                    while(true) {
                        int size = file.read(chunk);
                        if(size < 0) {
                            /*
                                Файл считан до конца
                                Проверим, что полученная контрольная сумма содержится в имени файла
                             */
                            byte[] uploadedDigest = md.digest();
                            String digestText = Strings.bytes2hex(uploadedDigest);
                            // A file passes if its name contains its own hex digest.
                            if(digestText.length() == 0 || !fileName.contains(digestText)) {
                                /*
                                    контрольная сумма файла не совпадает с контрольной суммой, заданной в имени
                                 */
                                checkSumErr.add(i);
                            }
                            break;
                        } else if(size == 0) {
                            continue;
                        }
                        md.update(chunk, 0, size);
                        idler.process();
                    }
                }
            }
        }

        // удаление избыточных файлов
        ArrayList<String> deleted= new ArrayList<String>();
        long cleanupSize = 0; // размер удаленных файлов

        if(cleanup && delWaste) {
            // задан режим удаления избыточных файлов
            if(!waste.isEmpty()) {
                // есть избыточные файлы
                idler.text("Удаление избыточных файлов");
                for(String fileName: waste) {
                    FileUse fileUse = existingFiles.get(fileName);
                    long fileSize = fileUse.file.length(); // для статистики

                    // снимаем защиту и удаляем файл
                    fileUse.file.setWritable(true);
                    if(fileUse.file.delete()) {
                        cleanupSize += fileSize;
                        deleted.add(fileName);
                    }
                    idler.process();
                }
            }
        }

        // попытка очистить ссылки на отсутствующие блоб файлы
        ArrayList<Integer> clearedRefs = new ArrayList<Integer>();
        if(cleanup && clearRefs && !absent.isEmpty()) {
            // есть отсутствующие файлы и команда удаления
            for(FieldDescriptor field: fields) {
                idler.progressRange("Очистка ссылок на отсутствующие файлы (поле " + field.getCaption() + ")", 0, absent.size());
                ArrayList<Double> ids = new ArrayList<Double>();
                ArrayList<Integer> tmpCleared = new ArrayList<Integer>();

                for(int j = 0; j < absent.size(); j++) {
                    idler.progress(j);
                    FileRec fileRec = requiredFiles.get(absent.get(j));
                    if(fileRec.fieldID != field.getId()) {
                        // не для нашего поля
                        continue;
                    }
                    ids.add(fileRec.recordID);
                    // сохраняем индекс в списке requiredFiles
                    tmpCleared.add(absent.get(j));
                }
                if(ids.isEmpty()) {
                    continue;
                }
                if(clearFileRefs(host, table, field, ids)) {
                    clearedRefs.addAll(tmpCleared);
                }
            }
        }

        idler.text("Проверка файлового хранилища завершена");

        // форматированный вывод
        ArrayList<String> summary = new ArrayList<String>();
        String tab = "   ";
        String tab2 = tab + tab;
        int errCount = waste.size() + out.size() + absent.size() + checkSumErr.size();

        // From here on host is dereferenced directly, so cleanup requires a non-null host even
        // though Idler accepts null.
        host.putRequestStateLog("Проверка файлового хранилища \"" + fsName + "\"");
        
        String s = tab + "Кол-во используемых файлов: " + usefulCount + " шт. (размер " + usefulSize + " байт)";
        summary.add(s);
        host.putRequestStateLog(summary.get(summary.size() - 1));
        if(errCount > 0) {
            // Backslashes and doubled slashes are collapsed so the prefix and the relative names
            // print as one path.
            String pfx = Core.blobfs.resolvePath(fsName + ":/").replaceAll("\\\\|//", "/");
            if(!waste.isEmpty()) {
                s = tab + "Кол-во избыточных файлов: " + waste.size() + " шт. (размер " + wasteSize + " байт)";
                host.putRequestStateLog(s);
                summary.add(s);
                int count = waste.size() <= DIAGNOSTIC_SEND_LIMIT? waste.size(): DIAGNOSTIC_SEND_LIMIT;
                for(int i = 0; i < count; i++) {
                    host.putRequestStateLog(tab2 + pfx + waste.get(i));
                }
                if(count < waste.size()) {
                    host.putRequestStateLog(tab2 + "...");
                }
                idler.process();
            }
            if(!out.isEmpty()) {
                s = tab + "Кол-во файлов расположенных вне хранилища: " + out.size() + " шт.";
                host.putRequestStateLog(s);
                summary.add(s);
                int count = out.size() <= DIAGNOSTIC_SEND_LIMIT? out.size(): DIAGNOSTIC_SEND_LIMIT;
                for(int i = 0; i < count; i++) {
                    FileRec fileRec = requiredFiles.get(out.get(i));
                    host.putRequestStateLog(tab2 + pfx + fileRec.fileName + " (запись " + NumberConverter.doubleToString(fileRec.recordID) + ")");
                }
                if(count < out.size()) {
                    host.putRequestStateLog(tab2 + "...");
                }
                idler.process();
            }
            if(!absent.isEmpty()) {
                s = tab + "Кол-во отсутствующих файлов: " + absent.size() + " шт.";
                host.putRequestStateLog(s);
                summary.add(s);
                int count = absent.size() <= DIAGNOSTIC_SEND_LIMIT? absent.size(): DIAGNOSTIC_SEND_LIMIT;
                for(int i = 0; i < count; i++) {
                    FileRec fileRec = requiredFiles.get(absent.get(i));
                    host.putRequestStateLog(tab2 + pfx + fileRec.fileName + " (запись " + NumberConverter.doubleToString(fileRec.recordID) + ")");
                }
                if(count < absent.size()) {
                    host.putRequestStateLog(tab2 + "...");
                }
                idler.process();
            }
            if(!checkSumErr.isEmpty()) {
                s = tab + "Кол-во файлов c неверной контрольной суммой: " + checkSumErr.size() + " шт.";
                host.putRequestStateLog(s);
                summary.add(s);
                int count = checkSumErr.size() <= DIAGNOSTIC_SEND_LIMIT? checkSumErr.size(): DIAGNOSTIC_SEND_LIMIT;
                for(int i = 0; i < count; i++) {
                    FileRec fileRec = requiredFiles.get(checkSumErr.get(i));
                    host.putRequestStateLog(tab2 + pfx + fileRec.fileName + " (запись " + NumberConverter.doubleToString(fileRec.recordID) + ")");
                }
                if(count < checkSumErr.size()) {
                    host.putRequestStateLog(tab2 + "...");
                }
                idler.process();
            }
            if(!deleted.isEmpty()) {
                s = tab + "Кол-во удаленных файлов: " + deleted.size() + " шт. (размер " + cleanupSize + " байт)";
                host.putRequestStateLog(s);
                summary.add(s);
                int count = deleted.size() <= DIAGNOSTIC_SEND_LIMIT? deleted.size(): DIAGNOSTIC_SEND_LIMIT;
                for(int i = 0; i < count; i++) {
                    host.putRequestStateLog(tab2 + pfx + deleted.get(i));
                }
                if(count < deleted.size()) {
                    host.putRequestStateLog(tab2 + "...");
                }
                idler.process();
            }
            if(!clearedRefs.isEmpty()) {
                s = tab + "Кол-во очищенных ссылок отсутствующих файлов: " + clearedRefs.size() + " шт.";
                host.putRequestStateLog(s);
                summary.add(s);
                int count = clearedRefs.size() <= DIAGNOSTIC_SEND_LIMIT? clearedRefs.size(): DIAGNOSTIC_SEND_LIMIT;
                for(int i = 0; i < count; i++) {
                    FileRec fileRec = requiredFiles.get(clearedRefs.get(i));
                    host.putRequestStateLog(tab2 + pfx + fileRec.fileName + " (запись " + NumberConverter.doubleToString(fileRec.recordID) + ")");
                }
                if(count < clearedRefs.size()) {
                    host.putRequestStateLog(tab2 + "...");
                }
                idler.process();
            }
            // сводная информация в конце
            host.putRequestStateLog("");
            for(int i = 0; i < summary.size(); i++) {
                host.putRequestStateLog(summary.get(i));
                idler.process();
            }
        } else {
            // все прекрасно - файлы полезные, на месте, чек-суммы правильные
            host.putRequestStateLog(tab + "Ошибок не обнаружено.");
        }
    }

    /**
     * Очистка ссылок на несуществующие файлы во вложениях
     * @param ssHost сервер БД
     * @param tDesc таблица
     * @param fDesc поле
     * @param ids записи, который требуется очистить
     * @return true - ссылки очищены
     */
    private static boolean clearFileRefs(ServerSideHost ssHost, TableDescriptor tDesc, FieldDescriptor fDesc, ArrayList<Double> ids) throws Throwable
    {
        if(ids.isEmpty())
            return false;
        String tName = tDesc.getRawName();
        if(tName == null)
            return false;

        FieldDescriptor pkDesc = tDesc.getRecordIdField();
        if(pkDesc == null || fDesc == null)
            return false;

        DatabaseDescriptor dbDesc = tDesc.getDatabaseDescriptor();
        // A separate connection is used, so each batch commits independently of the caller's
        // transaction.
        DatabaseConnection conn = dbDesc.connect(ssHost, "rq:BlobFSDiagnostics");
        try {
            TableDataAudit audit = new TableDataAudit(ssHost.getSSContext(), conn, ssHost.getUserID(),
                    ssHost.getEffectiveUserID(), 0, 0, ssHost.getSessionID());
            audit.setBatchMode(true);

            // UPDATE TABL_NAME SET BLOB_FIEL_NAME = NULL WHERE PK_NAME IN (...)
            StringBuilder setStr = new StringBuilder();
            setStr.append(fDesc.getRawName()).append("=");
            setStr.append("NULL");
            StringBuilder whereStr = new StringBuilder();
            whereStr.append(pkDesc.getRawName());

            // значения для IN накапливаются пакетами по IN_COUNT_LIMIT
            StringBuilder inStr = new StringBuilder();
            int counter = 0, count = ids.size();
            for(Double recID: ids) {
                if(inStr.length() > 0) {
                    inStr.append(",");
                }
                // The ids are written into the SQL text as Double.toString values, not bound as
                // parameters.
                inStr.append(recID);

                // ведем аудит
                audit.registrateModification(tDesc, recID, AuditModification.MODIFY);

                // One UPDATE is flushed for every IN_COUNT_LIMIT ids and once for the final
                // partial batch. For example, 2500 ids produce batches of 1000, 1000 and 500, each
                // committed separately.
                if(++counter % IN_COUNT_LIMIT != 0 && counter != count) {
                    continue;
                }

                String sql = String.format("UPDATE %s.%s SET %s WHERE %s IN (%s)", dbDesc.getScheme(), tName, setStr, whereStr, inStr);
                PreparedStatement stmt = conn.prepareStatement(sql);
                try {
                    stmt.execute(ssHost.getSSContext());
                } finally {
                    try {
                        stmt.close();
                    } catch(Throwable t) {
                        Core.logger.error(null, t);
                    }
                }
                audit.flush();
                conn.commit();
                inStr.setLength(0);
            }
        } finally {
            conn.close();
        }
        return true;
    }

    /**
     * Удаление файла без генерации исключений (ошибки выводятся в лог)
     * @param file - файл для удаления
     * @param prefix - мнемоника вызываемого метода
     * @param log true - выводить лог о действиях
     */
    public static void deleteFileSilent(File file, String prefix, boolean log)
    {
        if(!file.exists())
            return;
        // Stored files are read-only. If write permission cannot be restored, the delete is
        // abandoned and the failure is logged.
        if(!file.setWritable(true)) {
            Core.logger.error("Невозможно удалить файл \"" + file.getName() + '\"');
            return;
        }
        if(!file.delete()) {
            Core.logger.error("Невозможно удалить файл \"" + file.getName() + '\"');
        }
        if(log) {
            Core.logger.info("{}: delete {}", prefix, file.getPath());
        }
    }

    /**
     * Удаление файла
     * @param file - файл для удаления
     */
    public static void deleteFile(File file) throws IOException
    {
        if(!file.exists())
            return;
        if(!file.setWritable(true)) {
            throw new IOException("Невозможно удалить файл \"" + file.getName() + '\"');
        }
        if(!file.delete()) {
            throw new IOException("Невозможно удалить файл \"" + file.getName() + '\"');
        }
    }

}
