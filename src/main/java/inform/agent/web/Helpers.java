package inform.agent.web;

import inform.adt.taggedio.TaggedReader;
import inform.agent.Core;
import inform.agent.scripts.Constants;
import inform.agent.scripts.ParametersList;

import java.io.IOException;
import java.util.Iterator;

/** Сборник полезных методов для обработки параметров и не только.
 */
    public final class Helpers {

    private Helpers() { }

    /**
     * Чтение входных параметров DataModel-а
     * @param parameters входные сборник параметров, в который будет происходить запись
     * @param datamodelData ресурс DataModel-а
     * @param constants сборник констант
     * @return сборник параметров, дополненный DataModel-ом
     */
    public static ParametersList datamodelParameters(ParametersList parameters, byte[] datamodelData, Constants constants) throws IOException {
        final TaggedReader reader = new TaggedReader(datamodelData);
        while(reader.next()) {
            // Only the first 0x99 section is loaded, then the loop stops. When there is none, the
            // input list is returned unchanged, and it can be null.
            if (reader.getCurrentTag() != 0x99)
                continue;
            // The list is created only when a parameter section exists, so a null input can still
            // come back null.
            if (parameters == null) {
                parameters = new ParametersList();
            }
            parameters.load(constants, reader.getSubStreamReader(), Core.serverTimeZoneHost);
            break;
        }
        return parameters;
    }

    /**
     * Чтение входных параметров Node-а
     * @param parameters входные сборник параметров, в который будет происходить запись
     * @param nodeContent content узла
     * @param constants сборник констант
     * @return сборник параметров, дополненный Node-ом
     */
    public static ParametersList nodeParameters(ParametersList parameters, byte[] nodeContent, Constants constants) throws IOException {
        final TaggedReader reader = new TaggedReader(nodeContent);
        while(reader.next())
            switch(reader.getCurrentTag()) {
                // Parameters come only from the first 0x98 data-model section. The node's other
                // tags are ignored.
                case 0x98: {
                    /* Source has dataModel */
                    return datamodelParameters(parameters, reader.getSubStreamData(), constants);
                }
                default:
                    break;
            }
        return parameters;
    }

    /**
     * Объединение списков Iterable-ов
     */
    public static <T> Iterable<T> join(final Iterable... iterables){
        // Iterates the given Iterables one after another, skipping empty ones. It needs at least
        // one argument, because iterables[0] is read when iteration starts. remove() acts on
        // whichever source is current.
        return new Iterable<T>() {
            @Override
            public Iterator<T> iterator() {
                return new Iterator<T>(){
                    int idx = 1;
                    Iterator<T> i = iterables[0].iterator();

                    public boolean hasNext(){
                        while(!i.hasNext()){
                            if(idx >= iterables.length)
                                return false;
                            i = iterables[idx++].iterator();
                        }
                        return true;
                    }

                    public T next(){
                        return i.next();
                    }

                    public void remove(){
                        i.remove();
                    }
                };
            }
        };
    }
}
