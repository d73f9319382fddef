// Stand-in for the delaunay library's DelaunayTriangulation, which no registry here serves: an
// incremental Delaunay triangulation inside an initial triangle whose corners stay vertices.
package delaunay;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class DelaunayTriangulation
{
	private final List<Simplex> triangles = new ArrayList<Simplex>();

	public DelaunayTriangulation(Simplex initial)
	{
		triangles.add(initial);
	}

	public Iterator<Simplex> iterator()
	{
		return triangles.iterator();
	}

	/** The triangle that holds the point, inside or on an edge; null outside the initial one. */
	public Simplex locate(Pnt p)
	{
		for (Simplex t : triangles)
		{
			Pnt[] v = t.vertices;
			double o1 = orient(v[0], v[1], p), o2 = orient(v[1], v[2], p), o3 = orient(v[2], v[0], p);
			if ((o1 >= 0 && o2 >= 0 && o3 >= 0) || (o1 <= 0 && o2 <= 0 && o3 <= 0))
			{
				return t;
			}
		}
		return null;
	}

	/**
	 * Inserts the point: the triangles whose circumcircle holds it are removed, and it is joined
	 * to the edges of the hole they leave. A point that is already a vertex lies on, not inside,
	 * every circle, so it changes nothing.
	 */
	public void delaunayPlace(Pnt p)
	{
		List<Simplex> hole = new ArrayList<Simplex>();
		for (Simplex t : triangles)
		{
			if (inCircumcircle(t.vertices, p))
			{
				hole.add(t);
			}
		}
		triangles.removeAll(hole);
		for (Simplex t : hole)
		{
			for (int i = 0; i < 3; i++)
			{
				Pnt a = t.vertices[i], b = t.vertices[(i + 1) % 3];
				// an edge that no other removed triangle shares bounds the hole
				boolean shared = false;
				for (Simplex u : hole)
				{
					List<Pnt> others = Arrays.asList(u.vertices);
					shared |= u != t && others.contains(a) && others.contains(b);
				}
				if (!shared)
				{
					triangles.add(new Simplex(new Pnt[]{a, b, p}));
				}
			}
		}
	}

	/** Twice the signed area of a, b, c; exact for whole-number coordinates. */
	private static double orient(Pnt a, Pnt b, Pnt c)
	{
		return (b.coord(0) - a.coord(0)) * (c.coord(1) - a.coord(1)) - (b.coord(1) - a.coord(1)) * (c.coord(0) - a.coord(0));
	}

	/** Whether p lies strictly inside the circle through v, computed exactly. */
	private static boolean inCircumcircle(Pnt[] v, Pnt p)
	{
		BigDecimal[][] m = new BigDecimal[3][];
		for (int i = 0; i < 3; i++)
		{
			BigDecimal dx = new BigDecimal(v[i].coord(0)).subtract(new BigDecimal(p.coord(0)));
			BigDecimal dy = new BigDecimal(v[i].coord(1)).subtract(new BigDecimal(p.coord(1)));
			m[i] = new BigDecimal[]{dx, dy, dx.multiply(dx).add(dy.multiply(dy))};
		}
		BigDecimal det = m[0][0].multiply(m[1][1].multiply(m[2][2]).subtract(m[1][2].multiply(m[2][1])))
			.subtract(m[0][1].multiply(m[1][0].multiply(m[2][2]).subtract(m[1][2].multiply(m[2][0]))))
			.add(m[0][2].multiply(m[1][0].multiply(m[2][1]).subtract(m[1][1].multiply(m[2][0]))));
		return det.signum() * Math.signum(orient(v[0], v[1], v[2])) > 0;
	}
}
