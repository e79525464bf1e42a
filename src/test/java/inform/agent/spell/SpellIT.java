/*
 * Sends word lists to requests 555 and 556 and flattens each reply into word, answer pairs to
 * compare with the expected lists.
 */
package inform.agent.spell;

import static org.junit.jupiter.api.Assertions.*;

import inform.adt.taggedio.TaggedReader;
import inform.agent.TestClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Requests 555 and 556: words checked against Debian's Russian Hunspell dictionary and the
 * system word list (resources/dictionary/system.words), and suggestions for the misspelt ones.
 */
class SpellIT {

    /** The reply as word, answer pairs; "-" for a word without suggestion. */
    static List<String> reply(TaggedReader r, boolean check) throws Exception {
        List<String> pairs = new ArrayList<>();
        while (r.next()) {
            switch (r.getCurrentTag()) {
                // Tag 2 carries the answer: a boolean for a check, or the suggested word for a
                // suggestion request. Tag 3 marks a word that has no suggestion.
                case 2: pairs.add(check ? String.valueOf(r.getBoolean()) : r.getAnsi()); break;
                case 3: pairs.add("-"); break;
                // Any other tag is taken as the word itself, which gives each pair its first
                // entry.
                default: pairs.add(r.getAnsi());
            }
        }
        return pairs;
    }

    @Test
    void wordsAreCheckedAndMisspeltOnesGetASuggestion() throws Exception {
        try (TestClient client = TestClient.admin()) {
            List<String> checked = reply(client.request(555, 0, w -> {
                for (String word : new String[] {"молоко", "малако", "Москва", "москва", "ИНФОРМАГЕНТ", "метабаза"})
                    w.putAnsi(1, word);
            }), true);
            // Case matters here: Москва passes but москва does not, and the all-capitals word is
            // accepted.
            assertEquals(List.of("молоко", "true", "малако", "false", "Москва", "true", "москва", "false",
                    "ИНФОРМАГЕНТ", "true", "метабаза", "true"), checked);

            // The empty word still gets its own pair, with no suggestion.
            List<String> suggested = reply(client.request(556, 0, w -> { w.putAnsi(1, "москва"); w.putAnsi(1, "qwertyuiop"); w.putAnsi(1, ""); }), false);
            assertEquals(List.of("москва", "Москва", "qwertyuiop", "-", "", "-"), suggested);
        }
    }
}
