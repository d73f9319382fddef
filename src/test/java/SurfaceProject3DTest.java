import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.ImageCanvas;
import ij.process.ColorProcessor;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import org.junit.After;
import org.junit.Test;

/** Runs the plugin through ImageJ on a shown stack and clicks on the stack's canvas. */
public class SurfaceProject3DTest
{
	/** An RGB stack of the given width, 80 high, whose slice s (from 1) is the plain colour s * 0x100101. */
	static ImagePlus showStack(int width, int slices)
	{
		ImageStack stack = new ImageStack(width, 80);
		for (int s = 1; s <= slices; s++)
		{
			ColorProcessor cp = new ColorProcessor(width, 80);
			cp.setColor(s * 0x100101);
			cp.fill();
			stack.addSlice(cp);
		}
		ImagePlus imp = new ImagePlus("stack", stack);
		imp.show();
		IJ.runPlugIn(imp, "SurfaceProject3D_", "");
		return imp;
	}

	/** Clicks the given pixel of the stack's canvas with the button. */
	static void click(ImagePlus imp, int x, int y, int button)
	{
		ImageCanvas canvas = imp.getCanvas();
		canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_CLICKED, 0, 0, canvas.screenX(x), canvas.screenY(y), 1, false, button));
	}

	static int rgb(String title, int x, int y)
	{
		return WindowManager.getImage(title).getProcessor().get(x, y) & 0xffffff;
	}

	@After
	public void closeAll()
	{
		for (int id : WindowManager.getIDList() == null ? new int[0] : WindowManager.getIDList())
		{
			ImagePlus imp = WindowManager.getImage(id);
			imp.changes = false;
			imp.close();
		}
	}

	@Test
	public void startOpensTrianglesOnTheMiddleSliceOfRgbStacksOnly()
	{
		showStack(60, 5);
		assertEquals(3 * 0x100101, rgb("Triangles", 30, 30));

		IJ.redirectErrorMessages();
		ImagePlus bytes = IJ.createImage("bytes", "8-bit black", 60, 80, 2);
		closeAll();
		bytes.show();
		IJ.runPlugIn(bytes, "SurfaceProject3D_", "");
		assertNull(WindowManager.getImage("Triangles"));
		for (MouseListener listener : bytes.getCanvas().getMouseListeners())
		{
			assertFalse(listener instanceof SurfaceProject3D_);
		}
	}

	@Test
	public void leftClicksRedrawTheTriangulationFromACleanCopy()
	{
		ImagePlus imp = showStack(101, 4);
		int slice = 2 * 0x100101;
		click(imp, 20, 40, MouseEvent.BUTTON1);
		click(imp, 80, 40, MouseEvent.BUTTON1);
		click(imp, 50, 10, MouseEvent.BUTTON1);
		assertNotEquals(slice, rgb("Triangles", 35, 40));

		// D lies in the circumcircle of A, B and C, so edge A-B flips to C-D
		click(imp, 50, 65, MouseEvent.BUTTON1);
		assertEquals(slice, rgb("Triangles", 35, 40));
		assertEquals(0xffffff, rgb("Triangles", 50, 30));

		// a click past the first 1024 * 1024 pixels of a larger image
		closeAll();
		imp = showStack(13200, 2);
		// unzoomed, so the click lands on the exact pixel
		imp.getCanvas().setMagnification(1);
		click(imp, 13150, 40, MouseEvent.BUTTON1);
		assertNotEquals(0x100101, rgb("Triangles", 13150, 40));
	}

	@Test
	public void otherButtonRendersEachSampleFromItsSliceInEveryColumn()
	{
		// odd width, so the columns do not split evenly between the threads
		ImagePlus imp = showStack(101, 8);
		click(imp, 20, 20, MouseEvent.BUTTON1);
		click(imp, 50, 60, MouseEvent.BUTTON1);
		imp.setSlice(8);
		click(imp, 80, 20, MouseEvent.BUTTON1);
		click(imp, 80, 20, MouseEvent.BUTTON2);

		assertEquals(0x100101, rgb("SurfaceProject output", 20, 20));
		assertEquals(8 * 0x100101, rgb("SurfaceProject output", 80, 20));
		assertNotEquals(0, rgb("SurfaceProject output", 100, 40));
		assertEquals(128, WindowManager.getImage("Duplicate data").getStack().getVoxel(80, 20, 7), 0);
	}
}
