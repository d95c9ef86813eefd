/*
 * Reads center coordinates typed into a dialog and checks them against the image size. It then
 * draws a red cross, writes the values to a text window and saves them to preferences. setup
 * stores the image and creates the Point that run fills. clean nulls those fields afterwards, so
 * each run needs a fresh setup.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.Prefs;
import ij.gui.GenericDialog;
import ij.gui.ImageCanvas;
import ij.gui.Line;
import ij.io.FileInfo;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.awt.Point;
import java.awt.geom.GeneralPath;

public class Center_Manual implements PlugInFilter{
	ImagePlus imp;
	ImageProcessor IPro;
	GenericDialog gd;
	Point Saisie;
	FileInfo ImpInfo;	
	Line lineax,lineay;
	
	/**
	 * Writes the two fields into saisie[0] and saisie[1], truncated to int, so 12.7 becomes 12. On
	 * cancel it clears state and returns false, and run then returns at once.
	 */
	boolean GUI (int[] saisie) {
		gd = new GenericDialog ("Saisie manuelle des coordonn\u00e9es du centre");
		gd.addNumericField ("X:", 0, 0);
		gd.addNumericField ("Y:", 0, 0);

		gd.showDialog ();
		if (gd.wasCanceled ()) {
			clean();
			return false;
		}
		saisie[0]= (int)gd.getNextNumber ();
		saisie[1]= (int)gd.getNextNumber ();
		return true;
	}
	
	void clean() {
		imp = null;
		gd = null;
		Saisie = null;
		System.gc();
	}	
	
	/**
	 * Draws a cross spanning the whole image through (x,y): a vertical line from y=1 to the height
	 * and a horizontal line from x=1 to the width. Display list and colour are as in the graphical
	 * plugin, and nothing is drawn without a canvas.
	 */
	public void drawCroix (int x, int y) {
		GeneralPath gp=new GeneralPath();
		float X=x,Y=y;
		int W=imp.getWidth();
		int H=imp.getHeight();
		gp.moveTo (X,1);
		gp.lineTo (X,H);
		gp.moveTo (1,Y);
		gp.lineTo (W,Y);
		ImageCanvas ic=imp.getCanvas();
		if (ic==null) return;
  			if (gp==null)
      				ic.setDisplayList(null);
   			else
      				ic.setDisplayList(gp,Color.red,null);
	}

	public void run (ImageProcessor ip){
		boolean saisie_ok= true;
		int []x = new int [2];
		
		// IPro is stored, but the size checks below read the width and height from ip.
		IPro = ip;
		if(GUI(x)) {
			while (saisie_ok) {
				// Negative values and values above the width or height are rejected. The dialog reopens
				// until the input passes, and cancelling ends the plugin.
				if (x[0]< 0 || x[1]< 0 || x[0]> ip.getWidth() || x[1]> ip.getHeight()){
					IJ.error ("Saisie invalide !!");
					if(!GUI (x)) return;
				}
				else {
					saisie_ok=false;
				}
			}	
	
			// Saisie is the Point made in setup, and at this point it receives only values that
			// passed the check.
			Saisie.x=x[0];
			Saisie.y=x[1];
		
			drawCroix (Saisie.x,Saisie.y);
			
			IJ.setColumnHeadings ("X center\tY center");
			IJ.write (Saisie.x+"\t"+Saisie.y);
			
			// These are the same keys the other center plugins use, saved to disk as they save them.
			Prefs.set ("user.centerx",Saisie.x);
			Prefs.set ("user.centery",Saisie.y);
			Prefs.savePreferences ();
			clean();
		}
		else return;
	}
	
	public int setup (String arg, ImagePlus imp) {
		this.imp=imp;
		Saisie=new Point();
		return DOES_ALL;
	}
}
