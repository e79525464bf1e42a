/*
 * Answers a spelling request: each word tag in the tagged request body is checked through the
 * shared SpellChecker and echoed back with its boolean result, and the whole reply buffer is sent
 * once after the input is exhausted.
 */
package inform.agent.spell.request;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.spell.SpellChecker;

/**
 * Запрос спелл чекера
 */
public class CheckSpellingRequest extends Request {

    /**
     * Теги параметров запроса
     */
    private final static int TAG_SPELL_WORD = 1;
    private final static int TAG_SPELL_WORD_RESULT = 2;

    /**
     * Конструктор
     * @param rq заголовок запроса
     */
    public CheckSpellingRequest(RequestHeader rq){super(rq, RequestDuration.SHORT);}

    @Override
    public void execute() throws Throwable{
        TaggedReader in = createRequestContentReader();

        ByteArrayOutputStream data = new ByteArrayOutputStream();
        TaggedWriter out = new TaggedWriter(data);

        /**
         * Разобрать запрос
         */
        while (in.next()) {
            switch (in.getCurrentTag()) {
                /**
                 * String Разбираемое слово
                 */
                case TAG_SPELL_WORD: {
                    String word = in.getAnsi();

                    // True also when the checker loaded no dictionaries or the word is in its own
                    // system word list, so a true result does not prove that a dictionary knows
                    // the word.
                    final boolean res = SpellChecker.getInstance().spell(word);

                    out.putAnsi(TAG_SPELL_WORD, word);
                    out.putBool(TAG_SPELL_WORD_RESULT, res);
                }break;

            }
        }

        out.flush();
        sendResult(data.internalBuffer(), data.size());

    }
}
