/*
 * Maps page orientation to integer codes 0 and 1; create looks a code up and returns PORTRAIT for
 * any unknown code such as 5.
 */
package inform.agent.web.reports.controls;

/**Ориентация страницы*/
public enum ReportPageOrientation {
  /**Книжная*/
  PORTRAIT(0),
  /**Альбомная*/
  LANDSCAPE(1);
  
  private final int v;
  
  ReportPageOrientation(int v) {
    this.v = v;
  }
  
  public int value() {
    return v;
  }
  
  public static ReportPageOrientation create(int value) {
    for (ReportPageOrientation v : values()) {
      if (v.v==value) {
        return v;
      }
    }
    return PORTRAIT;
  }
}
