/*
 * Computes a radial average of a diffraction image over a mask loaded from an ROI file, correcting
 * each pixel's scattering angle for a detector whose x axis makes the angle alpha with the beam.
 * setup records the image size. run then opens an empty ROI manager and calls getParameters, which
 * reads the dialog and loads the ROI. Two passes over the masked pixels follow: the first sums
 * intensities into qDiv+1 bins of q (or of pixel radius), and the second sums squared differences
 * from each bin's mean. WriteResulte writes one tab-separated row per non-empty bin, and CleanUp
 * drops the references. The centre and other settings are stored under user.* preference keys,
 * which Scale_ also writes.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.Prefs;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.gui.ImageCanvas;
import ij.gui.Roi;
import ij.io.DirectoryChooser;
import ij.io.FileInfo;
import ij.io.OpenDialog;
import ij.plugin.filter.PlugInFilter;
import ij.plugin.frame.RoiManager;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.GeneralPath;
import java.io.File;
import java.io.FileWriter;
import java.util.Date;

public class Q_radial_Average_With_Geometrical_Correction implements PlugInFilter {
    // Input variables
    ImagePlus imp;
    ImageProcessor IPro;
    GenericDialog gd;
    Point Centre, CentreScale;
    int imgH, imgW;
    float L, qMax;
    double lambda, pixelSize, alpha_deg, alpha_rad;
    float qSecteur;
    int qDiv, DisMax;
    // OutPut variables
    double qValue[], averageValue[];
    float tolerance;
    double values[], deviation[];
    double tempoValue;
    int nbPts[];
    int removed;
    int PixelToQ[];
    float qTab[];
    Roi selectRoi, defaultRoi;
    FileInfo Fi;
    String OutputPath, RoiPath, RoiFile;
    RoiManager roiMan;
    double prCent = 0d, prCent2 = 0d, e = 1d, alpha = 0d;
    boolean scaled = false, qcalcul = true;

    public int setup(String arg, ImagePlus imp) {
	if (imp == null) {
	    IJ.noImage();
	    return DONE;
	}
	this.imp = imp;
	this.imgH = imp.getHeight();
	this.imgW = imp.getWidth();
	this.Centre = new Point(0, 0);
	this.CentreScale = new Point(0, 0);
	defaultRoi = new Roi(0, 0, imgW, imgH);
	// ImageJ calls run only for 8-bit grey, 16-bit and 32-bit images.
	return DOES_8G + DOES_16 + DOES_32;
    }

    public void run(ImageProcessor ip) {
	// The snapshot is what IPro.reset() restores later, so the pixels are unchanged when the
	// plugin ends.
	ip.snapshot();
	IPro = ip;
	Fi = imp.getOriginalFileInfo();
	if (Fi == null) { // image made in memory: its calibration and title stand in for the file's
	    Fi = imp.getFileInfo();
	    Fi.fileName = imp.getTitle();
	}

	// close the ROI manager if it exists.
	roiMan = (RoiManager) WindowManager.getFrame("ROI Manager");
	// The manager always starts empty here, so select(0) in getParameters picks the first ROI of
	// the file it opens.
	if (roiMan == null)
	    roiMan = new RoiManager();
	else {
	    roiMan.close();
	    roiMan = new RoiManager();
	}
	// open the previous ROI.

	if (getParameters() == false) {
	    CleanUp();
	    return;
	} // get parameters

	int j;
	int x, y;
	long time = new Date().getTime();
	// The mask covers only the ROI's bounding box, so lookups below subtract roiX and roiY. A
	// plain rectangle gives no mask, and the run stops.
	ImageProcessor mask = selectRoi.getMask();
	if (mask == null) {
	    IJ.error("Problem with ROI (Non-rectangular selection required ?)");
	    return;
	}
	Rectangle r = selectRoi.getBounds();
	int roiX = r.x;
	int roiY = r.y;

	// The red cross through Centre is only an overlay on the canvas and plays no part in the
	// averaging.
	GeneralPath path = new GeneralPath();

	IPro.reset();

	int width = imp.getWidth();
	int height = imp.getHeight();
	path.moveTo(Centre.x, 1);
	path.lineTo(Centre.x, height);
	path.moveTo(1, Centre.y);
	path.lineTo(width, Centre.y);



	ImageCanvas ic = imp.getCanvas();
	if (ic == null) {
	    // Not displayed (batch mode): the averaging goes on without the cross.
	} else if (path == null)
	    ic.setDisplayList(null);
	else
	    ic.setDisplayList(path, Color.red, null);

	// initialise q tables
	qSecteur = qMax / qDiv;
	// Bins are centred on j*qSecteur for j from 0 to qDiv, hence qDiv+1 entries. For example, qMax
	// 0.5 and qDiv 500 give centres 0, 0.001, …, 0.5. Because of the rounding below, the first and
	// last bins are half as wide as the rest.
	qValue = new double[qDiv + 1];
	averageValue = new double[qDiv + 1];
	values = new double[qDiv + 1];
	deviation = new double[qDiv + 1];
	nbPts = new int[qDiv + 1];
	for (j = 0; j < qDiv + 1; j++) {
	    averageValue[j] = 0d;
	    nbPts[j] = 0;
	    qValue[j] = j * qSecteur;
	    values[j] = 0d;
	    deviation[j] = 0d;
	}

	removed = 0;
	IJ.showProgress(0);
	IJ.showStatus("Radial averaging...");
	double L2 = L;
	double d, e, f;
	int g;
	// cos(π−α) equals −cos α. At α = 90° it is about 0, so phi reduces to acos(L/√(d²+e²+L²)), the
	// angle of a ray to a detector perpendicular to the beam.
	double alpha_temp = (Math.PI - alpha_rad);
	double cosalpha_temp = Math.cos(alpha_temp);
	for (x = 0; x <= imgW; x++) {
	    for (y = 0; y <= imgH; y++) {
		if (mask.getPixel(x - roiX, y - roiY) != 0) {
		    // d and e are the pixel's offsets from the centre in the same unit as L. The square
		    // root is the law-of-cosines distance from sample to pixel, and the numerator L +
		    // d·cos α is its component along the beam, so phi is the angle between the beam and
		    // that ray.
		    d = (x - Centre.x) * pixelSize;
		    e = (y - Centre.y) * pixelSize;
		    f = L2;
		    double phi;
		    phi = Math.acos((f - d * cosalpha_temp)
			    / (Math.sqrt(e * e + d * d + f * f - 2 * L * d * cosalpha_temp)));
		    // In pixel mode, tan(phi)·L/pixelSize is the radial distance in pixels. At α = 90°, a
		    // pixel 10 pixels from the centre has tan(phi) = 10·pixelSize/L and so gives 10, and
		    // qMax then acts as a maximum pixel radius.
		    double q;
		    if (qcalcul)
			q = 4 * Math.PI / lambda * Math.sin(phi / 2);
		    else
			q = Math.tan(phi) * L / pixelSize;
		    // Pixels beyond qMax are neither summed nor counted.
		    if (q <= qMax) {
			// Rounds to the nearest bin. Example: width 0.001 and q 0.0026 give 2.6+0.5, which
			// floors to 3. Since q ≤ qMax, g never exceeds qDiv.
			g = (int) Math.floor(q / qSecteur + 0.5); // offset is the index of the array, take into account division
			averageValue[g] += ip.getf(x, y);
			nbPts[g]++;
		    }
		}
	    } // for y
	    prCent = ((double) x / imgW);
	    IJ.showProgress(prCent);
	} // for x
	// the average value must be calculate
	for (j = 0; j < qDiv + 1; j++) {
	    // A bin that received no pixel divides 0 by 0 and becomes NaN, which WriteResulte uses to
	    // skip its row. nbPts is cleared here so the second pass can recount.
	    averageValue[j] = averageValue[j] / nbPts[j];
	    nbPts[j] = 0;
	}

	IJ.showProgress(0);
	IJ.showStatus("Standard deviation...");
	// This pass repeats the same geometry, so each pixel lands in the same bin as before, and it
	// relies on the means from the first pass.
	for (x = 0; x <= imgW; x++) {
	    for (y = 0; y <= imgH; y++) {
		if (mask.getPixel(x - roiX, y - roiY) != 0) {
		    d = (x - Centre.x) * pixelSize;
		    e = (y - Centre.y) * pixelSize;
		    f = L2;
		    double phi = Math.acos((f - d * cosalpha_temp)
			    / Math.sqrt(e * e + d * d + f * f - 2 * L * d * cosalpha_temp));
		    double q;
		    if (qcalcul)
			q = 4 * Math.PI / lambda * Math.sin(phi / 2);
		    else
			q = Math.tan(phi) * L / pixelSize;

		    if (q <= qMax) {
			g = (int) Math.floor(q / qSecteur + 0.5); // offset is the index of the array, take into account division
			deviation[g] += Math.pow(ip.getf(x, y) - averageValue[g], 2);
			nbPts[g]++;
		    }
		}

	    } // for y
	    prCent = ((double) x / imgW);
	    IJ.showProgress(prCent);
	} // for x

	for (j = 0; j < qDiv + 1; j++) {
	    // The stored value is the square root of the summed squares divided by the count. For
	    // example, differences 1 and −1 in a bin of two give √2/2 ≈ 0.71.
	    deviation[j] = Math.pow(deviation[j], 0.5);
	    deviation[j] = deviation[j] / nbPts[j];
	}
	// A progress value above 1 removes the progress bar.
	IJ.showProgress(1.1);
	IJ.showStatus("");
	IJ.showTime(imp, time, "Elapsed time : ");
	WriteResulte();

	CleanUp();
    } // end run

    double distance(double x, double y, double x2, double y2) {
	return Math.sqrt((x - x2) * (x - x2) + (y - y2) * (y - y2)) + 0.5;
    } // distance

    boolean getParameters() {
	// The file's pixel height is used only for this sign check; the saved preference replaces it a
	// few lines below.
	pixelSize = Fi.pixelHeight;
	if (pixelSize < 0d) {
	    IJ.error("Error, pixel size is incorrect !!");
	    return false;
	}

	gd = new GenericDialog("Parameters...");
	// Each choice offers the last saved value plus "other", which opens a file or directory
	// chooser.
	String[] LIroi = { Prefs.get("user.ROI", "null"), "other" };
	String[] LIpath = { Prefs.get("user.Output.path", "null"), "other" };

	pixelSize = Prefs.get("user.PixelSize", 1d); // default pixel size
	lambda = Prefs.get("user.wavelength", 1.542d);
	L = (float) Prefs.get("user.DetectorDistance", 1d);
	qDiv = (int) Prefs.get("user.QDiv", 512d);
	e = (float) Prefs.get("user.e", 1d);
	Centre.x = (int) Prefs.get("user.centerx", 1d);
	Centre.y = (int) Prefs.get("user.centery", 1d);
	qMax = (float) Prefs.get("user.qmax", 1d);
	qcalcul = Prefs.get("user.typeofcalcul", true);
	String[] typeofcalcul = { "q", "pixel" };
	alpha_deg = Prefs.get("user.alpha_deg", 90);

	tolerance = -1;

	gd.addChoice("ROI :", LIroi, LIroi[0]);
	gd.addChoice("Output path :", LIpath, LIpath[0]);
	gd.addNumericField("Center x : ", Centre.x, 0);
	gd.addNumericField("Center y : ", Centre.y, 0);
	gd.addNumericField("Wavelength (\u00c5) : ", lambda, 5);
	gd.addNumericField("Detector distance (cm) : ", L, 5);
	gd.addNumericField("Pixel size (cm) : ", pixelSize, 4);
	gd.addNumericField("alpha (deg) : ", alpha_deg, 5);
	gd.addNumericField("Qmax or pixel max : ", qMax, 4);
	gd.addNumericField("Number of points : ", qDiv, 4);
	int r = 0;
	if (!qcalcul)
	    r = 1;
	gd.addChoice("Type of averaging :", typeofcalcul, typeofcalcul[r]);

	gd.showDialog();

	if (gd.wasCanceled()) { // traitement du bouton Cancel
	    return false;
	}
	// roi getroi

	RoiFile = gd.getNextChoice();
	if ("other".equals(RoiFile)) {
	    OpenDialog Od = new OpenDialog("Select ROI file", "");
	    RoiFile = Od.getDirectory() + Od.getFileName();
	    if (Od.getFileName() == null) {
		IJ.error("No ROI File selected.");
		return false;
	    }
	}
	Prefs.set("user.ROI", RoiFile);
	// Opening the file fills the manager, and select(0) makes its first ROI the image's selection,
	// which getRoi then reads back.
	roiMan.runCommand("Open", RoiFile);
	roiMan.select(0);
	selectRoi = imp.getRoi();
	if (selectRoi == null) {
	    IJ.error("error on loading ROI");
	    return false;
	}

	OutputPath = gd.getNextChoice();
	if ("other".equals(OutputPath)) {
	    DirectoryChooser DC = new DirectoryChooser("Select output path");
	    OutputPath = DC.getDirectory();
	    if (OutputPath == null) {
		IJ.error("No output path selected.");
		return false;
	    }
	}
	Prefs.set("user.Output.path", OutputPath);
	// Centre
	Centre.x = (int) gd.getNextNumber();
	Centre.y = (int) gd.getNextNumber();
	lambda = gd.getNextNumber();
	// A non-positive value reopens the whole dialog from the saved preferences, and that call's
	// result is returned. Numbers typed this time are lost, while the ROI and output path were
	// already stored above.
	if (lambda <= 0d)
	    return getParameters();
	L = (float) gd.getNextNumber();
	if (L <= 0f)
	    return getParameters();
	pixelSize = (float) gd.getNextNumber();
	if (pixelSize <= 0d)
	    return getParameters();
	alpha_deg = gd.getNextNumber();
	if (alpha_deg <= 0d)
	    return getParameters();
	// Converts degrees to radians, so 90° gives π/2.
	alpha_rad = alpha_deg * 2 * Math.PI / 360;
	qMax = (float) gd.getNextNumber();
	if (qMax <= 0f)
	    return getParameters();
	qDiv = (int) gd.getNextNumber();
	if (qDiv <= 0)
	    return getParameters();
	qcalcul = "q".equals(gd.getNextChoice());
	// Preferences are saved only after every check has passed.
	Prefs.set("user.wavelength", lambda);
	Prefs.set("user.DetectorDistance", L);
	Prefs.set("user.Qmax", qMax);
	Prefs.set("user.QDiv", qDiv);
	Prefs.set("user.PixelSize", pixelSize);
	Prefs.set("user.centerx", Centre.x);
	Prefs.set("user.centery", Centre.y);
	Prefs.set("user.qmax", qMax);
	Prefs.set("user.typeofcalcul", qcalcul);
	Prefs.set("user.alpha_deg", alpha_deg);
	Prefs.savePreferences();
	return true;
    }

    /**
     * Builds the output name from the image's file name and writes a header line followed by one
     * line per bin: q (or pixel), mean intensity, count and deviation. It returns false on a
     * cancelled overwrite, a preference error or an I/O exception.
     */
    synchronized boolean WriteResulte() {
	int nb = averageValue.length;
	String lSep, tab, qLabel, intensityLabel, countLabel, deviationLabel, ext;
	lSep = System.getProperty("line.separator");
	tab = "\t";
	qLabel = "Q";
	intensityLabel = "Intensity";
	countLabel = "Nb of points";
	deviationLabel = "Deviation";
	ext = ".rgr";

	if (!qcalcul)
	    qLabel = "Pixel";
	int ctNaN = 0;
	String val = "";
	String q = "";
	String nbpt = "";
	String line;
	String loadError = Prefs.load(this, IJ.getApplet());
	if (loadError != null) {
	    IJ.error("Error during reading preferences :" + loadError);
	    return false;
	}
	String path = OutputPath;
	// The name is joined to OutputPath with no separator, so the path is expected to end with one.
	// For example, scan.tif becomes scan_tif.rgr.
	String strPath = path + Fi.fileName.replace('.', '_') + ext;
	File fi = new File(strPath);
	// Cancelling keeps the existing file and writes nothing.
	if (fi.exists()) {
	    GenericDialog gd = new GenericDialog("ImageJ");
	    gd.addMessage("File exist, replace it ?");
	    gd.showDialog();
	    if (gd.wasCanceled()) {
		return false;
	    } else
		fi.delete();
	}
	try {
	    fi.createNewFile();
	    FileWriter fw = new FileWriter(fi);
	    line = "#" + qLabel + tab + intensityLabel + tab + countLabel + tab + deviationLabel + lSep;
	    fw.write(line);
	    String dev = "";
	    for (int j = 0; j < nb; j++) {
		val = String.valueOf(averageValue[j]);
		// Rows whose mean is NaN, which are the empty bins, are left out, and ctNaN counts them.
		if (!val.equals("NaN")) {
		    q = String.valueOf(qValue[j]);
		    nbpt = String.valueOf(nbPts[j]);
		    dev = String.valueOf(deviation[j]);
		    line = q + tab + val + tab + nbpt + tab + dev + lSep;
		    fw.write(line);
		} else
		    ctNaN++;
	    }
	    fw.flush();
	    fw.close();
	} catch (Exception ex) {
	    IJ.log(ex.toString());
	    for (int i = 0; i < ex.getStackTrace().length; i++)
		IJ.log(ex.getStackTrace()[i].toString());
	    return false;
	}
	return true;
    }

    /**
     * run calls this after writing and also when the dialog is cancelled or rejected.
     */
    void CleanUp() {
	imp = null;
	gd = null;
	Centre = null;
	qValue = null;
	averageValue = null;
	nbPts = null;
	PixelToQ = null;
	selectRoi = null;
	defaultRoi = null;
	Fi = null;
	OutputPath = null;
	roiMan = null;
	System.gc();
    }
}
