/*
 * Builds a triangulation of arbitrary objects from their coordinates by advancing edges: every
 * point goes into a 20x20 grid over the given bounds, a starting edge is chosen from the leftmost
 * point, and a linked queue of open edges is then drained. For each edge the point on its left
 * side with the widest angle over the edge is found through radius-limited grid searches, the
 * triangle is reported, and the two new edges are queued or, if an equal edge is already queued,
 * that edge is closed instead. Per-point open-edge counts let finished points be dropped from the
 * grid, which also drives progress reporting.
 */
package inform.agent.scripts.libs;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Algorithmus für die Delaunay-Triangulierung
 */
public class Triangulator {
    /**
     * Wraps a caller object with its coordinates; equality and hash depend only on x and y, so two
     * inputs at the same spot compare equal.
     */
    private static class P<T> {
        public final T point;
        public final double x;
        public final double y;

        /**
         * Cached hash that mixes the bit patterns of x and y, folding high and low 32 bits as
         * Double.hashCode does.
         */
        private final int hash;

        P(T p, double x, double y) {
            this.point = p;
            this.x = x;
            this.y = y;
            int h = 5;
            h = 83 * h + (int) (Double.doubleToLongBits(this.x) ^ (Double.doubleToLongBits(this.x) >>> 32));
            h = 83 * h + (int) (Double.doubleToLongBits(this.y) ^ (Double.doubleToLongBits(this.y) >>> 32));
            this.hash = h;
        }

        /**
         * -1 means never part of an edge; otherwise the number of queued edges that end here, and
         * 0 marks a finished point that searches remove.
         */
        int usages = -1;

        /**
         * Counts one more queued edge, first lifting an untouched point from -1 to 0.
         */
        void takeE() {
            if (usages < 0) usages = 0;
            usages++;
        }

        /**
         * Marks an untouched point as touched (0) without adding an edge, leaving positive counts
         * unchanged.
         */
        void release() {
            if (usages < 0) usages = 0;
        }

        /**
         * Throws if no queued edge is counted, so closing an edge twice fails instead of going
         * negative.
         */
        void releaseE() {
            if (usages <= 0) throw new IllegalStateException();
            usages--;
        }

        @Override
        @SuppressWarnings("unchecked")
        public boolean equals(Object obj) {
            if (obj instanceof P) {
                P<?> that = (P<?>) obj;
                return that.x == x && that.y == y;
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            return hash;
        }
    }

    /**
     * Undirected edge between two points; n links it into the queue of edges still to be
     * processed.
     */
    private static class Edge<T> {
        public final P<T> a, b;

        private final int hash;

        Edge(P<T> a, P<T> b) {
            this.a = a;
            this.b = b;
            // A sum of the two point hashes, so (a, b) and (b, a) hash alike, matching the
            // direction-free equals.
            this.hash = a.hashCode() + b.hashCode();
        }

        /**
         * Squared length; for a=(0,0), b=(3,4) it gives 25.
         */
        double slen() {
            double x = b.x - a.x;
            double y = b.y - a.y;
            return x * x + y * y;
        }

        Edge<T> n;

        @Override
        @SuppressWarnings("unchecked")
        public boolean equals(Object obj) {
            if (obj instanceof Edge) {
                Edge<?> that = (Edge<?>) obj;
                return a.equals(that.a) && b.equals(that.b) || a.equals(that.b) && b.equals(that.a);
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            return hash;
        }
    }

    /**
     * Buckets points into SZ by SZ cells over a bounding box so searches only scan cells near a
     * circle; points must lie inside the box or the cell index leaves the array.
     */
    private static class GridIndex<T> implements Iterable<P<T>> {
        static final Iterator<?> EMPTY = Collections.emptyList().iterator();
        static final int SZ = 20;
        final double dx, dy, sx, sy, cr, mr;
        final Collection<P<T>>[] cells;
        /**
         * Cells already handed out by findInRadius since the last resetFlags, so the growing
         * searches for one edge skip cells they have scanned.
         */
        final boolean[] flags = new boolean[SZ * SZ];

        GridIndex(double x0, double y0, double x1, double y1) {
            cells = new Collection[SZ * SZ];
            for (int i = 0; i < cells.length; i++) cells[i] = new LinkedList<P<T>>();

            dx = x0;
            dy = y0;
            // Dividing by 19.99 instead of 20 keeps a point at the upper bound in the last cell:
            // for width 100, x=100 gives 100/5.0025 = 19.99, column 19.
            sx = (x1 - x0) / (SZ - 0.01);
            sy = (y1 - y0) / (SZ - 0.01);
            // Half the diagonal of a square cell with the larger cell side; a cell whose center is
            // this far beyond a circle cannot touch it.
            double r = Math.max(sx, sy) / 2;
            cr = Math.sqrt(r * r * 2);
            // Diagonal of a square with the larger box side, the limit for doubling a search
            // radius.
            r = Math.max(x1 - x0, y1 - y0);
            mr = Math.sqrt(r * r * 2);
        }

        void resetFlags() {
            Arrays.fill(flags, false);
        }

        void add(P<T> p) {
            int r = (int) ((p.y - dy) / sy);
            int c = (int) ((p.x - dx) / sx);
            cells[c + r * SZ].add(p);
        }

        /**
         * Yields points from unflagged cells whose centers lie within r plus cr of (x, y),
         * flagging each cell it opens; remove deletes from that cell's list.
         */
        Iterator<P<T>> findInRadius(double x, double y, double r) {
            r += cr;
            final double sr = r * r;

            return new Iterator<P<T>>() {
                Iterator<P<T>> n = (Iterator<P<T>>) EMPTY;
                int i = 0;

                @Override
                public boolean hasNext() {
                    while (!n.hasNext() && i < SZ * SZ) {
                        if (!flags[i]) {
                            int r = i / SZ;
                            int c = i % SZ;
                            // cx and cy still use the fields dx and dy here; the locals declared
                            // below shadow them only afterwards.
                            double cx = sx / 2 + sx * c + dx;
                            double cy = sy / 2 + sy * r + dy;
                            double dx = cx - x;
                            double dy = cy - y;
                            double rr = dx * dx + dy * dy;

                            // A squared radius beyond Float.MAX_VALUE accepts every remaining
                            // cell, which the unbounded fallback search relies on.
                            if (sr > Float.MAX_VALUE || rr <= sr) {
                                n = cells[i].iterator();
                                flags[i] = true;
                            }
                        }

                        i++;
                    }
                    return n.hasNext();
                }

                @Override
                public P<T> next() {
                    return n.next();
                }

                @Override
                public void remove() {
                    n.remove();
                }
            };
        }

        @Override
        public Iterator<P<T>> iterator() {
            return new Iterator<P<T>>() {
                Iterator<P<T>> n = cells[0].iterator();
                int i = 1;

                @Override
                public boolean hasNext() {
                    while (!n.hasNext() && i < SZ * SZ) {
                        n = cells[i++].iterator();
                    }
                    return n.hasNext();
                }

                @Override
                public P<T> next() {
                    return n.next();
                }

                @Override
                public void remove() {
                    n.remove();
                }
            };
        }
    }

    public interface Coordinater<T> {
        public double x(T point);

        public double y(T point);
    }

    public interface TriangleListener<T> {

        public void triangle(T a, T b, T c);
    }

    public interface Progress {
        public void progress(double progress);
    }

    private static class PointRemoveListener {
        protected void removed() {
        }
    }

    /**
     * Requires at least two points inside the given bounds; triangles are reported as each queued
     * edge is processed, and the method throws InterruptedException when the thread is
     * interrupted.
     */
    public static <T> void triangulate(Iterator<T> points, TriangleListener<T> tl, Coordinater<T> cr, double minx,
            double miny, double maxx, double maxy, final Progress progress) throws InterruptedException {
        GridIndex<T> index = new GridIndex<T>(minx, miny, maxx, maxy);
        int pcount = 0;
        while (points.hasNext()) {
            T p = points.next();
            index.add(new P<T>(p, cr.x(p), cr.y(p)));
            pcount++;
        }
        // The leftmost point, taking the first met in grid order on ties, must lie on the outer
        // boundary.
        P<T> a = null;
        double mx = Double.MAX_VALUE;
        for (P<T> p : index) {
            if (p.x < mx) {
                mx = p.x;
                a = p;
            }
        }
        assert a != null;
        a.takeE();
        P<T> b = null;
        for (P<T> p : index) {
            if (p != a) {
                boolean f = false;
                for (P<T> itm : index) {
                    if (itm != p && itm != a) {
                        // A point p qualifies only if no other point gives sn(a, p, itm) > 0,
                        // which makes a-p a boundary edge.
                        if (sn(a, p, itm) > 0) {
                            f = true;
                            break;
                        }
                    }
                }
                if (!f) {
                    b = p;
                    break;
                }
            }
        }
        assert b != null;
        b.takeE();
        Edge<T> curr = new Edge<T>(a, b);
        final int pointsCount = pcount;
        @SuppressWarnings("unchecked")
        PointRemoveListener prl = progress == null ? new PointRemoveListener()
                : new PointRemoveListener() {
                    // Reports 1 - pointsLeft/pointsCount on the first removal and then every 384:
                    // with 1000 points it reports 0.0 and then 0.384.
                    static final int PROGRESS_INTERVAL = 384;
                    int pointsLeft = pointsCount, progressLeft;

                    @Override
                    protected void removed() {
                        if (progressLeft == 0) {
                            progress.progress(1.0 - (double) pointsLeft / pointsCount);
                            progressLeft = PROGRESS_INTERVAL;
                        }
                        progressLeft--;
                        pointsLeft--;
                    }
                };
        for (; curr != null; curr = curr.n) {
            if (Thread.interrupted()) throw new InterruptedException();
            Edge<T> ab = curr;
            P<T> a1 = ab.a, b1 = ab.b;
            // Null means no point lies on the left side, so the edge is on the boundary and only
            // gets closed.
            P<T> c = nearest(ab, index, prl);
            // The current edge is now closed, so its endpoints lose one queued edge each and may
            // reach 0.
            a1.releaseE();
            b1.releaseE();
            if (c != null) {
                c.release();
                Edge<T> e = new Edge<T>(a1, c);
                // If a-c is already queued, this triangle closes it, so it is unlinked and the
                // counts it held are released; otherwise the new edge is inserted right after
                // curr.
                Edge<T> ac = re(curr, e);
                if(ac == e) {
                    a1.takeE();
                    c.takeE();
                    ac.n = curr.n;
                    curr.n = ac;
                } else {
                    a1.releaseE();
                    c.releaseE();
                }
                Edge<T> e1 = new Edge<T>(c, b1);
                Edge<T> cb = re(curr, e1);
                if(cb == e1) {
                    b1.takeE();
                    c.takeE();
                    cb.n = curr.n;
                    curr.n = cb;
                } else {
                    b1.releaseE();
                    c.releaseE();
                }
                // c lies where sn(b1, a1, c) > 0, on the left of a1 to b1.
                tl.triangle(a1.point, b1.point, c.point);
            }
        }
    }

    /**
     * Removes an edge equal to {@code like} from the list after {@code prev} and returns it,
     * or returns {@code like} if no such edge is queued.
     */
    private static <T> Edge<T> re(Edge<T> prev, Edge<T> like) {
        int h = like.hashCode();
        Edge<T> e;
        while((e = prev.n) != null) {
            // Compares the cached hash first so equals runs only for likely matches; prev trails e
            // so the match can be unlinked.
            if(e.hash == h && e.equals(like)) {
                prev.n = e.n;
                return e;
            }
            prev = e;
        }
        return like;
    }

    /**
     * Cross product of a-o and b-o: for a=(1,0), o=(0,0), b=(0,1) it is 1, positive when b turns
     * counterclockwise from a with y pointing up.
     */
    private static double sn(P<?> a, P<?> o, P<?> b) {
        double dxA = a.x - o.x;
        double dyA = a.y - o.y;
        double dxB = b.x - o.x;
        double dyB = b.y - o.y;
        return dxA * dyB - dyA * dxB;
    }

    /**
     * Negative cosine of the angle at o, from -1 to 1, so a larger value means a wider angle: 90
     * degrees gives 0, 180 gives 1.
     */
    private static double ang(P<?> a, P<?> o, P<?> b) {
        double dxA = a.x - o.x;
        double dyA = a.y - o.y;
        double la = Math.sqrt(dxA * dxA + dyA * dyA);
        double dxB = b.x - o.x;
        double dyB = b.y - o.y;
        double lb = Math.sqrt(dxB * dxB + dyB * dyB);
        // If o equals a or b the divisor is zero and NaN results, which loses every greater-than
        // comparison.
        double cos = (dxA * dxB + dyA * dyB) / la / lb;
        return -cos;
    }

    /**
     * Finds the left-side point with the widest angle over e, which is the point whose circle
     * through a and b holds no other candidate.
     */
    private static <T> P<T> nearest(Edge<T> e, GridIndex<T> index, PointRemoveListener prl) {
        index.resetFlags();
        double el = Math.sqrt(e.slen());
        double cx = (e.a.x + e.b.x) / 2;
        double cy = (e.a.y + e.b.y) / 2;
        // Unit normal from rotating b-a by 90 degrees, pointing to the side where sn(b, a, c) > 0.
        double ny = e.b.x - e.a.x;
        double nx = e.a.y - e.b.y;
        double nl = Math.sqrt(nx * nx + ny * ny);
        nx /= nl;
        ny /= nl;
        // Starts with radius equal to the edge length, so the circle through a and b has its
        // center at sqrt(3)/2 times that length along the normal.
        P<T> r = nearest(e, index, el, el, nx, ny, cx, cy, prl);
        if (r == null) {
            // Unbounded search over every cell the smaller searches did not scan.
            return nearest(e, index, Float.MAX_VALUE, el, nx, ny, cx, cy, prl);
        } else {
            P<T> a = e.a;
            P<T> b = e.b;

            // Intersects the bisector of a-b with the bisector of r-b, giving the circumcenter of
            // a, b and r at parameter ua along the normal.
            double rcx = (r.x + b.x) / 2;
            double rcy = (r.y + b.y) / 2;
            double rny = r.x - b.x;
            double rnx = b.y - r.y;
            double rnl = Math.sqrt(rny * rny + rnx * rnx);
            rny /= rnl;
            rnx /= rnl;

            double x1 = cx;
            double x2 = cx + nx;
            double x3 = rcx;
            double x4 = rcx + rnx;
            double y1 = cy;
            double y2 = cy + ny;
            double y3 = rcy;
            double y4 = rcy + rny;
            double d = (y4 - y3) * (x2 - x1) - (x4 - x3) * (y2 - y1);
            double ua = ((x4 - x3) * (y1 - y3) - (y4 - y3) * (x1 - x3)) / d;
            double nox = cx + nx * ua;
            double noy = cy + ny * ua;
            double dx = r.x - nox;
            double dy = r.y - noy;
            // Searches the circumcircle of a, b and r, minus cells already flagged, for a point
            // inside it, which would have a wider angle.
            P<T> rr = nearest(e, index, Math.sqrt(dx * dx + dy * dy), el, nx, ny, cx, cy, prl);
            if (rr != null && ang(a, rr, b) > ang(a, r, b)) r = rr;

        }
        return r;
    }

    /**
     * Scans a circle of radius r through a and b and keeps the left-side point with the widest
     * angle, doubling r until a point is found or r reaches mr.
     */
    private static <T> P<T> nearest(Edge<T> e, GridIndex<T> index, double r, double el, double nx, double ny, double cx,
            double cy, PointRemoveListener prl) {
        P<T> result = null;
        P<T> a = e.a, b = e.b;
        double ang = -Double.MAX_VALUE;
        // Distance from the edge midpoint to the circle center; r is at least half the edge
        // length, so the root stays real.
        double l = Math.sqrt(r * r - el * el / 4);
        double ox = cx + nx * l;
        double oy = cy + ny * l;
        Iterator<P<T>> i = index.findInRadius(ox, oy, r);
        while (i.hasNext()) {
            P<T> c = i.next();
            // A finished point is deleted from the grid as it is met, and removal is reported for
            // progress.
            if (c.usages == 0) {
                i.remove();
                prl.removed();
                continue;
            }
            if (sn(b, a, c) > 0) {
                double an = ang(a, c, b);
                if (an > ang) {
                    ang = an;
                    result = c;
                }
            }
        }
        // Doubling reuses the flags, so each larger circle scans only cells not yet scanned for
        // this edge.
        if (result == null && r < index.mr) return nearest(e, index, r * 2, el, nx, ny, cx, cy, prl);
        else return result;
    }
}
