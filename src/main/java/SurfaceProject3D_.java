import delaunay.DelaunayTriangulation;
import delaunay.Pnt;
import delaunay.Simplex;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.ImageCanvas;
import ij.gui.ImageWindow;
import ij.plugin.filter.PlugInFilter;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

import javax.vecmath.Point3d;

/**
 * Interactive plugin: left clicks add depth samples at the current slice, and any other button
 * renders a surface projection interpolated from them.
 */
public class SurfaceProject3D_ implements PlugInFilter, MouseListener, KeyListener
{

	ImagePlus imp;					// the ImagePlus of the active window
	ImageCanvas canvas;
	ColorProcessor triImage;

	DelaunayTriangulation delaunay;

	/**
	 * Far larger than any pixel coordinate, so |x| >= inf picks out exactly the three corners of
	 * the initial triangle.
	 */
	int inf = 50000;

	// clicked slice per pixel, counted from 0 as getVoxel counts; indexed as x * height + y and
	// sized to the image in run
	int[] depths;

	ImagePlus duplicate;		// copy of the stack with the surface marked

	ImagePlus triOutput;		// window showing triangulation

	ColorProcessor triImageoriginal;


	public int setup(String arg, ImagePlus imp)
	{
		this.imp = imp;
		// Only RGB stacks are accepted; the rendering unpacks each voxel as 8-bit red, green and
		// blue.
		return DOES_RGB+STACK_REQUIRED;
	}


	public void run(ImageProcessor ip)
	{

		depths = new int[imp.getWidth() * imp.getHeight()];
		ImageWindow win = imp.getWindow();		// window of the active image
		canvas = win.getCanvas();
		canvas.addMouseListener(this);

		// A clean copy of the middle slice; every redraw of the triangulation starts from a
		// duplicate of it.
		triImageoriginal = (ColorProcessor)imp.getStack().getProcessor((imp.getStack().getSize() + 1)/2).duplicate();
		ColorProcessor triImage = (ColorProcessor)imp.getStack().getProcessor((imp.getStack().getSize() + 1)/2).duplicate();
		triOutput = new ImagePlus("Triangles", triImage);
		new ImageWindow(triOutput);

		win.toFront();			// bring the image window back to the foreground


		// initialize delaunay with a triangle enclosing all possible points
		final Simplex initial = new Simplex(new Pnt[]{new Pnt(-inf, -inf), new Pnt(-inf, 5 * inf), new Pnt(5 * inf, -inf)});
		delaunay = new DelaunayTriangulation(initial);
	}


	public double interpolate(double x, double y)
	{
		boolean edge = false;
		final Simplex enclosingTri = delaunay.locate(new Pnt(x, y));
		Iterator iter2 = enclosingTri.iterator();
		Pnt a =(Pnt) iter2.next();
		Pnt b =(Pnt) iter2.next();
		Pnt c =(Pnt) iter2.next();

		// a triangle touching one of the initial far-away corners
		if (Math.abs(a.coord(0)) >= inf || Math.abs(b.coord(0)) >= inf || Math.abs(c.coord(0)) >= inf)
		{
			edge = true;
		}

		double z1 = 0, z2 = 0, z3 = 0;

		if (!edge)
		{
			z1 = depths[(int) a.coord(0) * imp.getHeight() + (int) a.coord(1)];
			z2 = depths[(int) b.coord(0) * imp.getHeight() + (int) b.coord(1)];
			z3 = depths[(int) c.coord(0) * imp.getHeight() + (int) c.coord(1)];
		}
		else{
			// Far corners keep depth 0, so the surface slopes toward 0 outside the hull of the
			// clicked points.
			if (Math.abs(a.coord(0)) < inf)
			{
				z1 = depths[(int) a.coord(0) * imp.getHeight() + (int) a.coord(1)];
			}
			if (Math.abs(b.coord(0)) < inf)
			{
				z2 = depths[(int) b.coord(0) * imp.getHeight() + (int) b.coord(1)];
			}
			if (Math.abs(c.coord(0)) < inf)
			{
				z3 = depths[(int) c.coord(0) * imp.getHeight() + (int) c.coord(1)];
			}
		}


		// barycentric interpolation of the depth
		double lambda1 = ((b.coord(1) - c.coord(1)) * (x - c.coord(0)) + (c.coord(0) - b.coord(0)) * (y - c.coord(1)));
		// lambda1 and lambda2 share this denominator. Example: a=(0,0), b=(10,0), c=(0,10) and
		// (x,y)=(0,0) give 100/100, so lambda1=1 and the result is z1.
		lambda1 = lambda1 / ((b.coord(1) - c.coord(1)) * (a.coord(0) - c.coord(0)) + (c.coord(0) - b.coord(0)) * (a.coord(1) - c.coord(1)));

		double lambda2 = ((c.coord(1) - a.coord(1)) * (x - c.coord(0)) + (a.coord(0) - c.coord(0)) * (y - c.coord(1)));
		lambda2 = lambda2 / ((b.coord(1) - c.coord(1)) * (a.coord(0) - c.coord(0)) + (c.coord(0) - b.coord(0)) * (a.coord(1) - c.coord(1)));

		double lambda3 = 1 - lambda1 - lambda2;

		return z1 * lambda1 + z2 * lambda2 + z3 * lambda3;

	}


	private void showDelaunay(final ColorProcessor cp)

	{

		Iterator iter = delaunay.iterator();
		while (iter.hasNext())
		{
			Simplex triangle = (Simplex) iter.next();
			Iterator iter2 = triangle.iterator();
			Pnt a =(Pnt) iter2.next();
			Pnt b =(Pnt) iter2.next();
			Pnt c =(Pnt) iter2.next();

			if (Math.abs(a.coord(0)) >= inf || Math.abs(b.coord(0)) >= inf || Math.abs(c.coord(0)) >= inf)

			{
				cp.setColor(Color.red);
			}

			else
			{
				cp.setColor(Color.white);
			}

			cp.drawLine((int) a.coord(0), (int) a.coord(1), (int) b.coord(0), (int) b.coord(1));
			cp.drawLine((int) c.coord(0), (int) c.coord(1), (int) b.coord(0), (int) b.coord(1));
			cp.drawLine((int) a.coord(0), (int) a.coord(1), (int) c.coord(0), (int) c.coord(1));

		}
	}

	public void mouseClicked(MouseEvent e)
	{
		int x = e.getX();
		int y = e.getY();
		// Converts window coordinates to image pixels so zoom and scrolling are accounted for.
		int offscreenX = canvas.offScreenX(x);
		int offscreenY = canvas.offScreenY(y);
		if (e.getButton() == MouseEvent.BUTTON1)
		{
			int slice = imp.getCurrentSlice();
			Point3d p3d = new Point3d(offscreenX, offscreenY, slice);
			final Pnt p = new Pnt(p3d.x, p3d.y);
			delaunay.delaunayPlace(p);
			depths[offscreenX * imp.getHeight() + offscreenY] = slice - 1;
			IJ.write("Got point: " + p3d.x + "," + p3d.y + ", " + p3d.z);

			// Inserting a point can flip existing edges, so the triangles are drawn on a fresh
			// copy rather than over the old ones.
			triOutput.setProcessor(triImageoriginal.duplicate());		// restore the unmarked slice

			showDelaunay((ColorProcessor)triOutput.getProcessor());

			triOutput.repaintWindow();
		}
		else
		{

			IJ.write("MIDDLEBUTTONPRESSED");

			boolean multithreaded = true;
			duplicate = imp.duplicate();
			duplicate.setTitle("Duplicate data");
			duplicate.show();
			IJ.write("DATADUPLICATED");

			ColorProcessor ip3;

			if (multithreaded)
			{
				ColorProcessor ip2 = new ColorProcessor(imp.getWidth(), imp.getHeight());	// depth map
				ImagePlus output = new ImagePlus("Depth map", ip2);
				new ImageWindow(output);

				ip3 = new ColorProcessor(imp.getWidth(), imp.getHeight());
				ImagePlus output3 = new ImagePlus("SurfaceProject output", ip3);

				new ImageWindow(output3);

				Thread[] threads = newThreadArray();

				final AtomicInteger ai = new AtomicInteger(0);
				IJ.write("*MULTITHREADED - " + threads.length + " threads*");

				for (int ithread = 0; ithread < threads.length; ithread ++)
				{
					// each thread handles one chunk of x columns
					threads[ithread] = new Thread()
					{
						double sizeOfXchunk;
						int xStartIndex;
						int xEndIndex;

						{
							setPriority(Thread.NORM_PRIORITY);
							// get a respective part of the x axis to loop over
							sizeOfXchunk = (double)imp.getWidth() / threads.length;
							// Runs in the constructor, so each thread gets the next chunk in
							// creation order before any thread starts. Example: width 512 with 4
							// threads gives chunks of 128 starting at 0, 128, 256 and 384.
							xStartIndex = (int)(sizeOfXchunk * ai.getAndIncrement());
							// each chunk ends where the next starts, and the last at the right edge
							xEndIndex = ai.get() == threads.length ? imp.getWidth() : (int)(sizeOfXchunk * ai.get());
						}

						public void run()
						{
							for (int xx = xStartIndex; xx < imp.getWidth() && xx < xEndIndex; xx ++)
							{
								for (int yy = 0; yy < imp.getHeight(); yy++)
								{
									final double i = interpolate(xx, yy);

									final int col, col2;
									int r1, g1, b1;
									int r2, g2, b2;
									int r3, g3, b3;

									col = (int)imp.getStack().getVoxel(xx, yy, (int)i);	// voxel from original image
									col2 = (int)imp.getStack().getVoxel(xx, yy, Math.min((int)i + 1, imp.getStack().getSize() - 1));

									// Fractional part of the depth blends this slice with the next
									// one. For example, 3.25 gives 75% of slice 4 and 25% of slice
									// 5, as depth 0 is the first slice.
									double weight = i - (int)i;

									// calculate the red, blue, and green weighted average
									r1 = (col >> 16) & 0xff;
									g1 = (col >> 8) & 0xff;
									b1 = col & 0xff;
									r2 = (col2 >> 16) & 0xff;
									g2 = (col2 >> 8) &0xff;
									b2 = col2 & 0xff;

									r3 = (int) (r1 * (1 - weight) + r2 * weight);
									g3 = (int) (g1 * (1 - weight) + g2 * weight);
									b3 = (int) (b1 * (1 - weight) + b2 * weight);
									int col3 = (255 << 24) | (r3 << 16) | (g3 << 8) | b3;

									// Scales depth to gray; with 20 slices a depth of 10 gives
									// 127.
									int ii =(int)(i * (254.0/imp.getStack().getSize()) );
									final int col4 = (255 << 24) | (ii << 16) | (ii << 8) | ii;

									ip3.set(xx, yy, col3);	// write the blended color
									ip2.set(xx, yy, col4);

									// mark the surface in the duplicate stack
									duplicate.getStack().setVoxel(xx, yy, (int)i, 128);

								}
							}

							output.repaintWindow();
							output3.repaintWindow();
						}
					};
				}
				// Blocks the event thread until every chunk is finished.
				startAndJoin(threads);
				// The triangle edges are drawn over the depth map once every chunk is finished.
				showDelaunay(ip2);
				output.repaintWindow();
			}

			else {
				IJ.write("Not multithreaded. Might need updating.");
				ByteProcessor ip2 = new ByteProcessor(imp.getWidth(), imp.getHeight());
				ImagePlus output = new ImagePlus("Depth map", ip2);

				new ImageWindow(output);

				ip3 = new ColorProcessor(imp.getWidth(), imp.getHeight());
				ImagePlus output3 = new ImagePlus("Spline-o-matic output", ip3);

				new ImageWindow(output3);

				for (int xx = 0; xx < imp.getWidth(); xx++)
				{
					for (int yy = 0; yy < imp.getHeight(); yy++)
					{
						double i = interpolate(xx, yy);

						double col = imp.getStack().getVoxel(xx, yy, (int)i);
						ip3.set(xx, yy, (int)col);
						ip2.set(xx, yy, (int)(i * (254.0 / imp.getStack().getSize())));

						duplicate.getStack().setVoxel(xx, yy, (int)i, 128);


					}
				}

				output.repaintWindow();
				output3.repaintWindow();
			}

		}
	}


	/** Create a set of threads, one per CPU/core */
	private Thread[] newThreadArray()
	{
		final int n_cpus = Runtime.getRuntime().availableProcessors();
		return new Thread[n_cpus];
	}


	/** Start all given threads and wait on them to finish. */
	public static void startAndJoin(final Thread[] threads)
	{
		for (int ithread = 0; ithread < threads.length; ++ ithread)
		{
			threads[ithread].setPriority(Thread.NORM_PRIORITY);
			threads[ithread].start();
		}

    try
		{

			for (int ithread = 0; ithread < threads.length; ++ ithread)
				{ threads[ithread].join(); }
		}
		catch (InterruptedException ie)
		{
			// An interrupt while waiting is rethrown unchecked, so the caller cannot tell which
			// threads finished.
			throw new RuntimeException(ie);
		}
	}


	public void mouseEntered(MouseEvent e) {}
	public void mouseExited(MouseEvent e) {}
	public void mousePressed(MouseEvent e) {}
	public void mouseReleased(MouseEvent e) {}
	public void keyPressed(KeyEvent e) {}
	public void keyReleased(KeyEvent e) {}
	public void keyTyped(KeyEvent e) {}

} // end class SurfaceProject3D_
