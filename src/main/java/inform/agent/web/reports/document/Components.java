/*
 * Holds the ordered parts of a report document and writes them out as one tagged array. Callers
 * append parts through add or addText, and prepareStore and cleanup pass straight to each part.
 * store serializes each visible part into its own buffer and emits a type tag and a data tag for
 * every part that produced bytes.
 */
package inform.agent.web.reports.document;

import inform.adt.InformException;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.types.ValueCaster;

import java.io.IOException;
import java.util.ArrayList;

public class Components {
        public boolean isEmpty() {return elements.isEmpty();}
        /**
         * Returns the same element it was given, so callers can keep configuring it after adding.
         */
        public DocComponent add(DocComponent element) {
            elements.add(element);
            return element;
        }
        /**
         * Adds one DocText per argument: null becomes an empty text, and anything else is
         * converted by ValueCaster. It returns the first text added; for args ("a", null) two
         * texts are added and the "a" text is returned.
         */
        public DocComponent addText(Document report, Object[] args) throws InformException {
            DocText result = null;
            for (Object arg : args) {
                DocText text;
                if (arg == null)
                    text = new DocText(report);
                else
                    text = new DocText(report, ValueCaster.toString(arg));
                elements.add(text);
                if (result == null)
                    result = text;
            }
            // With no arguments one empty text is still added, so the caller always gets back a
            // part that is in the list.
            if (result == null) {
                result = new DocText(report);
                elements.add(result);
            }
            return result;

        }
        public void prepareStore() {
            for (DocComponent element : elements)
                element.prepareStore();
        }
        public void cleanup() {
            // finalizeDocument runs on every element, including the hidden ones that store skips.
            for (DocComponent element : elements)
                element.finalizeDocument();
        }
        public void store(TaggedWriter out, ByteArrayOutputStream value) throws InformException, IOException {
            // the format is
            // array of
            //   part type (tag 1)
            //   part data (tag 202)
            out.putEmpty(39); {
                // An optional prebuilt value goes first as a TEXT part, and only when it holds
                // bytes.
                if (value != null && value.size() != 0) {
                    out.putInt32(1, Type.TEXT.value());
                    out.putRaw(202, value);
                }
                for (DocComponent element : elements) {
                    // Hidden parts are left out of the stored array entirely.
                    if (!element.isVisible()) continue;
                    // Each part writes to a fresh buffer, so its size can be checked before
                    // anything reaches out.
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    TaggedWriter writer = new TaggedWriter(stream);
                    element.store(writer);
                    writer.flush();
                    // Parts that wrote nothing are skipped, so every type tag is followed by a
                    // data tag.
                    if (stream.size() != 0) {
                        out.putInt32(1, element.getType().value());
                        out.putRaw(202, stream);
                    }
                }
            }
        }
        final ArrayList<DocComponent> elements = new ArrayList<>();
    }
