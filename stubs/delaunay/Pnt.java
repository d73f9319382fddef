// Stand-in for the delaunay library's Pnt, which no registry here serves: a point in the plane.
package delaunay;

public class Pnt
{
	private final double[] coordinates;

	public Pnt(double x, double y)
	{
		coordinates = new double[]{x, y};
	}

	public double coord(int i)
	{
		return coordinates[i];
	}
}
