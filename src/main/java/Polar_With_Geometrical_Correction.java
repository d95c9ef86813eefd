/*
 * An ImageJ filter that remaps an 8-bit, 16-bit or float image taken on a possibly tilted detector
 * into a new float image in which each pixel's column becomes its radial distance from the beam
 * centre, taken to the left or right of the centre. setup records the image size, then run calls
 * getParameters, which loads a ROI file into a new ROI Manager and reads the centre, distance,
 * pixel size, angle and downscaling factor, keeping most of them in Prefs. run then sends every
 * pixel inside the ROI mask to a bin of a grid shrunk by the factor, averages each bin and shows
 * the result before CleanUp drops the held references.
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
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.GeneralPath;
import java.util.Date;

public class Polar_With_Geometrical_Correction implements PlugInFilter {

	ImagePlus imp;
	ImageProcessor IPro;

	GenericDialog gd;

	/**
	 * Beam centre in image pixels, read from the dialog.
	 */
	Point Centre, CentreScale;
	int imgH, imgW;

	float L, qMax;
	/**
	 * alpha_deg is the detector angle; exactly 90 selects the untilted branch in run, and
	 * alpha_rad is the same angle in radians.
	 */
	double lambda, pixelSize, alpha_deg, alpha_rad;
	float qSecteur;
	int qDiv;
	
	int DisMax;
	double[] qValue, averageValue;
	float tolerance;
	double[] values, deviation;
	double tempoValue;
	int[] nbPts;
	int removed;
	int[] PixelToQ;
	float[] qTab;
	Roi selectRoi, defaultRoi;
	FileInfo Fi;
	String OutputPath, RoiPath, RoiFile;
	RoiManager roiMan;

	double prCent = 0, prCent2 = 0;
	double e = 1, alpha = 0;
	boolean scaled = false, qcalcul = true;
	int new_pixelSize_Factor = 1;
	
	/**
	 * A null image ends the filter at once; otherwise only 8-bit, 16-bit and float images are
	 * accepted.
	 */
	public int setup(String arg, ImagePlus imp) {
		if (imp == null) {
			IJ.noImage();
			return DONE;
		}
		this.imp = imp;
		imgH = imp.getHeight();
		imgW = imp.getWidth();
		Centre = new Point(0, 0);
		CentreScale = new Point(0, 0);
		defaultRoi = new Roi(0, 0, imgW, imgH);
		return DOES_8G + DOES_16 + DOES_32;
	}

	public void run(ImageProcessor ip) {

		// The snapshot lets IPro.reset later undo any change to the pixels before they are read.
		ip.snapshot();
		IPro = ip;
		Fi = imp.getOriginalFileInfo();
		if (Fi == null)		// image made in memory: its calibration gives the pixel size
			Fi = imp.getFileInfo();
		roiMan = (RoiManager)WindowManager.getFrame("ROI Manager");
		if (roiMan == null)
			roiMan = new RoiManager();
		else {
			// An open ROI Manager is replaced, so the file opened in getParameters lands in an
			// empty list and index 0 is that file's first ROI.
			roiMan.close();
			roiMan = new RoiManager();
		}

		if (!getParameters()) {
			CleanUp();
			return;
		}

		long elapsedTime = new Date().getTime();
		
		// A plain rectangle yields no mask here, so the run stops with an error.
		ImageProcessor mask = selectRoi.getMask();
		if (mask == null){
			IJ.error("Problem with ROI (Non-rectangular selection required ?)");
			return;
		}
		Rectangle roiBounds = selectRoi.getBounds();
		int xMin = roiBounds.x;
		int yMin = roiBounds.y;

		GeneralPath gp = new GeneralPath();

		IPro.reset();
		gp.moveTo(Centre.x, 1);
		gp.lineTo(Centre.x, imgH);
		gp.moveTo(1, Centre.y);
		gp.lineTo(imgW, Centre.y);
		
		ImageCanvas canvas = imp.getCanvas();
        if (canvas==null) {
        	// Without a displayed canvas the correction is done without the cross.
        } else if (gp!=null) {
			canvas.setDisplayList(gp, Color.red, null);
		} else
			canvas.setDisplayList(null);
		
		// Integer division drops leftover columns and rows: width 1025 with factor 2 gives 512
		// columns.
		int new_image_width  = imgW / new_pixelSize_Factor;
		int new_image_height = imgH / new_pixelSize_Factor;
		float newImageValues[][]  = new float[new_image_width][new_image_height];
        int newImagePixelHit[][] = new int[new_image_width][new_image_height];

        for (int xiter=0; xiter<new_image_width; xiter++)
        	for (int yiter=0; yiter<new_image_height; yiter++){
        		newImageValues[xiter][yiter]=0;
        		newImagePixelHit[xiter][yiter]=0;
        	}

		double R, X, Y;
		double Z2, xPrim;
		int xNewIm, yNewIm;
        
		removed = 0;
		IJ.showProgress(0);
		IJ.showStatus("Image correction...");

		xNewIm=0;
		yNewIm=0;

		// cos(π−α) equals −cos α, which is about 0 for 90 degrees and −0.707 for 45 degrees.
		double CorrecArg = Math.cos(Math.PI-alpha_rad);
		double xPrimMorceau_value=0;
		for (int x = 0; x < imgW; x++) {
			for (int y = 0; y < imgH; y++) {
				
				// Mask coordinates are relative to the ROI bounds, and getPixel returns 0 outside
				// the mask, so pixels beyond the bounding box are skipped too.
				if (mask.getPixel(x-xMin, y-yMin)==0){
					continue;
				}
				
				// Offsets from the centre, in the same length unit as the pixel size and the
				// distance L.
				X = (x - Centre.x)*pixelSize;
				Y = (y - Centre.y)*pixelSize;
				
				if (alpha_deg == 90) {
					// Example: centre x 100, pixel at offset (3, 4) with pixel size 1 gives R 5,
					// so xPrim is 105, or 95 if X is negative.
					R = Math.sqrt(Math.pow(X,2.0) + Math.pow(Y,2.0));
					if ( X < 0  )
						xPrim = Centre.x - R/pixelSize;
					else
						xPrim = Centre.x + R/pixelSize;
				} else {
					// Tilted detector: recover the scattering half-angle and project it back onto the image plane
					double Z = Math.sqrt( Math.pow(Y,2.0) + Math.pow(X,2.0) + Math.pow(L,2.0) - 2*L*X*CorrecArg );
					
					// Law of cosines for a detector tilted by alpha: Z is the sample-to-pixel
					// distance, and the angle between that ray and the beam comes from the
					// projection onto the beam axis.
					double Theta_sur2 = Math.acos( (L-X*CorrecArg)/Z );
					
					// This x value splits the pixels that map to the left of the centre from those
					// that map to the right for the angle just found.
					xPrimMorceau_value = Centre.x + ( L/pixelSize *  Math.pow(Math.sin(Theta_sur2),2) * Math.cos(alpha_rad) ) /
											( Math.pow(Math.sin(alpha_rad),2) - Math.pow(Math.sin(Theta_sur2),2)   );
					
					// The same angle seen on a flat detector at distance L gives this radius.
					R = Math.tan(Theta_sur2) *L;
					Z2 = Math.pow(R,2.0) - Math.pow(Y,2.0);
					
					xPrim = (Math.sqrt(Z2));
					
					if (x < xPrimMorceau_value) {
						xPrim = Centre.x - R/pixelSize;
					} else {
						xPrim = Centre.x + R/pixelSize;
					}
				}
				
				// Example with factor 2: xPrim 105 becomes 52.5, which rounds to 53; y is only
				// scaled.
				xNewIm = (int) Math.round(xPrim/new_pixelSize_Factor);
				yNewIm = (int) Math.round((double)y/new_pixelSize_Factor);
				// y is never negative, so only xNewIm can fall off the low edge, and pixels that
				// land outside the grid are dropped.
				if (xNewIm<0 || xNewIm >= new_image_width || yNewIm >= new_image_height){
					continue;
				} else {
					newImageValues[xNewIm][yNewIm] += ip.getf(x, y);
					newImagePixelHit[xNewIm][yNewIm] += 1;
				}
				

			}
			prCent = (double) x / imgW;
			IJ.showProgress(prCent);
		}
				
		IJ.log("division");
		for (int xiter=0; xiter<new_image_width; xiter++){
			for (int yiter=0; yiter<new_image_height; yiter++){
				// Bins with several source pixels get the mean of their values; bins that no pixel
				// reached stay 0.
				if (newImagePixelHit[xiter][yiter]>0) {
					newImageValues[xiter][yiter] = newImageValues[xiter][yiter] / newImagePixelHit[xiter][yiter];
				}
			}
			prCent = (double) xiter / new_image_width;
			IJ.showProgress(prCent);
		}
		IJ.showProgress(1.1);
		IJ.showStatus("");
		IJ.showTime(imp, elapsedTime, "Elapsed time : ");
		
		// The first array index is taken as x, so the new image is new_image_width wide.
		FloatProcessor fp = new FloatProcessor(newImageValues);
		ImagePlus imp2 = new ImagePlus("Polar image corrected with alpha " + alpha_deg, fp);
		imp2.show();
		
		
		CleanUp();

	}
	
	double distance(double X1, double Y1, double X2, double Y2) {
		double value = 0;
		double X = 0, Y = 0;

		Y = Math.pow((Y1 - Y2), 2);
		X = Math.pow((X1 - X2), 2);
		value = Math.sqrt(X + Y);
		return value;
	}

	double pixelQ(int pixel, char axe) {

		// 'p' or 'P' converts a pixel count to q with the small-angle relation; any other
		// character applies the inverse formula to the argument.
		if (axe == 'p' || axe == 'P')
			return (4 * Math.PI / lambda) * (pixel * pixelSize / (2 * L));
		else
			return (2 * L * pixel * lambda / (4 * Math.PI * pixelSize));
	}

	int Q2pixel(double x) {
		// Inverse of the 'p' conversion in pixelQ, truncated toward zero.
		return (int) (((2 * L * x * lambda)) / (4 * Math.PI * pixelSize));
	}

	boolean getParameters() {

		pixelSize = Fi.pixelHeight;

		if (pixelSize < 0) {
			IJ.error("Error, pixel size is incorrect !!");
			return false;
		}

		gd = new GenericDialog("Parameters...");

		// Each choice offers the remembered value, or "null" when none is stored, plus "other" to
		// browse.
		String[] RoiChoice = new String[] {
				Prefs.get("user.ROI", "null"),
				"other" };
		String[] OutputPathChoice = new String[] {
				Prefs.get("user.Output.path", "null"),
				"other" };

		pixelSize   = Prefs.get("user.PixelSize", 1.0);
		L       = (float)Prefs.get("user.DetectorDistance", 1.0);
		qDiv       	= (int)Prefs.get("user.QDiv", 512.0);
		Centre.x 	= (int)Prefs.get("user.centerx",1.0);
		Centre.y 	= (int)Prefs.get("user.centery",1.0);
		alpha_deg = Prefs.get("user.alpha_deg", 90.0);
		tolerance = -1;


		gd.addChoice("ROI :",RoiChoice,RoiChoice[0]);
		gd.addChoice("Output path :",OutputPathChoice,OutputPathChoice[0]);
		gd.addNumericField("Center x : ", Centre.x, 0);
		gd.addNumericField("Center y : ", Centre.y, 0);
		gd.addNumericField("Detector distance (cm) : ", L, 5);
		gd.addNumericField("Pixel size (cm) : ", pixelSize, 4);
		gd.addNumericField("alpha (deg) : ", alpha_deg, 5);
		gd.addNumericField("New pixelsize factor : ", new_pixelSize_Factor, 4);

		gd.showDialog();

		if (gd.wasCanceled()) {
			return false;
		}
		
		RoiFile = gd.getNextChoice();
		if ( "other".equals(RoiFile) ) {
			OpenDialog od = new OpenDialog("Select ROI file", "");
			if (od.getFileName()==null){IJ.error("No ROI File selected."); return false;}
			RoiFile = od.getDirectory()+od.getFileName();
		}
		Prefs.set("user.ROI", RoiFile);
		
		// The first ROI in the file is selected on the image, and run relies on imp.getRoi
		// returning it.
		roiMan.runCommand("Open", RoiFile);
		roiMan.select(0);
		selectRoi = imp.getRoi();
		if (selectRoi==null) {
			IJ.error("error on loading ROI");
			return false;
		}
		
		OutputPath = gd.getNextChoice();
		if ( "other".equals(OutputPath) ) {
			DirectoryChooser DChooser = new DirectoryChooser("Select output path");
			OutputPath = DChooser.getDirectory();
			if (OutputPath==null){IJ.error("No output path selected."); return false;}
		}
		Prefs.set("user.Output.path", OutputPath);
				
		
		// Dialog values come back in the order the fields were added.
		Centre.x = (int) gd.getNextNumber();
		Centre.y = (int) gd.getNextNumber();
		
		L = (float) gd.getNextNumber();
		// A value that is not positive reopens the whole dialog, including the ROI and path
		// choices, and the outcome of that new call is returned.
		if (L <= 0) {
			return getParameters();
		}
		
		pixelSize = (float) gd.getNextNumber();
		if (pixelSize <= 0) {
			return getParameters();
		}
		
		alpha_deg = gd.getNextNumber();
		if (alpha_deg <= 0) {
			return getParameters();
		}
		
		// Degrees to radians: 45 gives π/4, about 0.785.
		alpha_rad = alpha_deg * 2.0 * Math.PI / 360.0;
		
		new_pixelSize_Factor = (int) gd.getNextNumber();
		if (new_pixelSize_Factor <= 0) {
			return getParameters();
		}
				
		Prefs.set("user.PixelSize", pixelSize);
		Prefs.set("user.DetectorDistance", L);
		Prefs.set("user.centerx", Centre.x);
		Prefs.set("user.centery", Centre.y);
		Prefs.set("user.alpha_deg", alpha_deg);
		Prefs.savePreferences();
		return true;
	}

	/**
	 * Nulls the references kept by this instance and requests a garbage collection.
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
