/*
 * Measures the center of mass of the current selection, which setup demands through ROI_REQUIRED.
 * Analyzer writes it into a private ResultsTable, and the result is turned from calibrated units
 * into pixels. The code then draws a red cross, sets a point selection there and saves the
 * coordinates to preferences as doubles. suppr then drops the references.
 */
import ij.ImagePlus;
import ij.Prefs;
import ij.gui.ImageCanvas;
import ij.gui.PointRoi;
import ij.measure.Measurements;
import ij.measure.ResultsTable;
import ij.plugin.filter.Analyzer;
import ij.plugin.filter.PlugInFilter;
import ij.plugin.frame.RoiManager;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.awt.geom.GeneralPath;

public class Center_Mass  implements PlugInFilter{
	ImagePlus imp;
	RoiManager roiMan;
	PointRoi Cmass;
	double X, Y;
	
	Analyzer analyse;
	ResultsTable resTbl;
		
	public void drawCroix (double x, double y) {
		GeneralPath gp = new GeneralPath();
		float X=(float) x,Y=(float) y;
		int W=imp.getWidth();
		int H=imp.getHeight();
		gp.moveTo (X,1);
		gp.lineTo (X,H);
		gp.moveTo (1,Y);
		gp.lineTo (W,Y);
		ImageCanvas ic = imp.getCanvas();
		if (ic == null) return;
  			if (gp == null)
      				ic.setDisplayList(null);
   			else
      				ic.setDisplayList(gp,Color.red,null);
	}
	
	public void run (ImageProcessor ip) {
		int []column_index = new int[2];
		
		int i = 0, j = 0;
		
		resTbl = new ResultsTable ();
		// The Analyzer measures only the center of mass, writes row 0 of the new table and reads
		// the selection from imp.
		analyse = new Analyzer (imp, Measurements.CENTER_OF_MASS, resTbl );
		
		analyse.run (ip);
			
		// the first two existing columns hold the center of mass coordinates
		while ((i < ResultsTable.MAX_COLUMNS)  && (j < 2)) {
			if (resTbl.columnExists (i)) { 
				column_index[j]= i;
				j++;
			}	
			i++ ;
		}
		
		// The image's calibration, with or without a file behind the image, gives the units measured.
		double ResX = imp.getCalibration ().pixelWidth;	
		double ResY = imp.getCalibration ().pixelHeight;
		
		// Dividing by the pixel size gives pixels. For example, 25.0 with pixelWidth 0.5 gives
		// 50.0.
		X= resTbl.getValueAsDouble (column_index[0], 0)  / ResX;
		Y= resTbl.getValueAsDouble (column_index[1], 0)  / ResY ;
		
		drawCroix (X, Y);
			
		// Adding 0.5 before truncating rounds non-negative values, so 12.6 becomes 13.
		Cmass = new PointRoi ( (int)(X+0.5), (int)(Y+0.5));
		imp.setRoi (Cmass);
		imp.updateAndRepaintWindow ();
		
		// The values are saved unrounded here, while the other center plugins save integers under
		// the same keys.
		Prefs.set ("user.centerx", X);
		Prefs.set ("user.centery", Y);
		Prefs.savePreferences ();	
		
		suppr();
	}
	
	public int setup (String arg ,ImagePlus imp) {
		this.imp = imp;
		return DOES_ALL+ROI_REQUIRED;
	}
	
	void suppr() {
		imp = null;
		Cmass = null;
		analyse = null;
		resTbl = null;
		System.gc();
	}
}
