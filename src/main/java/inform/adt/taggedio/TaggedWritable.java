package inform.adt.taggedio;

/**
 * Интерфейс для классов, записываемых в тэгированные потоки
 */
public interface TaggedWritable 
{	
	/**
	 * Implementations write themselves under the given tag code to the given writer.
	 */
	void writeAsTag(int tag, TaggedWriter w);
}
