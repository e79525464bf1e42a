/*
 * Holds the character formatting settings of a word document font as a scripting object, exposing
 * getters as properties and setters as functions. Text and underline colors go through the
 * document's color parser and are kept as hex strings, while the highlight color is kept exactly
 * as given. The copying constructor fills a new font from another one through the same setters.
 */
package inform.agent.scripts.textdocuments.word;

import inform.common.SmartScriptableObject;

import org.odftoolkit.odfdom.type.Color;

public class WordFont extends SmartScriptableObject {
   
   private boolean isBold;
   private boolean isCapitalized;
   private boolean isItalic;
   private String fontFamily;
   private int fontSize;
   private String color;
   /**
    * Starts at 0, and a copied font keeps 0 unless the source pattern lies in 1 to 18.
    */
   private int underlinePattern;
   private String underlineColor;
   private boolean isStrikeThrough;
   private String textHighlightColor;
   private boolean isVanish;
   
   
   public WordFont(WordDocument document) {
      setParentScope(document);
   }
   
   /**
    * With a null source every setting keeps its Java default: false, 0 or null.
    */
   public WordFont(WordDocument document, WordFont otherFont) {
      setParentScope(document);
      
      if (otherFont != null) {
         cloneFontFrom(otherFont);
      }
   }

   @Override
   public String getClassName() {
      return "WordFont";
   }
   
   @PropertyTag
   public boolean getBold() {
      return isBold;
   }

   @FunctionTag
   public void setBold(boolean isBold) {
      this.isBold = isBold;
   }
   
   @PropertyTag
   public boolean getIsCapitalized() {
      return isCapitalized;
   }

   @FunctionTag
   public void setCapitalized(boolean isCapitalized) {
      this.isCapitalized = isCapitalized;
   }
   
   @PropertyTag
   public boolean getIsItalic() {
      return isItalic;
   }

   @FunctionTag
   public void setItalic(boolean isItalic) {
      this.isItalic = isItalic;
   }
   
   @PropertyTag
   public String getFontFamily() {
      return fontFamily;
   }

   @FunctionTag
   public void setFontFamily(String fontFamily) {
      this.fontFamily = fontFamily;
   }
   
   @PropertyTag
   public int getFontSize() {
      return fontSize;
   }

   @FunctionTag
   public void setFontSize(int fontSize) {
      this.fontSize = fontSize;
   }
   
   @PropertyTag
   public String getColor() {
      return color;
   }

   @FunctionTag
   public void setColor(Object wordColor) {
      // Stored as a 6 digit lowercase hex string
      Color color = WordDocument.parseColor(wordColor);
      java.awt.Color awtColor = color.getAWTColor();

      // Each channel is padded to two lowercase hex digits, so red 255, green 10, blue 0 becomes
      // "ff0a00".
      this.color = String.format("%02x%02x%02x", awtColor.getRed(), awtColor.getGreen(),
         awtColor.getBlue());
   }

   @PropertyTag
   public int getUnderline() {
      return underlinePattern;
   }

   @FunctionTag
   public void setUnderline(int pattern) {
      // Underline pattern to apply to text
      underlinePattern = pattern;
   }
   
   @PropertyTag
   public String getUnderlineColor() {
      return underlineColor;
   }

   @FunctionTag
   public void setUnderlineColor(Object underlineColor) {
      // Stored as a 6 digit lowercase hex string
      Color color = WordDocument.parseColor(underlineColor);
      java.awt.Color awtColor = color.getAWTColor();

      this.underlineColor = String.format("%02x%02x%02x", awtColor.getRed(), awtColor.getGreen(),
         awtColor.getBlue());
   }
   
   @PropertyTag
   public boolean getIsStrikeThrough() {
      return isStrikeThrough;
   }

   @FunctionTag
   public void setStrikeThrough(boolean isStrikeThrough) {
      this.isStrikeThrough = isStrikeThrough;
   }
   
   @PropertyTag
   public String getTextHighlightColor() {
      return textHighlightColor;
   }

   /**
    * Unlike the text and underline colors, this value is not parsed or reformatted, so it keeps
    * whatever form the caller used.
    */
   @FunctionTag
   public void setTextHighlightColor(String textHighlightColor) {
      this.textHighlightColor = textHighlightColor;
   }
   
   @PropertyTag
   public boolean getIsVanish() {
      return isVanish;
   }

   @FunctionTag
   public void setVanish(boolean isVanish) {
      this.isVanish = isVanish;
   }
   
   /**
    * Copies go through the public setters, so the source's hex color strings are parsed again by
    * the document's color parser rather than assigned directly.
    */
   private void cloneFontFrom(WordFont otherFont) {
      if (otherFont != null) {
         setBold(otherFont.getBold());
         setCapitalized(otherFont.getIsCapitalized());
         setItalic(otherFont.getIsItalic());
         setFontFamily(otherFont.getFontFamily());
         setFontSize(otherFont.getFontSize());
         setColor(otherFont.getColor());

         // Only copy underline patterns in the range 1 .. 18
         if ((otherFont.getUnderline() > 0) &&
            (otherFont.getUnderline() < 19)) {
            setUnderline(otherFont.getUnderline());
         }

         // Re-parses the source's stored hex string in the same way as the text color above.
         setUnderlineColor(otherFont.getUnderlineColor());
         setStrikeThrough(otherFont.getIsStrikeThrough());
         setTextHighlightColor(otherFont.getTextHighlightColor());
         setVanish(otherFont.getIsVanish());
      }
   }
}
