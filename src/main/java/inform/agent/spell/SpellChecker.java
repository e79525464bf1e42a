package inform.agent.spell;

import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.lucene.analysis.hunspell.Dictionary;
import org.apache.lucene.analysis.hunspell.Hunspell;
import org.apache.lucene.store.ByteBuffersDirectory;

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
     * Словари hunspell (пары .aff/.dic из папки словарей системы), читаемые Lucene
     */
    private static final String HUNSPELL_DICTIONARIES = "/usr/share/hunspell";
    private static final List<Hunspell> hunspells = new ArrayList<>();

    /**
     * Loads every dictionary of the folder; the result is how many loaded.
     */
    private static int hunspell_initialize() {
        File[] files = new File(HUNSPELL_DICTIONARIES).listFiles((dir, name) -> name.endsWith(".dic"));
        if (files == null)
            return 0;
        Arrays.sort(files);
        for (File dic : files) {
            File aff = new File(dic.getPath().replaceAll("\\.dic$", ".aff"));
            if (!aff.isFile())
                continue;
            try (InputStream affix = new FileInputStream(aff); InputStream words = new FileInputStream(dic)) {
                hunspells.add(new Hunspell(new Dictionary(new ByteBuffersDirectory(), "hunspell", affix, words)));
                Core.logger.info("SpellChecker: dictionary " + dic);
            } catch (IOException | ParseException ex) {
                Core.logger.error("SpellChecker: Error load dictionary " + dic, ex);
            }
        }
        return hunspells.size();
    }

    private static void hunspell_uninitialize() {
        hunspells.clear();
    }

    /**
     * A word is right when one of the dictionaries knows it.
     */
    private static boolean hunspell_spell(String word) {
        for (Hunspell hunspell : hunspells)
            if (hunspell.spell(word))
                return true;
        return false;
    }

    /**
     * The first suggestion of the first dictionary that has one; an empty word has none.
     */
    private static String hunspell_suggest(String word) {
        if (word.isEmpty())
            return null;
        for (Hunspell hunspell : hunspells) {
            List<String> suggestions = hunspell.suggest(word);
            if (!suggestions.isEmpty())
                return suggestions.get(0);
        }
        return null;
    }

}
