package inform.adt.taggedio;

import inform.adt.DateTime;
import inform.adt.LittleEndian;
import inform.adt.TimeZoneHost;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/**
 * Поток для чтения тэгов.
 */
public class TaggedReader implements AbstractTaggedReader
{
    /**
     * Конструктор по потоку данных без информации о длинне.
     * Сам определит максимальный размер тэга, если поток ByteArrayInputStream.
     * @param dataStream Исходный поток данных
     */
    public TaggedReader(InputStream dataStream) {
        // Values are read little-endian; the underlying stream is owned by this reader from here
        // on and is never closed by it.
        stream = new LittleEndianDataInputStream(dataStream);
        int tmpMaxPossibleTagSize = Integer.MAX_VALUE;
        if (dataStream instanceof ByteArrayInputStream) {
            try {
                // A tag needs at least one header byte, so the largest body is the remaining byte
                // count minus one; for 10 available bytes any size over 9 is rejected. Other
                // stream types keep Integer.MAX_VALUE because available() does not give their
                // total length.
                tmpMaxPossibleTagSize = Math.max(dataStream.available() - 1, 0);
            } catch (IOException e) {
                // keep the default limit
            }
        }
        maxPossibleTagSize = tmpMaxPossibleTagSize; 
    }

    /**
     * Конструктор по потоку данных c указанием длинны.
     * @param dataStream исходный поток данных
     * @param dataSize размерность потока в байтах
     */
    public TaggedReader(InputStream dataStream, int dataSize) {
        assert(dataSize >= 0) : "tagged data size couldn't be less than zero";
        stream = new LittleEndianDataInputStream(dataStream);
        // Here the limit is the whole given size, with no header byte subtracted, so it is looser
        // than in the other constructors.
        maxPossibleTagSize = dataSize;
    }
    
    /**
     * Конструктор по массиву байтов.
     * @param content данные
     */
    public TaggedReader(byte[] content) {
        stream = new LittleEndianDataInputStream(new ByteArrayInputStream(content));
        // Same bound as for a ByteArrayInputStream: a 10-byte array allows sizes up to 9, and an
        // empty array allows only zero-sized tags.
        maxPossibleTagSize = Math.max(content.length - 1, 0);
    }

    /**
     * Проверка на содержание тэга.
     * @param tag тэг, в корректности которого просят убедиться
     * @param data данные для поиска
     * @return {@code true}, если данные заполнены и {@code data[0]} или {@code data[1]} имеет указанный тэг,
     * {@code false} иначе
     */
    public static boolean containsTag(int tag, byte[] data)
    {
        if (data == null) {
            return false;
        }
        if(data.length < 2) {
            return false;
        }
        int d0 = data[0] & 0xFF;
        if(d0 == tag) {
            return true;
        }
        // A leading 0xFF marks the enlarged header (0xFF, tag byte, 4-byte size), so the real tag
        // is in data[1]; six bytes are required so the whole header is present.
        if(d0 == 0xFF && data.length >= 6) {
            int d1 = data[1] & 0xFF;
            return (d1 == tag);
        }
        return false;
    }

    /**
     * Проверка на содержание пустой подсигнатуры.
     * @param data данные для поиска
     * @return {@code true}, если данные заполнены и подсигнатура находится на 0 позиции в потоке,
     * {@code false} иначе
     */
    public static boolean containsSignature(byte[] data)
    {
        if (data == null) {
            return false;
        }
        if(!containsTag(201, data)) {
            return false;
        }
        // The signature check needs the tag byte, a size byte and six payload bytes, eight bytes
        // in all.
        if(data.length < 8) {
            return false;
        }
        // This matches only the short header form, where the payload starts at data[2]; an
        // enlarged 201 header would place the payload elsewhere and is not matched here.
        return data[2] == 't' && data[3] == 'i' && data[4] == 'o'
            && data[5] == 0 && data[6] == 1 && data[7] == 0;
    }

    /**
     * Проверка на наличие числа в данных. Числом считается число типа <code>int</code>, <code>double</code> или
     * массив из скольки угодно <code>double</code>.
     * @param number искомое число
     * @param data исходные данные
     * @return {@code true} если число содержится в данных, {@code false} иначе
     * @throws IOException
     * @throws TaggedReaderException
     */
    public static boolean containsNumber(double number, byte[] data) throws IOException, TaggedReaderException {
        if(data == null) {
            return false;
        }
        // The explicit length sets the size limit to the array length, so a declared size larger
        // than the data throws instead of reading a truncated tag.
        TaggedReader reader = new TaggedReader(new ByteArrayInputStream(data), data.length);
        while(reader.getNextTag() != 0) {
            // Tag 202 holds a nested tagged stream, searched recursively; its contents count as
            // part of this data.
            if(reader.getCurrentTag() == 202) {
                if(containsNumber(number, reader.getRaw())) {
                    return true;
                }
                continue;
            }
            switch(reader.getCurrentTagSize()) {
            case 4:
                // The upper bound check keeps a number above int range from being compared; the
                // int is widened to double for the equality test.
                if(number <= Integer.MAX_VALUE && number == reader.getInt()) {
                    return true;
                }
                continue;
            case 8:
                if(number == reader.getDouble()) {
                    return true;
                }
                continue;
            default:
                // Any other multiple of 8, including 0, is read as an array of doubles; sizes that
                // are not multiples of 8 are skipped by the next getNextTag call.
                if(reader.getCurrentTagSize() % 8 == 0) {
                    double[] numbers = LittleEndian.toDoubleArray(reader.getRaw());
                    for(double d : numbers) {
                        if(d == number) {
                            return true;
                        }
                    }
                }
                continue;
            }
            
        }
        return false;
    }

    /**
     * Переходит к следующему тэгу.
     * @return {@code false}, если конец данных
     */
    public boolean next() throws IOException {
        return getNextTag() != 0;
    }
    
    /** 
     * Читает следующий тэг. Завершает процедуру чтения текущего.
     * @return тэг или 0, если конец данных.
     */
    public int getNextTag() throws IOException {
        // After tagback() the same tag is handed out again without touching the stream, and its
        // body is still unread.
        if(reuseCurrent) {
            reuseCurrent = false;
            return currentTag;
        }
        // An unfinished previous tag has its body skipped first, so callers may ignore tags they
        // do not understand.
        if(isTagReady) {
            skip();
        }
        
        isTagReady = true;

        // End of data is reported as tag 0 with size 0, which is why callers treat tag 0 as the
        // end marker.
        int tag = stream.read();
        if(tag == -1) {
            currentSize = 0;
            currentTag = 0;
            return currentTag;
        }
        
        // enlarged tag ?
        if(tag != 0xFF) {
            // Short form: one tag byte and one size byte, so sizes are limited to 0..255.
            currentSize = stream.readUnsignedByte();
        } else {
            tag = stream.readUnsignedByte();
            // Enlarged form: the tag byte follows 0xFF, then a signed 32-bit little-endian size.
            currentSize = stream.readInt();
            // check on size overflow
            if (currentSize < 0) {
                // State is cleared before throwing so the reader does not keep a header whose size
                // can never be honoured.
                int badSize = currentSize;
                int badTag = tag;
                currentSize = 0;
                currentTag = 0;
                throw new TaggedReaderSizeOverflowException(badTag, badSize);
            }            
        }
        
        // Checked for both forms; the limit prevents huge allocations in the readers that create a
        // buffer of currentSize.
        if (currentSize > maxPossibleTagSize) {
            int badSize = currentSize;
            int badTag = tag;
            currentSize = 0;
            currentTag = 0;
            throw new TaggedReaderSizeOverflowException(badTag, badSize, maxPossibleTagSize);
        }
        
        currentTag = tag;
        return currentTag;
    }
    
    /**
     * Пропускает текущий тэг и читает следующий. Завершает процедуру чтения текущего.
     *     
     * @see #getNextTag()
     */
    public void skipNextTag() throws IOException
    {
        int tag = getNextTag();
        if(tag == 0) {
            currentSize = 0;
        }
    }
    
    /**
     * Читает следующий тэг. Завершает процедуру чтения текущего.
     * В случае если конец данных, генерирует ошибку.
     */
    public void takeNextTag() throws IOException
    {
        if(getNextTag() == 0) {
            throw new TaggedReaderException(UNEXPECTED_EOF_MSG);
        }
    }
    
    /**
     * Возвращает код текущего тэга. Может быть равен 0, если конец данных.
     * @return код тэга
     */
    @Override
    public int getCurrentTag() {
        return currentTag;
    }

    /**
     * Возвращает размер текущего тэга. Может быть равен 0.
     * @return размер тэга
     */
    @Override
    public int getCurrentTagSize() {
        return currentSize;
    }
    
    /** 
     * Пропускает текущий тэг. Завершает процедуру чтения текущего.
     * <p>Обычно используется для пропуска нераспознанных тэгов.</p>
     */
    public void skip() throws IOException {
        if(!isTagReady) {
            takeNextTag();
        }
        // A short stream just skips fewer bytes here; no end-of-data error is raised.
        stream.skipBytes(currentSize);        
        readed();
    }
    
    /** 
     * Возвращает данные в буфер. Отменяет процесс чтения текущего тэга.
     */
    public void tagback() {
        assert(isTagReady);
        // Only the header is kept; if part of the body was already consumed, the next read of it
        // sees shifted data.
        reuseCurrent = true;
    }    
    
    // =========================================================================
    // ERROR FUNCTIONS
    // =========================================================================

    /**
     * Генерация ошибки неверного формата потока.
     * @throws TaggedReaderException сообщение ошибки - Неверный формат потока
     */
    static public void throwInvalidFormat() throws TaggedReaderException {
        throw new TaggedReaderException(INVALID_FORMAT_MSG); 
    }

    /**
     * Генерация ошибки неверного тэга.
     * @throws TaggedReaderException сообщение ошибки "Неверный тэг"
     */
    static public void throwInvalidTag() throws TaggedReaderException {
        throw new TaggedReaderException(INVALID_TAG_MSG); 
    }

    /**
     * Генерация ошибки неверного размера тэга.
     * @throws TaggedReaderException сообщение ошибки "Неверный размер тэга"
     */
    static public void throwInvalidTagSize() throws TaggedReaderException {
        throw new TaggedReaderException(INVALID_TAG_SIZE_MSG); 
    }
    
    // =========================================================================
    // ATOMIC FUNCTIONS
    // =========================================================================
    
    /** 
     * Проверка подписи. Завершает процедуру чтения текущего.
     * @throws IOException 
     * @throws TaggedReaderException сообщение об ошибке
     */
    @Override
    public void getSignature() throws IOException, TaggedReaderException {

        if(!isTagReady) {
            takeNextTag();
        }

        // The signature tag must be 201 with exactly six payload bytes; its content is skipped,
        // not compared.
        if(currentTag != 201 || currentSize != 6) {
            throwInvalidFormat();
        }
        
        stream.skipBytes(6);        
        readed();
    }    
    
    /** 
     * Получает данные тэга по известной длине размера. Завершает процедуру чтения текущего.
     * <p>Используется для получения данных неизвестного формата.</p>
     *
     * @param data - массив для чтения данных тэга.     
     * @param data_size - длина массива, соответствует длине тэга.
     * 
     * @throws IOException 
     * @throws TaggedReaderException сообщение об ошибке
      */
    @Override
    public void getRaw(byte[] data, int data_size) throws IOException, TaggedReaderException {
        if(!isTagReady) {
            takeNextTag();
        }

        if(currentSize != data_size) {
            throwInvalidTagSize(currentTag, currentSize, data_size);
        }
        
        // data_size equals currentSize at this point; a short stream ends with an error rather
        // than partial data.
        int bytes_readen = read(data, data_size);        
        
        if(bytes_readen < currentSize) {
            throw new TaggedReaderException(UNEXPECTED_EOF_MSG);
        }
        
        readed();
    }
    
    /** 
     * Получает тэг с заданным значением и известной длиной.
     * Завершает процедуру чтения текущего.
     * <p>Используется для получения данных неизвестного формата.</p>
     * 
     * @param tag - ожидаемый код тэга
     * @param data - массив для чтения данных тэга    
     * @param data_size - длина массива, соответствует длине тэга      
     * @throws IOException 
     * @throws TaggedReaderException сообщение об ошибке
     */
    public void get(int tag, byte[] data, int data_size) throws IOException, TaggedReaderException {
        if(!isTagReady) {
            takeNextTag();
        }

        if(currentTag != tag) {
            throw new TaggedReaderException(INVALID_TAG_MSG);
        }

        if(currentSize != data_size) {
            throwInvalidTagSize(currentTag, currentSize, data_size);
        }
        
        int bytes_readen = read(data, currentSize);        
        
        if(bytes_readen < currentSize) {
            throw new TaggedReaderException(UNEXPECTED_EOF_MSG);
        }
        
        readed();
    }

    /** 
     * Генерация ошибки ожидаемой размер тэга.
     * @param tag код тэга
     * @param tagSize актуальный размер тэга
     * @param needTagSize ожидаемый размер тэга
     * @throws TaggedReaderException сообщение ошибки - "Неверный размер тэга tag:<tag> size:<size> needSize:<needTagSize>"
     */
    static public void throwInvalidTagSize(int tag, int tagSize, int needTagSize) {
        String msg = INVALID_TAG_SIZE_MSG + " tag:" + tag + " size:" + tagSize + " needSize:" + needTagSize;
        throw new TaggedReaderException(msg);
    }

    // =========================================================================
    // UTILITY FUNCTIONS
    // =========================================================================

    @Override
    public void checkCurrentTag(int tag) throws IOException, TaggedReaderException {
        // These checks leave the tag ready, so a following getter reads the same tag without
        // fetching another.
        if(!isTagReady) {
            takeNextTag();
        } 
        if(currentTag != tag)
        {
            throw new TaggedReaderException(INVALID_TAG_MSG);
        }
    }

    /**
     * Проверить соответствие данных указанным ожиданиям.
     * @param tag ожидаемый код тэга
     * @param tagSize ожидаемый размер тэга
     * @throws IOException
     * @throws TaggedReaderException
     */
    @Override
    public void checkCurrentTag(int tag, int tagSize) throws IOException, TaggedReaderException {
        if(!isTagReady) {
            takeNextTag();
        }
        if(currentTag != tag) {
            throw new TaggedReaderException(INVALID_TAG_MSG);
        }
        if(currentSize != tagSize) {
            throwInvalidTagSize(currentTag, currentSize, tagSize);        
        }
    }
    
    /** 
     * Проверяет тэг. Длина тэга должна быть равна 0.
     * Завершает процедуру чтения текущего.
     *
     * @param tag - ожидаемый код тэга 
     * @throws IOException 
     * @throws TaggedReaderException сообщение об ошибке
     */
    public void get(int tag) throws IOException, TaggedReaderException {
        if(!isTagReady) {
            takeNextTag();
        }

        if(currentTag != tag) {
            throw new TaggedReaderException(
                    String.format(INVALID_TAG_MSG + ": %d вместо %d", currentTag, tag));
        }

        if(currentSize != 0) {
            throwInvalidTagSize(currentTag, currentSize, 0);        
        }
        
        readed();       
    }
    
    /**
     * Получает <code>boolean</code> тэг. Завершает процедуру чтения текущего.
     * <p>Признак <code>true</code> задается наличием, или ненулевым значением тэга.</p>
     * @return {@code true} или {@code false}.
     * @throws IOException 
     * @throws TaggedReaderException сообщение об ошибке
     */
    @Override
    public boolean getBoolean() throws IOException, TaggedReaderException {

        if (!isTagReady) {
            takeNextTag();
        }

        // The tag is marked finished before its body byte is read; for a size other than 0 or 1
        // the exception leaves that body in the stream.
        readed();

        switch (currentSize) {
        case 0:
            // A tag with no body means true: its presence alone is the flag.
            return true;
        case 1:
            return (stream.readByte() != 0);
        default:
            throwInvalidTagSize(currentTag, currentSize, 1);
        }
        // Not reached; throwInvalidTagSize always throws.
        return false;
    }

    /**
     * Получает <code>boolean</code> тэг. Завершает процедуру чтения текущего.
     * <p>Для тэга без значения возвращается <code>def</code>, иначе признак <code>true</code>
     * задается ненулевым значением тэга.</p>
     * @param def значение для тэга без данных
     * @return {@code true} или {@code false}.
     * @throws IOException 
     * @throws TaggedReaderException сообщение об ошибке
     */
    @Override
    public boolean getBooleanDef(boolean def) throws IOException, TaggedReaderException {

        if (!isTagReady) {
            takeNextTag();
        }

        readed();

        switch (currentSize) {
        case 0:
            return def;
        case 1:
            return (stream.readByte() != 0);
        default:
            throwInvalidTagSize(currentTag, currentSize, 1);
        }
        return false;
    }
    
    /**
     * Получает <code>boolean</code> тэг. Завершает процедуру чтения текущего.
     * <p>Признак <code>true</code> задается наличием, или ненулевым значением тэга.</p>
     * @param tag - ожидаемый код тэга 
     * @return {@code true} или {@code false}.
     * @throws IOException 
     * @throws TaggedReaderException сообщение об ошибке
     */
    public boolean getBoolean(int tag) throws IOException, TaggedReaderException {
        if (!isTagReady) {
            takeNextTag();
        }

        if (currentTag != tag) {
            throw new TaggedReaderException(INVALID_TAG_MSG);
        }
        
        readed();

        switch (currentSize) {
        case 0:
            return true;
        case 1:
            return (stream.readByte() != 0);
        default:
            throwInvalidTagSize(currentTag, currentSize, 1);
        }
        return false;
    }

    /** 
     * Получает тэг с 8-битным знаковым значением. Завершает процедуру чтения текущего.
     * 
     * @param tag - ожидаемый код тэга 
     * @return значение                  
     * @throws IOException 
     * @throws TaggedReaderException сообщение об ошибке
     */    
    public byte getByte(int tag) throws IOException, TaggedReaderException {
        if(!isTagReady) {
            takeNextTag();
        }

        if(currentTag != tag)
        {
            throw new TaggedReaderException(INVALID_TAG_MSG);
        }        

        if(currentSize != 1)
        {
            throwInvalidTagSize(currentTag, currentSize, 1);
        }   
        byte val = stream.readByte();
        
        readed();
        
        return val;        
    }
    
    /**
     * Получает тэг с 8-битным знаковым значением. Завершает процедуру чтения текущего.
     * @return значение тэга         
     * @throws IOException 
     * @throws TaggedReaderException сообщение об ошибке
     */
    @Override
    public byte getByte() throws IOException, TaggedReaderException {
        if(!isTagReady) {
            takeNextTag();
        }
        
        if(currentSize != 1) {
            throwInvalidTagSize(currentTag, currentSize, 1);
        }

        byte val = stream.readByte();
        
        readed();
        
        return val;        
    }
    
    /**
     * Получает тэг с 16-битным знаковым значением. Завершает процедуру чтения текущего.
     * @return значение тэга       
     * @throws IOException 
     * @throws TaggedReaderException сообщение об ошибке
     */
    public short getShort() throws IOException, TaggedReaderException
    {
        if(!isTagReady) {
            takeNextTag();
        }

        if(currentSize != 2)
        {
            throwInvalidTagSize(currentTag, currentSize, 2);
        }
        
        short val = stream.readShort();        
        
        readed();
        
        return val;
    }
    
    /**
     * Получает тэг с 32-битным знаковым значением. Завершает процедуру чтения текущего.
     * 
     * @param tag - ожидаемый код тэга 
     * @return значение 
     * @throws IOException 
     * @throws TaggedReaderException сообщение об ошибке
     */
    public int getInt(int tag) throws IOException, TaggedReaderException
    {
        if(!isTagReady)
        {
            takeNextTag();
        }

        if(currentTag != tag)
        {
            throw new TaggedReaderException(INVALID_TAG_MSG);
        }        

        if(currentSize != 4)
        {
            throwInvalidTagSize(currentTag, currentSize, 4);
        }
        
        int val = stream.readInt();        
        
        readed();
        
        return val;
    }
    
    /**
     * Получает тэг с 32-битным знаковым значением. Завершает процедуру чтения текущего.
     * @return значение тэга
     * @throws IOException 
     * @throws TaggedReaderException сообщение об ошибке
     */
    @Override
    public int getInt() throws IOException, TaggedReaderException
    {
        if(!isTagReady)
        {
            takeNextTag();
        }

        if(currentSize != 4)
        {
            throwInvalidTagSize(currentTag, currentSize, 4);
        }
        
        int val = stream.readInt();        
        
        readed();
        
        return val;
    }

    /**
     * Пропускает тэг с 32-битным знаковым значением. Завершает процедуру чтения текущего.
     * @throws IOException 
     * @throws TaggedReaderException сообщение об ошибке
     */
    public void skipInt() throws IOException, TaggedReaderException{
        if(!isTagReady) {
            takeNextTag();
        }

        if(currentSize != 4) {
            throwInvalidTagSize(currentTag, currentSize, 4);
        }
        
        stream.skipBytes(currentSize);
        
        readed();   
    }
    
    /**
     * Получает тэг с 32-битным беззнаковым значением. Завершает процедуру чтения текущего. 
     * @return значение тэга
     * @throws IOException 
     * @throws TaggedReaderException сообщение об ошибке
     */
    @Override
    public long getUnsignedInt() throws IOException, TaggedReaderException {
        if(!isTagReady) {
            takeNextTag();
        }

        if(currentSize != 4)
        {
            throwInvalidTagSize(currentTag, currentSize, 4);
        }
        
        long val = stream.readUnsignedInt();        
        
        readed();
        
        return val;
    }
    
    /** 
     * Получает тэг с 64-битным знаковым значением. Завершает процедуру чтения текущего.
     * @return значение тэга
     * @throws IOException 
     * @throws TaggedReaderException сообщение об ошибке
     */
    public long getLong() throws IOException, TaggedReaderException
    {
        if(!isTagReady)
        {
            takeNextTag();
        }

        if(currentSize != 8)
        {
            throwInvalidTagSize(currentTag, currentSize, 8);
        }
        
        long val = stream.readLong();        
        
        readed();
        
        return val;
    }
    
    /** 
     * Получает тэг с 64-битным значением в формате <code>double</code>. Завершает процедуру чтения текущего.
     *
     * @param tag - ожидаемый код тэга 
     * @return значение своиства
     * @throws IOException 
     * @throws TaggedReaderException сообщение об ошибке 
     */
    public double getDouble(int tag) throws IOException, TaggedReaderException {
        if(!isTagReady) {
            takeNextTag();
        }

        if(currentTag != tag) {
            throw new TaggedReaderException(INVALID_TAG_MSG);
        }        

        if(currentSize != 8) {
            throwInvalidTagSize(currentTag, currentSize, 8);
        }
        
        double val = stream.readDouble();        
        
        readed();
        
        return val;
    }
    
    /**
     * Получает тэг с 64-битным значением в формате <code>double</code>. Завершает процедуру чтения текущего.
     *
     * @return значение своиства   
     * @throws IOException 
     * @throws TaggedReaderException сообщение об ошибке 
     */    
    @Override
    public double getDouble() throws IOException, TaggedReaderException {
        if(!isTagReady) {
            takeNextTag();
        }

        if(currentSize != 8) {
            throwInvalidTagSize(currentTag, currentSize, 8);
        }
        
        double val = stream.readDouble();        
        
        readed();
        
        return val;
    }
    
    // =========================================================================
    // PRIMITIVE STUFF
    // =========================================================================         
    
    /** 
     * Получает идентификатор узла. Начальный тэг узла не читается.
     * Завершает процедуру чтения текущего.
     *
     * @return значение своиства ID Узла
     * @throws IOException 
     * @throws TaggedReaderException сообщение об ошибке     
     */    
    public double getNodeID() throws IOException, TaggedReaderException
    {
        if(!isTagReady)
        {
            takeNextTag();
        }

        // The node header tag is discarded, then the identifier must follow as an 8-byte double in
        // tag 151.
        skip();
        return getDouble(151);
    }
    
    /** 
     * Получает идентификатор поля. Начальный тэг не читается.
     * Завершает процедуру чтения текущего.
     * @return значение своиства ID поля
     * @throws IOException 
     * @throws TaggedReaderException сообщение об ошибке     
     */    
    public int getFieldID() throws IOException, TaggedReaderException
    {
        if(!isTagReady)
        {
            takeNextTag();
        }

        // The field header tag is discarded, then the identifier must follow as a 4-byte int in
        // tag 163.
        skip();
        return getInt(163);
    }
    
    /** 
     * Получает дату/время с указанием часового пояса.
     * Завершает процедуру чтения текущего.
     *
     * @param tag - ожидаемый код тэга 
     * @param timeZoneHost - часовой пояс
     * @return дата и время
     * @throws IOException 
     * @throws TaggedReaderException сообщение об ошибке
     */
    public Date getDate(int tag, TimeZoneHost timeZoneHost)
            throws IOException, TaggedReaderException {
        double dateTimeVal = getDouble(tag);
        // The stored double is shifted by the server time zone offset before conversion to Unix
        // time.
        return new Date(
                DateTime.toUnixTime(
                    dateTimeVal + DateTime.serverTimeZoneOffset(
                        timeZoneHost)));
    }
    
    /** 
     * Получает дату/время с указанием часового пояса.
     * Завершает процедуру чтения текущего.
     *
     * @param timeZoneHost - часовой пояс
     * @return дата и время
     * @throws IOException 
     * @throws TaggedReaderException сообщение об ошибке
     */
    public Date getDate(TimeZoneHost timeZoneHost)
            throws IOException, TaggedReaderException {
        double dateTimeVal = getDouble();
        return new Date(
                DateTime.toUnixTime(
                    dateTimeVal + DateTime.serverTimeZoneOffset(
                        timeZoneHost)));
    }

    /** 
     * Получает строку в кодировке ANSI. Завершает процедуру чтения текущего.
     *
     * @param tag - ожидаемый код тэга     
     * @return значение тэга
     * @throws IOException 
     * @throws TaggedReaderException сообщение об ошибке
     */  
    public String getAnsi(int tag) throws IOException, TaggedReaderException {
        if(!isTagReady) {
            takeNextTag();
        }

        if(currentTag != tag) {
            throw new TaggedReaderException(INVALID_TAG_MSG);
        }        

        return getAnsi();
    }    
    
    /**
     * Получает строку в кодировке ANSI. Завершает процедуру чтения текущего.
     * @return значение тэга
     * @throws IOException 
     * @throws TaggedReaderException сообщение об ошибке
     */
    @Override
    public String getAnsi() throws IOException, TaggedReaderException {

        if(!isTagReady) {
            takeNextTag();
        }

        // Safe to allocate from the size because getNextTag has already checked it against
        // maxPossibleTagSize.
        byte[] data = new byte[currentSize];
        
        int bytesRead = read(data, currentSize);        
        
        if(bytesRead != currentSize) {
            throw new TaggedReaderException(UNEXPECTED_EOF_MSG);
        }
        
        String val = new String(data, TaggedWriter.ANSI);
        
        readed();
        
        return val;
    }

    /**
     * Получаените строки с определением кодировквки по заигоовку.
     * @return Строка в нужной кодировке
     * @throws IOException 
     * @throws TaggedReaderException
     */    
    @Override
    public String getString() throws IOException, TaggedReaderException
    {
        if(!isTagReady)
        {
            takeNextTag();
        }
        
        byte[] data = new byte[currentSize];
        int bytesRead = read(data);
                
        if(bytesRead != currentSize)
        {
            throw new TaggedReaderException(UNEXPECTED_EOF_MSG);
        }
        
        String val;
        
        // 07 0B - marker of UTF-8 data
        if(bytesRead > 2 && data[0] == 0x07 && data[1] == 0x0B)
        {
            val = new String(data, 2, bytesRead - 2, TaggedWriter.UTF8);
        }
        else
        {
            val = new String(data, TaggedWriter.ANSI);
        }
        
        readed();        
        return val;
    }

    /**
     * Получает строку с указанным тэгом.
     * @param tag - код тэга.         
     * @return значение тэга
     * @throws IOException 
     * @throws TaggedReaderException сообщение об ошибке
     */
    public String getString(int tag) throws IOException, TaggedReaderException
    {
        if(!isTagReady)
        {
            takeNextTag();
        }

        if(currentTag != tag)
        {
            throw new TaggedReaderException(INVALID_TAG_MSG);
        }        
        
        byte[] data = new byte[currentSize];
        int bytesRead = read(data);
        
        if(bytesRead != currentSize)
        {
            throw new TaggedReaderException(UNEXPECTED_EOF_MSG);
        }
                        
        String val;
        
        // 07 0B - marker of UTF-8 data
        if(bytesRead > 2 && data[0] == 0x07 && data[1] == 0x0B)
        {
            val = new String(data, 2, bytesRead - 2, TaggedWriter.UTF8);
        }
        else
        {
            val = new String(data, TaggedWriter.ANSI);
        }
        
        readed();
        
        return val;        
    }
        
    /**
     * Получает строку в кодировке UNICODE с указанием заданного тэга.
     * Завершает процедуру чтения текущего.
     * @param tag - код тэга
     * @return значение тэга
     * @throws IOException 
     * @throws TaggedReaderException сообщение об ошибке     
     */    
    public String getUnicode(int tag) throws IOException, TaggedReaderException {
        if(!isTagReady) {
            takeNextTag();
        }

        if(currentTag != tag) {
            throw new TaggedReaderException(INVALID_TAG_MSG);
        }        
        
        byte[] data = new byte[currentSize];
        
        int bytesRead = read(data);
        
        // Unlike getUnicode(), any trailing null character is kept in the result.
        if(bytesRead < currentSize) {
            throw new TaggedReaderException(UNEXPECTED_EOF_MSG);
        }
        
        String val;
        
        val = new String(data, TaggedWriter.UTF16LE);
        
        readed();
        
        return val;        
    }
    
    /**
     * Получает строку в кодировке UNICODE с текущим тэгом, отбрасывая завершающий нулевой символ.
     * Завершает процедуру чтения текущего.
     * @return значение тэга
     * @throws IOException 
     * @throws TaggedReaderException сообщение об ошибке     
     */    
    @Override
    public String getUnicode() throws IOException, TaggedReaderException {
        if(!isTagReady) {
            takeNextTag();
        }
        
        byte[] data = new byte[currentSize];
        int bytesRead = read(data);
                
        if(bytesRead < currentSize) {
            throw new TaggedReaderException(UNEXPECTED_EOF_MSG);
        }
        
        String val;
        
        // trim tail zeros
        int size = currentSize; 
        // Only one UTF-16LE terminator (two zero bytes) is removed; an odd size is passed on to
        // decoding as it stands.
        if(size > 1 && data[size - 1] == 0 && data[size - 2] == 0) {
            size = size - 2;
        }
        
        val = new String(data, 0, size, TaggedWriter.UTF16LE);
        
        readed();        
        return val;
    }
    
    /**
     * Возвращает под-поток со следующего тэга типа "поток".
     * Завершает процедуру чтения текущего. 
     * @throws TaggedReaderException if next tag is not 202
     */
    public InputStream getSubStream() throws IOException, TaggedReaderException {
        return new ByteArrayInputStream(getSubStreamData());
    }
    
    /**
     * Возвращает под-поток со следующего тэга типа "поток". Завершает процедуру чтения
     * текущего. 
     * @throws TaggedReaderException if next tag is not 202
     */
    public TaggedReader getSubStreamReader() throws IOException, TaggedReaderException {
        // The nested reader gets its size limit from the byte array length.
        return new TaggedReader(getSubStream());
    }
    
    /** 
     * Получает данные тэга. Завершает процедуру чтения текущего.
     * @return массив данных 
     * @throws IOException 
     * @throws TaggedReaderException сообщение об ошибке     
     */
    public byte[] getSubStreamData() throws IOException, TaggedReaderException {
        // Always moves on to a new tag, finishing or reusing the current one, and requires tag
        // 202.
        if(getNextTag() != 202) {
            throw new TaggedReaderException(INVALID_TAG_MSG);
        }
        byte[] t = new byte[currentSize];
        getRaw(t, currentSize);
        return t;
    }
    
    /**
     * Получает данные текущего тэга. Завершает процедуру чтения текущего.
     *
     * @return массив данных тэга
     * @throws IOException 
     * @throws TaggedReaderException сообщение об ошибке
     */
    @Override
    public byte[] getRaw() throws IOException, TaggedReaderException {

        if(!isTagReady)
        {
            takeNextTag();
        }

        byte[] data = new byte[currentSize];
        int bytesRead = read(data);
        
        if(bytesRead < currentSize) {
            throw new TaggedReaderException(UNEXPECTED_EOF_MSG);
        }

        readed();
        
        return data;
    }    
    
    /**
     * Получает данные тэга с заданным значением. Завершает процедуру чтения текущего.
     * 
     * @param tag - Ожидаемый код тэга    
     * @return массив данных 
     * @throws IOException 
     * @throws TaggedReaderException сообщение об ошибке
     */
    public byte[] getRaw(int tag) throws IOException, TaggedReaderException {

        if(!isTagReady) {
            takeNextTag();
        }

        if(currentTag != tag) {
            throw new TaggedReaderException(INVALID_TAG_MSG);
        }        

        byte[] data = new byte[currentSize];
        int bytesRead = read(data);
        
        if(bytesRead < currentSize) {
            throw new TaggedReaderException(UNEXPECTED_EOF_MSG);
        }

        readed();
        
        return data;
    }
 
    /**
     * Возвращает под-поток из данных текущего тэга. Завершает процедуру чтения текущего.
     * @return под-поток данных тэга
     * @throws IOException 
     * @throws TaggedReaderException сообщение об ошибке
     */
    @Override
    public InputStream getStream() throws IOException, TaggedReaderException {
        return new ByteArrayInputStream(getRaw());
    }
    
    /**
     * Возвращает под-поток из данных текущего тэга. Завершает процедуру чтения текущего.
     * @return под-поток данных тэга
     * @throws IOException 
     * @throws TaggedReaderException сообщение об ошибке
     */
    @Override
    public TaggedReader getStreamReader() throws IOException, TaggedReaderException {
        return new TaggedReader(getStream());
    }
   
    /**
     * Возвращает под-поток данных тэга с заданным значением. Завершает процедуру чтения текущего.
     *   
     * @param tag - Ожидаемый код тэга    
     * @return под-поток данных 
     * @throws IOException 
     * @throws TaggedReaderException сообщение об ошибке
     */
    public InputStream getStream(int tag) throws IOException, TaggedReaderException {
        return new ByteArrayInputStream(getRaw(tag));
    }
    
    /**
     * Возвращает под-поток данных тэга с заданным значением. Завершает процедуру чтения текущего.
     *   
     * @param tag - Ожидаемый код тэга    
     * @return под-поток данных 
     * @throws IOException 
     * @throws TaggedReaderException сообщение об ошибке
     */
    public TaggedReader getStreamReader(int tag) throws IOException, TaggedReaderException {
        return new TaggedReader(getStream(tag));
    }   
    
    /**
     * Заменяет исходный поток данных.
     * @param dataStream новый поток данных
     */
    public void reset(InputStream dataStream) {
        // The size limit and current tag state stay as they were for the old stream.
        stream = new LittleEndianDataInputStream(dataStream);    
    }
    
    /**
     * Читает все данных в массив.
     * @param data массив для заполнения данными
     * @return количество прочитаных байтов
     * @throws IOException
     */
    protected int read(byte[] data) throws IOException {
        int left = data.length;
        int l = 0;
        // Loops because a single read may return fewer bytes than asked; it stops at end of stream
        // (-1).
        while (left > 0 && (l = stream.read(data, data.length - left, left)) >= 0) {
            left -= l;
        }
        return data.length - left;
    }
    
    /**
     * Читает данные на указанное количество байтов.
     * @param data массив для заполнения данными.
     * @param length количество байтов, которое нужно прочитать
     * @return количество прочитаных байтов
     * @throws IOException
     */
    protected int read(byte[] data, int length) throws IOException {
        int left = length;
        int l = 0;
        // The offset is computed from data.length rather than length, so this fills the array
        // correctly only when length equals data.length, which every caller here passes.
        while (left > 0 && (l = stream.read(data, data.length - left, left)) >= 0) {
            left -= l;
        }
        return data.length - left;
    }
    
    @Override
    public void transferTag(TaggedWriter writer) throws IOException, TaggedReaderException {
        if(!isTagReady) {
            takeNextTag();
        }
        // The tag code is kept but the body is copied as raw bytes.
        writer.putRaw(currentTag, getRaw());
    }
    
    /**
     * Отмечает текущий тэг как прочитанный.
     */
    private void readed() {
        isTagReady = false;
        // Finishing a tag also cancels any pending tagback().
        reuseCurrent = false;
    }
    
    private LittleEndianDataInputStream stream;
    
    private int currentTag;
    private int currentSize;
    /**
     * True while a header has been read and its body not yet consumed; getters fetch a new header
     * only when this is false.
     */
    private boolean isTagReady;
    private boolean reuseCurrent;
    
    /**
     * Сообщение ошибки для неверного формата потока.
     */
    private static final String INVALID_FORMAT_MSG = "Неверный формат потока";
    /**
     * Сообщение ошибки для неверного тэга.
     */
    private static final String INVALID_TAG_MSG = "Неверный тэг";
    /**
     * Сообщение ошибки для неверного размера тэга.
     */
    private static final String INVALID_TAG_SIZE_MSG = "Неверный размер тэга";
    /**
     * Сообщение ошибки при неожиданном конце данных.
     */
    private static final String UNEXPECTED_EOF_MSG = "Неожиданный конец данных";

    /**
     * Максимально возможный размер тэга.
     */
    private final int maxPossibleTagSize;
}
