// Stand-in for the delaunay library's Simplex, which no registry here serves: a triangle of three
// points.
package delaunay;

import java.util.Arrays;
import java.util.Iterator;

public class Simplex
{
	final Pnt[] vertices;

	public Simplex(Pnt[] vertices)
	{
		this.vertices = vertices;
	}

	public Iterator<Pnt> iterator()
	{
		return Arrays.asList(vertices).iterator();
	}
}
