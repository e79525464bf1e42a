/*
 * Triangulates a script array of points and calls a script function once for each triangle. It
 * copies the array, computes its bounding box, adds four corner points one unit outside it, and
 * runs Triangulator with an accessor that reads the x and y properties. Triangles that touch a
 * corner are dropped before the factory is called. An optional third argument receives progress
 * values from Triangulator.
 */
package inform.agent.scripts.libs;

import inform.common.SmartScriptableObject;

import java.util.ArrayList;
import java.util.Collection;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Библиотека пространственных вычислений
 */
public class GeoLibrary extends SmartScriptableObject {

    /**
     * Checked before copying; larger arrays throw IllegalArgumentException.
     */
    private static final int MAX_POINTS = 500_000;
    /**
     * Конструктор
     * @param scope контекст исполнения
     */
    public GeoLibrary(Scriptable scope) {
        setParentScope(scope);
    }

    private static final Triangulator.Coordinater<Scriptable> COORDINATER = new Triangulator.Coordinater<Scriptable>() {
        @Override
        public double x(Scriptable p) {
            // A point whose x or y is not a Number fails here with ClassCastException.
            return ((Number)p.get("x", p)).doubleValue();
        }

        @Override
        public double y(Scriptable p) {
            return ((Number)p.get("y", p)).doubleValue();
        }
    };

    /**
     * Создает сроннюю триангуляцию для указанного набора точек, охватывающих прямоугольную область и
     * передает каждый полученный треугольник во внешнюю функцию-фабрику для его последующего использования
     * tp.triangulatePoints(points,(a,b,c) => print((a.number+1)+" "+(b.number+1)+" "+(c.number+1))
     * @param points точки
     * @param factory функция-фабрика треугольников
     * @param progress функция-индикатор прогресса 0-1
     */
    @FunctionTag
    public static void triangulatePoints(Context cx,final Scriptable thisObj,Object[] args,Function funObj) throws InterruptedException {
        final NativeArray points   = (NativeArray)args[0];
        final Function factory     = (Function)args[1];
        // The first two arguments are required; progress is used only if a third argument is
        // given.
        final Function progress    = args.length > 2 ? (Function)args[2] : null;

        int l = (int)points.getLength();
        if ( l > MAX_POINTS )
            throw new IllegalArgumentException("l="+l+">"+MAX_POINTS);

        // Four extra slots are reserved for the corner points.
        Collection<Scriptable>  pnts = new ArrayList<>(l+4);
        for ( int i = 0; i < l; i++ )
            pnts.add((Scriptable)points.get(i, points));

        // Each minimum starts at Double.MAX_VALUE and each maximum at its negation, so the first
        // point sets all four. For points (0,0) and (10,5) the corners become (-1,-1), (11,-1),
        // (11,6) and (-1,6).
        double minx = Double.MAX_VALUE,maxx = -minx;
        double miny = minx,maxy = maxx;
        for ( Scriptable p: pnts ) {
            double x = COORDINATER.x(p),y = COORDINATER.y(p);
            minx = Math.min(minx, x);
            miny = Math.min(miny, y);
            maxx = Math.max(maxx, x);
            maxy = Math.max(maxy, y);
        }
        // Вспомогательные углы охватывающего прямоугольника; треугольники с ними не передаются в фабрику
        pnts.add(new P(minx - 1,miny - 1, 0));
        pnts.add(new P(maxx + 1,miny - 1, 0));
        pnts.add(new P(maxx + 1,maxy + 1, 0));
        pnts.add(new P(minx - 1,maxy + 1, 0));


        // The progress value is passed as the only argument, using the caller's context and
        // thisObj.
        Triangulator.Progress tprogress = progress == null ? null : new Triangulator.Progress() {
            final Object[] args = new Object[1];
            @Override
            public void progress(double percent) {
                args[0] = percent;
                progress.call(cx, thisObj, thisObj, args);

            }
        };

        // The bounding rectangle given to Triangulator is the same box the corner points span.
        Triangulator.triangulate(pnts.iterator(), new Triangulator.TriangleListener<Scriptable>() {
            final Object[] args = new Object[3];
            @Override
            public void triangle(Scriptable a, Scriptable b, Scriptable c) {
                // Corners are recognised by type, since they are the only P instances in the
                // input.
                if ( a instanceof P || b instanceof P || c instanceof P )
                    return;
                args[0] = a;
                args[1] = b;
                args[2] = c;
                factory.call(cx, thisObj, thisObj, args);

            }
        }, COORDINATER,minx-1, miny-1, maxx+1, maxy+1,tprogress);
    }


    /**
     * Corner point with fixed read-only x and y; z is accepted but not stored.
     */
    private static class P extends ScriptableObject {

        public P(double x,double y,double z) {
            defineProperty("x", x, READONLY+PERMANENT);
            defineProperty("y", y, READONLY+PERMANENT);
        }

        @Override
        public String getClassName() {
            return getClass().getSimpleName();
        }
    }
}
