package inform.agent.scripts;

import inform.adt.InformException;
import inform.adt.ObjectSizer;
import inform.adt.collections.IntegerHash;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.common.SmartScriptableObject;

import java.io.IOException;

import org.mozilla.javascript.Scriptable;

/**
 Базовый объект для представления скриптовых сущностей (Модуль, Задача, Флаг, Параметр и т.д.) в теле скрипта.
 */
public abstract class ServerSideComponent extends SmartScriptableObject implements IntegerHash.Entry
{
////////////////
// Отдельно рассчитанные теги
////////////////

/**
 @see #load */
static final int TAG_SS_COMPONENT_NAME = 20;

/**
 @see #load */
static final int TAG_SS_COMPONENT_TITLE = 21;

////////////////
// Internals
////////////////

@ObjectSizer.HintShared
protected Task task;

private int id;

private String name;

protected String _title;

/**
 * The name and title properties are read-only for scripts. The id comes from the header and is
 * reported to the task when a task is given.
 */
public ServerSideComponent(Task task, Scriptable parentScope, ComponentHeader header)
	{
	super();
	defineProperty("name", ServerSideComponent.class, READONLY);
	defineProperty("title", ServerSideComponent.class, READONLY);

	this.task = task;
	this.id = header.getID();
	if (task != null)
		task.updateId(this.id);
	setParentScope(parentScope);
	}

public ServerSideComponent(Task task, Scriptable parentScope, int id)
	{
	super();
	defineProperty("name", ServerSideComponent.class, READONLY);
	defineProperty("title", ServerSideComponent.class, READONLY);

	this.task = task;
	this.id = id;
	if (task != null)
		task.updateId(this.id);
	setParentScope(parentScope);
	}

/**
 * This constructor does not call task.updateId and sets no parent scope.
 */
public ServerSideComponent(Task task, String name, int id)
	{
	super();
	defineProperty("name", ServerSideComponent.class, READONLY);
	defineProperty("title", ServerSideComponent.class, READONLY);

	this.task = task;
	this.id = id;
	this.name = name;
	}

///////////

/**
 Возвращает идентификатор объекта
 @return идентификатор объекта */
public int key()
	{
	return id;
	}

////////////////
// Загрузка
////////////////

public void load(TaggedReader reader) throws IOException, TaggedReaderException, InformException
	{
	// Name and title tags are handled here. Every other tag goes to the subclass through readTag.
	while (reader.next())
		{
		switch (reader.getCurrentTag())
			{
			case TAG_SS_COMPONENT_NAME:
				this.name = reader.getAnsi();
				break;
			case TAG_SS_COMPONENT_TITLE:
				this._title = reader.getAnsi();
				break;
			default:
				readTag(reader.getCurrentTag(), reader);
			}//switch
		}
	}

////////////////

/**
 Используется внутри метода {@link #load} для разбора тела тегов.
 Унаследованные классы реализуют этот метод.

 @param subTag    идентификатор тега (TAG_...)
 @param tr        читатель.
  */
protected abstract void readTag(int subTag, TaggedReader tr) throws IOException, TaggedReaderException, InformException;

/**
 * Hook for subclasses after loading; does nothing by default.
 */
protected void afterLoad() throws InformException {}
////////////////
// Свойства
////////////////

public Task getTask()
	{
	return this.task;
	}

/**
 Возвращает идентификатор объекта.

 @return идентификатор объекта     */
public int getId()
	{
	return this.id;
	}

/**
 Возвращает имя объекта
 @return имя объекта
 */
public String getName()
	{
	return this.name;
	}

/**
 Возвращает заголовок объекта, или "" (если такового нет), а не null
 @return заголовок объекта
 */
public String getTitle()
	{
	// Never returns null, so scripts and callers get "" when no title was loaded.
	if(_title ==null)
		return "";
	return _title;
	}

/**
 * Default for components without a child task.
 */
public Task childTask()
	{
	return null;
	}
}
