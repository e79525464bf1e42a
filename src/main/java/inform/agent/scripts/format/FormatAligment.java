/*
 * Alignment of formatted text, with each constant carrying an int code 0..2.
 */
package inform.agent.scripts.format;

import inform.agent.web.utils.HorizontalAlign;

public enum FormatAligment {
   LEFT(0),
   RIGHT(1),
   CENTER(2);

   private final int formatId;

   private FormatAligment (int formatId) {
      this.formatId = formatId;
   }

   /**
    * This is an instance method, so it is called on any constant; an unknown code yields `LEFT`.
    */
   public FormatAligment get (int formatId) {
      for (FormatAligment f : values ()) {
         if (f.formatId == formatId)
            return f;
      }
      return LEFT;
   }

   public int toInt () {
      return formatId;
   }

   /**
    * Maps the code to the web-layer `HorizontalAlign`; any code other than 1 or 2 gives `LEFT`.
    */
   public HorizontalAlign toTextAlign () {
      switch (formatId) {
         case 1: return HorizontalAlign.RIGHT;
         case 2: return HorizontalAlign.CENTER;
         case 0: default: return HorizontalAlign.LEFT;

      }
   }
}
