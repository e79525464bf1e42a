/*
 * Holds child web controls, reads them from a tagged stream and renders them in load order. When
 * loadTag meets a child record it reads id, type and options, builds the child through
 * createTypedControl, lets the child load its own sub-stream, appends it to controls and then
 * resets default or justified horizontal alignment of children to left. Type codes outside the
 * fixed switch are looked up among ContainsChildren annotations on the runtime class and its
 * superclasses, gathered once per class into a shared cache guarded by a lock; codes still
 * unmatched become WebUnknownControl. Rendering and font invalidation both visit every child in
 * insertion order.
 */
package inform.agent.web.forms;

import inform.adt.Cache;
import inform.adt.InformException;
import inform.adt.collections.IntegerHash;
import inform.adt.taggedio.TaggedReader;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;

public class WebControlContainer extends WebControl {
  /**
   * Placed on a container subclass to map an extra child type code to the class createTypedControl
   * instantiates for it; that class needs a public (int, WebControlContainer) constructor. It is
   * not repeatable, so each class carries at most one.
   */
  @Target(value = ElementType.TYPE)
  @Retention(RetentionPolicy.RUNTIME)
  public @interface ContainsChildren {
    int type();
    Class<? extends WebControl> cls();
  }

  /**
   * One type-to-constructor mapping, keyed in IntegerHash by its type code; the constructor is
   * resolved here, so a class without the public (int, WebControlContainer) constructor fails at
   * scan time, wrapped in InformException.
   */
  private static class ContainsChildrenEntry implements IntegerHash.Entry {
    final int type;
    final Constructor<? extends WebControl> constructor;

    ContainsChildrenEntry(ContainsChildren annotation)  {
      this.type = annotation.type();
      try {
        this.constructor = annotation.cls().getConstructor(int.class, WebControlContainer.class);
      } catch (NoSuchMethodException e) {
        throw InformException.wrap(e);
      }
    }

    @Override
    public int key() {
      return type;
    }
  }

  /**
   * Walks from the given class through each superclass down to WebControlContainer itself, adding
   * the ContainsChildren annotation found at each level; asSubclass cannot fail because the loop
   * breaks on WebControlContainer before stepping past it.
   */
  private static class ContainsChildrenClass extends IntegerHash<ContainsChildrenEntry> {
    final Class<? extends WebControlContainer> cls;

    ContainsChildrenClass(Class<? extends WebControlContainer> cls) {
      this.cls = cls;
      for (;;) {
        for (Annotation annotation : cls.getAnnotations()) {
          if (annotation instanceof ContainsChildren) {
            add(new ContainsChildrenEntry((ContainsChildren)annotation));
          }
        }
        if (cls == WebControlContainer.class) {
          break;
        }
        cls = cls.getSuperclass().asSubclass(WebControlContainer.class);
      }
    }
  }
  /**
   * Shared by all containers and keyed by runtime class, so each class is scanned by reflection
   * only once.
   */
  private final static Cache<Class<? extends WebControlContainer>, ContainsChildrenClass> CACHE_CC = new Cache<>();

  private static final int
    TAG_WEB_CONTROL_ID = 1,
    TAG_WEB_CONTROL_TYPE = 2,
    TAG_WEB_CONTROL_OPTIONS = 3,
    TAG_WEB_INT_HORZ_ALIGN = 14,
    TAG_WEB_INT_VERT_ALIGN = 15;

  /**
   * Children in load order; generate and invalidateEffectiveFont visit them in this order.
   */
  protected final Collection<WebControl> controls = new ArrayList<>();

  /**
   * Alignment of content inside the container, set in loadTag from an enum ordinal.
   */
  protected WebControl.HorzAlign alignInternalHorz = WebControl.HorzAlign.DEFAULT;
  protected WebControl.VertAlign alignInternalVert = WebControl.VertAlign.DEFAULT;

  public WebControlContainer(int id, WebControlContainer parent, boolean isSubControl) {
    super(id, parent, isSubControl);
  }

  @Override
  public void generate(final HtmlWriter writer, final Resolver resolver) throws IOException {
    for (WebControl c : controls) {
      c.generate(writer, resolver);
    }
  }

  /**
   * Children are invalidated only when the superclass call returns true, and that result is passed
   * on.
   */
  protected boolean invalidateEffectiveFont() {
    if (!super.invalidateEffectiveFont()) {
      return false;
    }
    for (WebControl c : controls) {
      c.invalidateEffectiveFont();
    }
    return true;
  }

  /**
   * Rescans every child on each addition; children already set to LEFT stay unchanged, so repeated
   * passes give the same result.
   */
  private void correctAlign() {
    for (WebControl c : controls) {
      if (c.getHAlign() == HorzAlign.DEFAULT || c.getHAlign() == HorzAlign.JUSTIFY) {
        c.setHAlign(HorzAlign.LEFT); // default and justified children are aligned left
      }
    }
  }

  @Override
  protected void loadTag(TaggedReader reader) throws IOException {
    switch (reader.getCurrentTag()) {
      // The child record carries three ints in fixed order (id, type, options) followed by the
      // child's own sub-stream.
      case TAG_WEB_CONTROL_ID: {
        int id = reader.getInt();
        int type = reader.getInt();
        int options = reader.getInt();
        WebControl c = createTypedControl(type, id, options);
        c.load(reader.getSubStreamReader());
        controls.add(c);
        // Alignment is corrected after the new child is added, so it covers the last child too.
        correctAlign();
        break;
      }
      // The int is taken as an ordinal, so a value outside the enum's range throws
      // ArrayIndexOutOfBoundsException.
      case TAG_WEB_INT_HORZ_ALIGN: alignInternalHorz = HorzAlign.values()[reader.getInt()]; break;
      case TAG_WEB_INT_VERT_ALIGN: alignInternalVert = VertAlign.values()[reader.getInt()]; break;
      default: super.loadTag(reader);
    }
  }

  private final static int
      WF_TEXT           = 101,
      WF_IMAGE          = 102,
      WF_BUTTON         = 103,
      WF_PANEL          = 104,
      WF_EDIT           = 105,
      WF_GRID           = 106,
      WF_PAGES          = 107,
      WF_TOOLBAR        = 108,
      WF_FRAME          = 109,
      WF_RADIOBUTTON    = 110,
      WF_CHECKBUTTON    = 111,
      WF_TREE           = 112,
      WF_DOCUMENT       = 113,
      WF_SCHEME         = 114,
      WF_DIAGRAM        = 115;

  /**
   * Codes 101 to 115 map straight to built-in classes that receive options; other codes use the
   * annotation lookup, whose constructors get only id and this, so options are dropped. For
   * example, type 200 on a subclass annotated with type 200 and class X yields new X(id, this);
   * without such an annotation it yields a WebUnknownControl that keeps 200.
   */
  protected WebControl createTypedControl(int type, int id, int options) {
    switch (type) {
      case WF_RADIOBUTTON:            return new WebRadio(id, options, this);
      case WF_CHECKBUTTON:            return new WebCheckbox(id, options, this);
      case WF_TEXT:                   return new WebLabel(id, options, this);
      case WF_IMAGE:                  return new WebImage(id, options, this);
      case WF_BUTTON:                 return new WebButton(id, options, this);
      case WF_PANEL:                  return new WebPanel(id, options, this);
      case WF_EDIT:                   return new WebEdit(id, options, this);
      case WF_GRID:                   return new WebGrid(id, options, this);
      case WF_PAGES:                  return new WebPages(id, options, this);
      case WF_TOOLBAR:                return new WebToolbar(id, options, this);
      case WF_FRAME:                  return new WebFrame(id, options, this);
      case WF_TREE:                   return new WebTree(id, options, this);
      case WF_DOCUMENT:               return new WebDocument(id, options, this);
      case WF_SCHEME:                 return new WebScheme(id, options, this);
      case WF_DIAGRAM:                return new WebDiagram(id, options, this);
      default: {
        Class<? extends WebControlContainer> cls = getClass();
        ContainsChildrenClass cc;
        // Lookup and insertion run under one lock, so two threads cannot scan the same class at
        // once; the first caller per class pays for the scan inside the lock.
        synchronized (CACHE_CC) {
          cc = CACHE_CC.get(cls);
          if (cc == null) {
            CACHE_CC.put(cls, cc = new ContainsChildrenClass(cls));
          }
        }
        ContainsChildrenEntry ce = cc.get(type);
        if (ce != null) {
          try {
            // Reflection errors, including exceptions thrown inside the constructor, are rethrown
            // wrapped in InformException.
            return ce.constructor.newInstance(id, this);
          } catch (Exception ex) {
            throw InformException.wrap(ex);
          }
        }
        return new WebUnknownControl(id, options, this, type);
      }
    }
  }
}
