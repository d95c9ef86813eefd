/*
 * Draws a centre cross and concentric ellipses over the displayed image as a red overlay. When the
 * dialog is accepted, it stores the centre, the x/y ratio and the x radius under user.* preference
 * keys that the radial averaging also reads. loadPrefs fills the dialog defaults,
 * dialogItemChanged redraws on every edit, and save runs only when GUIscale returns true. The
 * radius is entered in physical units and kept in pixels by dividing by pixDim.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.Prefs;
import ij.gui.DialogListener;
import ij.gui.GenericDialog;
import ij.gui.ImageCanvas;
import ij.gui.Line;
import ij.gui.OvalRoi;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Point;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;

public class Scale_ implements PlugInFilter, DialogListener {

    ImagePlus imp;
    ImageProcessor IPro;
    double exy = 1d, alpha = 0;
    GenericDialog gd, gd2;
    int xC, yC;
    Point Centre = new Point();
    /**
     * ax and ay are the base radii in pixels, with ay = ax/exy.
     */
    double ay = 0d, ax = 0d, q = 0d, L = 0d, pixDim = 0d;
    String loading = new String();
    OvalRoi oval;
    Line lineax, lineay;
    int noe = 1;

    public int setup(String arg, ImagePlus imp) {
	this.imp = imp;
	return DOES_ALL;
    }

    public void run(ImageProcessor ip) {
	ip.snapshot();
	// An image made in memory has no file: its calibration gives the pixel size.
	pixDim = imp.getOriginalFileInfo() != null ? imp.getOriginalFileInfo().pixelHeight : imp.getCalibration().pixelHeight;
	IPro = ip;

	loadPrefs();
	if (GUIscale()) // calculated ellipsoids
	    save(); // the result is stored

	// Restores the snapshot taken at the start of run; the overlay stays on the canvas.
	IPro.reset();
	IJ.freeMemory();
    }

    boolean GUIscale() {
	IJ.freeMemory();

	gd = new GenericDialog("Ellipse parameters...");

	gd.addMessage("Center :");
	gd.addNumericField("x :", xC, 0);
	gd.addNumericField("y :", yC, 0);
	gd.addMessage("Radius :");
	// The stored pixel radius is shown in physical units, so 30 pixels at 0.01 shows 0.3.
	gd.addNumericField("x radius :", ax * pixDim, 4);
	gd.addNumericField(" (x/y) :", exy, 3);
	gd.addNumericField("nb of ellipses : ", noe, 0);

	gd.addDialogListener(this);
	gd.showDialog();

	if (!gd.wasCanceled()) {

	    // Only the first four fields are read here; the ellipse count keeps the value
	    // dialogItemChanged last read.
	    xC = (int) gd.getNextNumber();
	    yC = (int) gd.getNextNumber();
	    ax = gd.getNextNumber() / pixDim;
	    exy = gd.getNextNumber();

	    // The dialog reopens with the values just entered as defaults, and its result is returned.
	    if (exy <= 0. || ax <= 0. || xC < 0 || xC > imp.getWidth() || yC < 0 || yC > imp.getHeight()) {
		IJ.error("Invalid values.");
		IJ.freeMemory();
		return GUIscale();
	    }

	    // For example, ax 30 and ratio 1.5 give ay 20.
	    ay = ax / exy;
	    Draw(xC, yC, (int) ax, (int) ay, noe);

	    return true;
	} else {
	    ImageCanvas ic = imp.getCanvas();
	    if (ic != null)
		ic.setDisplayList(null);
	}

	return false;// canceled;
    }

    // show dynamicly the elllipsis
    public boolean dialogItemChanged(GenericDialog gd, AWTEvent e) {
	// optionnel
	xC = (int) gd.getNextNumber();
	yC = (int) gd.getNextNumber();
	ax = gd.getNextNumber() / pixDim;
	exy = gd.getNextNumber();
	noe = (int) gd.getNextNumber();
	// Invalid values leave the previous overlay in place, and returning true keeps the OK button
	// enabled.
	if (exy <= 0. || ax <= 0. || xC < 0 || xC > imp.getWidth() || yC < 0 || yC > imp.getHeight())
	    return true;

	ay = ax / exy;
	Draw(xC, yC, (int) ax, (int) ay, noe);

	return true;
    } // dialogItemChanged()

    double distance(double a, double b) {
	return Math.abs(a * pixDim - b * pixDim);

    }

    /**
     * Each call rebuilds the overlay from scratch, using a and b as the centre and c and d as the
     * base radii in pixels.
     */
    void Draw(int a, int b, int c, int d, int noe) {
	GeneralPath path = new GeneralPath();
	IPro.reset();

	int width = imp.getWidth();
	int height = imp.getHeight();
	path.moveTo(a, 1);
	path.lineTo(a, height);
	path.moveTo(1, b);
	path.lineTo(width, b);
	for (int ii = 1; ii <= noe; ii++) {
	    // Ellipse ii is ii times the base radii, so twice that across. Ellipse2D takes the top-left
	    // corner, so the halves are subtracted. Example: centre 100 and x radius 15 give a left edge of 85.
	    int ww = 2 * c * ii, hh = 2 * d * ii;
	    path.append(new Ellipse2D.Float(a - ww / 2, b - hh / 2, ww, hh), false);

	    // The display list is replaced on each pass, so after the last pass it holds every
	    // ellipse. With no canvas, nothing is drawn.
	    ImageCanvas ic = imp.getCanvas();
	    if (ic == null)
		return;
	    if (path == null)
		ic.setDisplayList(null);
	    else
		ic.setDisplayList(path, Color.red, null);

	}

    }// Draw()

    // Write the prefs
    boolean save() {
	// recall to preparation files
	if (Prefs.load(this, IJ.getApplet()) != null) {
	    IJ.error("probleme de sauvegarde des données !");
	    return false;
	}
	// The radius is saved in pixels, and loadPrefs reads it back as pixels.
	Prefs.set("user.centerx", xC);
	Prefs.set("user.centery", yC);
	Prefs.set("user.e", exy);
	Prefs.set("user.radius", ax);
	Prefs.savePreferences();
	return true;
    }

    synchronized boolean loadPrefs() {

	exy = (float) Prefs.get("user.e", 1d);
	xC = (int) Prefs.get("user.centerx", 1d);
	yC = (int) Prefs.get("user.centery", 1d);
	// The casts drop fractions, so a saved radius of 30.7 reloads as 30.
	ax = (int) Prefs.get("user.radius", 1d);

	return true;
    }
}
