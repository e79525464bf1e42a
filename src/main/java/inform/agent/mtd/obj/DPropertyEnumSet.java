/*
 * Enum property whose value is a bit mask. Each listed name is turned into a number by
 * stringToValue and sets the bit at that position. Text output shows the mask in hex, followed by
 * the names of the set bits.
 */
package inform.agent.mtd.obj;

public class DPropertyEnumSet extends DPropertyEnum {

  public DPropertyEnumSet ( DProperty object, String name, int tagOption, int defaultValue, String[] mapNames ) {
    super(object, name, tagOption, defaultValue, mapNames); }

  public DPropertyEnumSet (DProperty object, String name, int tagOption, int defaultValue, int[] mapValues, String[] mapNames) {
    super(object, name, tagOption, defaultValue, mapValues, mapNames); }

  public DPropertyEnumSet( DProperty object, String name, int tagOption, String[] mapNames) {
    super(object, name, tagOption, mapNames); }
    
  public DPropertyEnumSet( DProperty object, String name, int tagOption, int[] mapValues, String[] mapNames) {
    super(object, name, tagOption, mapValues, mapNames); }
  
  @Override
  public void setValue( String value ) {
    // Starts from 0, so the text replaces the whole set. Example with names {"R", "W", "X"}: "[R,
    // X]" sets bits 0 and 2, giving 5, and a numeric word such as "3" sets bit 3.
    this.value= 0;
    int start= skipSeparators(value, 0);
    for ( int count=value.length(); start < count; start= skipSeparators(value, start) ){
      int end= nextWord(value, start);
      if ( end != start ) {
        int v= stringToValue(value.substring(start, end));
        start= end;
        this.value |= (1 << v);
      }
    }
  }

  @Override
  public int storeTextContent( int textOptions, StringBuilder out, int level, boolean needComma ) {
    textContentAddHexProp(textOptions, out, level, name, value);
    boolean comma= false;
    for ( int i= 0; i < 32; ++i )
      if ( (value & (1 << i)) != 0 ) {
        String v= mapValue(i);
        if ( v != null || !checkPropOptions(0x1000000) ) {
          if ( comma ) out.append(", ");
          else { comma= true; out.append("/*"); }
          if ( v != null ) out.append(v);
          else out.append(i);
        }
      }
    if ( comma ) out.append("*/");
    addComma( out, needComma );
    return 1;
  }
    
  /**
   * Brackets, commas, semicolons and spaces separate words, and nextWord stops at the same
   * characters, so any other character, a tab included, belongs to a word.
   */
  private static int skipSeparators( String name, int offset ) {
    for ( int count= name.length(); offset < count; ) {
      switch ( name.charAt(offset) ) {
      case '[':
      case ']':
      case ',':
      case ';':
      case ' ': offset++; continue;
      }
      break;
    }
    return offset;
  }
  
  private static int nextWord( String name, int offset ) {
    for ( int count= name.length(); offset < count; ) {
      switch ( name.charAt(offset) ) {
      case '[': case ']':
      case ',':
      case ';':
      case ' ':
        break;
      default: offset++; continue;
      }
      break;
    }
    return offset;
  }
}
