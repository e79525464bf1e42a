/*
 * Packs the borders of four sides into one int and writes them out as tagged records. Each side
 * owns one byte: left in bits 0-7, right in 8-15, top in 16-23 and bottom in 24-31. Within a side
 * byte, the low nibble holds the border style and the high nibble holds a border color index,
 * which the Document maps to and from real colors. Setters return a new int and leave the other
 * sides untouched. assign builds a value from a Borders object, and store emits one sub-record per
 * side.
 */
package inform.agent.web.reports.document;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.web.utils.BorderStyle;
import inform.agent.web.utils.Borders;

import java.io.IOException;

public class DocBorders {
        /**
         * Whole-byte masks for the overloads that replace a side's style and color together.
         */
        private static final int LEFT_MASK = 0xFF;
        private static final int RIGHT_MASK = 0xFF00;
        private static final int TOP_MASK = 0xFF0000;
        private static final int BOTTOM_MASK = 0xFF000000;

        /**
         * Each side's shift equals its style shift, and its color shift is four bits higher.
         */
        private static final int LEFT_STYLE_SHIFT = 0;
        private static final int LEFT_COLOR_SHIFT = 4;
        private static final int LEFT_SHIFT = 0;
        private static final int RIGHT_STYLE_SHIFT = 8;
        private static final int RIGHT_COLOR_SHIFT = 12;
        private static final int RIGHT_SHIFT = 8;
        private static final int TOP_STYLE_SHIFT = 16;
        private static final int TOP_COLOR_SHIFT = 20;
        private static final int TOP_SHIFT = 16;
        private static final int BOTTOM_STYLE_SHIFT = 24;
        private static final int BOTTOM_COLOR_SHIFT = 28;
        private static final int BOTTOM_SHIFT = 24;
        private static final int COLOR_SHIFT = 4;
        /**
         * Nibble masks within a single side byte, used before it is shifted into place.
         */
        private static final int COLOR_MASK = 0xF0;
        private static final int STYLE_MASK = 0xF;
        public static final int COLORS = 15;

        /**
         * Nibble masks already shifted into place for each side's style or color.
         */
        private static final int LEFT_STYLE_MASK = 0xF;
        private static final int LEFT_COLOR_MASK = 0xF0;
        private static final int RIGHT_STYLE_MASK = 0xF00;
        private static final int RIGHT_COLOR_MASK = 0xF000;
        private static final int TOP_STYLE_MASK = 0xF0000;
        private static final int TOP_COLOR_MASK = 0xF00000;
        private static final int BOTTOM_STYLE_MASK = 0xF000000;
        private static final int BOTTOM_COLOR_MASK = 0xF0000000;

        /**
         * Reads the four bits at the shift; borders 0x00002100 give 1 with shift 8 and 2 with
         * shift 12. The mask also clears the sign bits that >> copies in for shifts 24 and 28.
         */
        private static int get(int borders, int shift) {
            return (borders >> shift) & STYLE_MASK;
        }

        /**
         * Clears the mask bits and ORs in the shifted value, cutting off bits that fall outside
         * the mask. For example, setRight(0, 0x1A3) gives 0xA300, because the leading 1 is masked
         * away.
         */
        private static int set(int borders, int shift, int mask, int value) {
            return (borders & ~mask) | ((value << shift) & mask);
        }

        /**
         * Builds a side byte, with the Document's border color index in the high nibble and the
         * style type in the low nibble; index 2 and type 1 give 0x21.
         */
        private static int borderStyleTo(Document document, BorderStyle style) {
            return (document.colorToBorderColor(style.getColor()) << COLOR_SHIFT) & COLOR_MASK | style.getType() & STYLE_MASK;
        }

        public static int setLeft(int borders, Document document, BorderStyle style) {
            return set(borders, LEFT_SHIFT, LEFT_MASK, borderStyleTo(document, style));
        }

        /**
         * This raw overload takes a ready side byte, such as one built by borderStyleTo, and
         * overwrites both nibbles of the left side.
         */
        public static int setLeft(int borders, int value) {
            return set(borders, LEFT_SHIFT, LEFT_MASK, value);
        }

        public static int setLeftStyle(int borders, int value) {
            return set(borders, LEFT_STYLE_SHIFT, LEFT_STYLE_MASK, value);
        }

        /**
         * The color is first converted to a border color index, and only its low four bits survive
         * the mask.
         */
        public static int setLeftColor(Document document, int borders, int value) {
            return set(borders, LEFT_COLOR_SHIFT, LEFT_COLOR_MASK, document.colorToBorderColor(value));
        }

        public static int setRight(int borders, Document document, BorderStyle style) {
            return set(borders, RIGHT_SHIFT, RIGHT_MASK, borderStyleTo(document, style));
        }

        public static int setRightStyle(int borders, int value) {
            return set(borders, RIGHT_STYLE_SHIFT, RIGHT_STYLE_MASK, value);
        }

        public static int setRightColor(Document document, int borders, int value) {
            return set(borders, RIGHT_COLOR_SHIFT, RIGHT_COLOR_MASK, document.colorToBorderColor(value));
        }

        public static int setRight(int borders, int value) {
            return set(borders, RIGHT_SHIFT, RIGHT_MASK, value);
        }

        public static int setTopStyle(int borders, int value) {
            return set(borders, TOP_STYLE_SHIFT, TOP_STYLE_MASK, value);
        }

        public static int setTopColor(Document document, int borders, int value) {
            return set(borders, TOP_COLOR_SHIFT, TOP_COLOR_MASK, document.colorToBorderColor(value));
        }

        public static int setTop(int borders, Document document, BorderStyle style) {
            return set(borders, TOP_SHIFT, TOP_MASK, borderStyleTo(document, style));
        }

        public static int setTop(int borders, int value) {
            return set(borders, TOP_SHIFT, TOP_MASK, value);
        }

        public static int setBottomStyle(int borders, int value) {
            return set(borders, BOTTOM_STYLE_SHIFT, BOTTOM_STYLE_MASK, value);
        }

        public static int setBottomColor(Document document, int borders, int value) {
            return set(borders, BOTTOM_COLOR_SHIFT, BOTTOM_COLOR_MASK, document.colorToBorderColor(value));
        }

        public static int setBottom(int borders, Document document, BorderStyle style) {
            return set(borders, BOTTOM_SHIFT, BOTTOM_MASK, borderStyleTo(document, style));
        }

        public static int setBottom(int borders, int value) {
            return set(borders, BOTTOM_SHIFT, BOTTOM_MASK, value);
        }

        /**
         * Reads the four bits at the side's shift, which is the style nibble of that side.
         */
        public static int left(int borders) {
            return get(borders, LEFT_SHIFT);
        }

        public static int right(int borders) {
            return get(borders, RIGHT_SHIFT);
        }

        public static int top(int borders) {
            return get(borders, TOP_SHIFT);
        }

        public static int bottom(int borders) {
            return get(borders, BOTTOM_SHIFT);
        }

        /**
         * Reads the high nibble of the side and maps that index back to a color through the
         * Document.
         */
        public static int leftColor(Document document, int borders) {
            return document.borderColorToColor(get(borders, LEFT_COLOR_SHIFT));
        }

        public static int leftStyle(int borders) {
            return get(borders, LEFT_STYLE_SHIFT);
        }

        public static int rightColor(Document document, int borders) {
            return document.borderColorToColor(get(borders, RIGHT_COLOR_SHIFT));
        }

        public static int rightStyle(int borders) {
            return get(borders, RIGHT_STYLE_SHIFT);
        }

        public static int topColor(Document document, int borders) {
            return document.borderColorToColor(get(borders, TOP_COLOR_SHIFT));
        }

        public static int topStyle(int borders) {
            return get(borders, TOP_STYLE_SHIFT);
        }

        public static int bottomColor(Document document, int borders) {
            return document.borderColorToColor(get(borders, BOTTOM_COLOR_SHIFT));
        }

        public static int bottomStyle(int borders) {
            return get(borders, BOTTOM_STYLE_SHIFT);
        }

        /**
         * Starts from 0 so every bit comes from sides; the four setters can run in any order
         * because their masks do not overlap.
         */
        public static int assign(Document document, Borders sides) {
            int result = 0;
            result = setTop(result, document, sides.getTopBorder());
            result = setBottom(result, document, sides.getBottomBorder());
            result = setLeft(result, document, sides.getLeftBorder());
            result = setRight(result, document, sides.getRightBorder());
            return result;
        }

        /**
         * Writes four records with tags 1 to 4 for left, right, top and bottom. Each record holds
         * the style under tag 1 and the mapped color under tag 2.
         */
        public static void store(Document document, int borders, TaggedWriter out) throws IOException {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            TaggedWriter writer = new TaggedWriter(buffer);

            // write left border
            writer.putInt32(1, leftStyle(borders));
            writer.putInt32(2, leftColor(document, borders));
            writer.flush();
            // Only the first size bytes of the internal array are valid, so the length is passed
            // explicitly.
            out.putRaw(1, buffer.internalBuffer(), buffer.size());
            // The buffer and the writer are both reset, so the next side's record does not repeat
            // the previous side's bytes.
            buffer.reset();
            writer.reset(buffer);
            // write right border tag
            writer.putInt32(1, rightStyle(borders));
            writer.putInt32(2, rightColor(document, borders));
            writer.flush();
            out.putRaw(2, buffer.internalBuffer(), buffer.size());
            buffer.reset();
            writer.reset(buffer);
            // Write top border tag
            writer.putInt32(1, topStyle(borders));
            writer.putInt32(2, topColor(document, borders));
            writer.flush();
            out.putRaw(3, buffer.internalBuffer(), buffer.size());
            buffer.reset();
            writer.reset(buffer);
            // Write bottom border tag
            writer.putInt32(1, bottomStyle(borders));
            writer.putInt32(2, bottomColor(document, borders));
            writer.flush();
            out.putRaw(4, buffer.internalBuffer(), buffer.size());
            // The bottom record needs no reset, and flushing out pushes through everything written
            // to it.
            out.flush();
        }

        /**
         * Stores the four side records into a separate buffer, then nests the whole block as one
         * raw value under the given tag.
         */
        public static void storeAs(int borders, Document document, int tag, TaggedWriter out) throws IOException {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            TaggedWriter writer = new TaggedWriter(stream);
            store(document, borders, writer);
            out.putRaw(tag, stream);
        }
    }
