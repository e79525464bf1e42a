package inform.agent.spell;

import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.Set;

/**
 * Делегат нативной библиотеки hunspell
 */
public class SpellChecker {

    /**
     * Признак успешной инициализации hunspell
     */
    private final int spells_count;

    /**
     * собственный словарь справочных слов, не распознаваемых hunspell,
     * но известных системе
     */
    private final Set<String> system_words = new HashSet<>();

    /**
     * Имя ресурса системного словаря
     */
    private static final String SYSTEM_DICTIONARY_RESOURCE = "/resources/dictionary/system.words";

    /**
     * Приватный конструктор / инициализация нативной библиотеки hunspell
     */
    private SpellChecker(){
        // A zero or negative result marks hunspell as unavailable, and spell() and suggest() then
        // skip the native calls.
        spells_count = hunspell_initialize();

        /**
         * Приватные слова системы, которые не понимает hunspell
         */
        try(InputStream is = SpellChecker.class.getResourceAsStream(SYSTEM_DICTIONARY_RESOURCE)) {
            // A missing resource is not an error: the checker then works with hunspell alone.
            if(is != null) {
                Core.logger.info("\nSpellChecker: Load dictionary system words resource: " + SYSTEM_DICTIONARY_RESOURCE);
                // The resource is read as UTF-8 whatever the platform's default charset is.
                try (BufferedReader br = new BufferedReader(new InputStreamReader(is, TaggedWriter.UTF8))) {
                    br.lines().forEach(s -> {
                        // Blank lines are skipped. Words are stored in lower case so lookups can
                        // ignore case, and duplicates collapse in the set.
                        if (!s.isEmpty())
                            system_words.add(s.toLowerCase());
                    });
                }
            }
        }catch(IOException ex){ Core.logger.error("\nSpellChecker: Error load resource", ex); }
    }

    /**
     * Ленивая инициализация синглтона
     */
    private static class SpellCheckerHolder{
        /**
         * Class initialisation of this holder runs the constructor once, on first getInstance(),
         * and makes the filled system_words visible to every thread without locking.
         */
        public static final SpellChecker INSTANCE = new SpellChecker();
    }
    /**
     * Получение инстанции синглтона
     */
    public static SpellChecker getInstance(){return SpellCheckerHolder.INSTANCE;}

    /**
     * Спелл чекер
     * @param word проверяемое слово
     * @return true, если слово написано верно или hunspell не инициализирован
     */
    public boolean spell(String word){
        // An uninitialised hunspell reports every word as correct, so callers never see false
        // negatives from a missing library.
        if(spells_count <= 0)
            return true;
        // Checked before the native call and without a lock, since the set is only written in the
        // constructor. A null word throws here.
        if(system_words.contains(word.toLowerCase()))
            return true;

        // The native calls are static and share one hunspell state, so every call is serialised on
        // the single instance.
        synchronized (this){
            return hunspell_spell(word);
        }
    }

    /**
     * Предложение варианта написания слова
     * @param word слово
     * @return возвращаем null в случае отсутствия предложений
     */
    public String suggest(String word) throws UnsupportedEncodingException {
        // No suggestion is possible without hunspell, which matches "no suggestions" for callers.
        if(spells_count <= 0)
            return null;

        // Same lock as spell(), so suggestions never run alongside a spell check in native code.
        synchronized (this) {
            return hunspell_suggest(word);
        }
    }

    /**
     * Нативная библиотека hunspell, интерфейс
     */
    private static native int hunspell_initialize();
    private static native void hunspell_uninitialize();
    private static native boolean hunspell_spell(String word);
    private static native String hunspell_suggest(String word);

}
