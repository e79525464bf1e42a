/*
 * Answers a suggestion request: for each word tag in the tagged body it asks the shared
 * SpellChecker for one replacement and writes back the word followed by either the suggestion or
 * an empty marker, then sends the buffered reply once.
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
 * Запрос варианта написания слова
 */
public class SpellSuggestRequest extends Request {

    /**
     * Теги параметров запроса
     */
    private final static int TAG_SUGGEST_WORD = 1;
    private final static int TAG_SUGGEST_WORD_RESULT = 2;
    private final static int TAG_SUGGEST_WORD_EMPTY = 3;

    /**
     * Конструктор
     * @param rq заголовок запроса
     */
    public SpellSuggestRequest(RequestHeader rq){super(rq, RequestDuration.SHORT);}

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
                case TAG_SUGGEST_WORD: {
                    String word = in.getAnsi();

                    // Null when no dictionary loaded, the word is empty, or no dictionary offers a
                    // suggestion; otherwise the first suggestion of the first dictionary that has
                    // one.
                    final String res = SpellChecker.getInstance().suggest(word);

                    out.putAnsi(TAG_SUGGEST_WORD, word);
                    if(res != null) {
                        out.putAnsi(TAG_SUGGEST_WORD_RESULT, res);
                    }
                    else{
                        // Tag 3 with no value tells the client that this word has no suggestion,
                        // so every word still gets exactly one answer entry after its echo.
                        out.putEmpty(TAG_SUGGEST_WORD_EMPTY);
                    }
                }break;

            }
        }

        out.flush();
        sendResult(data.internalBuffer(), data.size());

    }
}
