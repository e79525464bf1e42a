package inform.agent.db;

import inform.adt.collections.IntegerHash;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Список связей таблицы.
 */
public class TableLinkList {

    /**
     * Идентификатор таблицы-связи.
     */
    public static final int TAG_LINK_ID = 1;

    /**
     * Системное имя связи.
     */
    public static final int TAG_LINK_NAME = 2;

    /**
     * Идентификатор таблицы, с которой установлена связь.
     */
    public static final int TAG_LINK_TABLE = 3;

    /**
     * Поясняющее название связи.
     */
    public static final int TAG_LINK_CAPTION = 4;

    /**
     * The link table is built from a flat tag stream in which each TAG_LINK_ID starts a new link.
     */
    public static final int TAG_TBL_LINK_UPDATE_KEYS = 5;
    public static final int TAG_TBL_LINK_ROWS_QWNERSHIP = 6;

    /**
     * Идентификатор поля-ссылки.
     */
    public static final int TAG_LINK_FIELD_ID = 10;
    
    /**
     * Идентификатор поля, связывающее с основной таблицей.
     */
    public static final int TAG_LINK_MASTER_FIELD_ID = 11;
    
    /**
     * Идентификатор поля уникального ключа таблицы связи.
     */
    public static final int TAG_LINK_MASTER_PRIMARY_KEY = 12;

    public static final int TAG_LINK_CONST_INT = 15;
    public static final int TAG_LINK_CONST_DOUBLE = 16;
    public static final int TAG_LINK_CONST_STRING = 17;
    public static final int TAG_LINK_CONST_DATATIME = 18;
    
    /**
     * Список связей.
     */
    private IntegerHash<LinkDescriptor> links = new IntegerHash<>();

    /**
     * Инициализирует новый экземпляр. Загружает связи таблицы-владельца.
     *
     * @param content содержимое списка связей в формате хранения метаданных
     * @throws IOException Ошибка загрузки списка связей из потока.
     * @throws TaggedReaderException Ошибка чтения потока.
     */
    public TableLinkList(byte[] content) throws IOException, TaggedReaderException {
        // Null or empty content leaves the list empty instead of failing.
        if ((content == null) || (content.length == 0)) {
            return;
        }
        TaggedReader field = new TaggedReader(new ByteArrayInputStream(content), content.length);
        load(field);
    }

    /**
     * Возвращает информацию о связи с заданным идентификатором.
     *
     * @param id идентификатор связи
     * @return Связь с заданным идентификатором объекта или пустое значение,
     * если таблица не содержит связь с указанным идентификатором.
     */
    public LinkDescriptor getLink(int id) {
        // Zero is never a valid link id, so it short-circuits to null.
        if (id == 0) {
            return null;
        }
        return links.get(id);
    }

    public Iterable<LinkDescriptor> getLinks() {
        return links;
    }
    
    /**
     * Производит загрузку связей из потока.
     *
     * @param field Данные для загрузки.
     * @throws IOException Ошибка загрузки списка связей из потока.
     * @throws TaggedReaderException Ошибка чтения потока.
     */
    private void load(TaggedReader field) throws IOException, TaggedReaderException {
        LinkDescriptor last = null;
        LinkField lastField = null;
        // Stops at tag zero. Every other tag belongs to the link opened by the latest TAG_LINK_ID,
        // so the stream must begin with that tag or last is still null.
        while (field.getNextTag() != 0) {
            if (field.getCurrentTag() == TAG_LINK_ID) {
                last = new LinkDescriptor();
                // lastField carries across tags so field-level tags attach to the field most
                // recently loaded, even across links.
                lastField = last.loadTag(field.getCurrentTag(), field, lastField);
                links.add(last);
            } else {
                lastField = last.loadTag(field.getCurrentTag(), field, lastField);
            }
        }
    }
}
