/*
 * Lets the user pick an image center with a mouse click. run registers this object as a mouse
 * listener on the image canvas and shows a message dialog. A click goes from mouseClicked to
 * choice, which draws a red cross, writes the coordinates to a text window and saves them to
 * preferences. Then suppr detaches the listener and clears the fields. setup must run before run,
 * because run reads the window from the stored image.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.Prefs;
import ij.gui.GenericDialog;
import ij.gui.ImageCanvas;
import ij.gui.ImageWindow;
import ij.gui.Line;
import ij.io.FileInfo;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.GeneralPath;

public class Center_Graphical implements PlugInFilter,MouseListener{
	ImagePlus imp;
	GenericDialog gd;
	ImageWindow IWin;
	ImageCanvas ICan;
	ImageProcessor IPro;
	FileInfo ImpInfo;	
	Line lineax,lineay;
	
	void GUI() {
		gd = new GenericDialog ("Graphical selection of center");
		gd.addMessage ("Click on center");
		gd.showDialog ();
		// Cancel stops the wait for the click.
		if (gd.wasCanceled ())
			suppr();
	}
	
	/**
	 * Because suppr removes the listener at the end, only the first click after run is recorded.
	 */
	void choice (Point Saisie) {
		
		drawCroix (Saisie.x,Saisie.y);
			
		IJ.setColumnHeadings ("X center\tY center");
		IJ.write (Saisie.x+"\t"+Saisie.y);
			
		Prefs.set ("user.centerx",Saisie.x);
		Prefs.set ("user.centery",Saisie.y);
		Prefs.savePreferences ();	
		
		suppr();
	}
	
	/**
	 * Builds one vertical line from y=1 to the height and one horizontal line from x=1 to the
	 * width, crossing at (x,y), and sets it as the canvas's red display list. For example,
	 * (100,40) in a 256x200 image gives x=100 from 1 to 200 and y=40 from 1 to 256. Nothing is
	 * drawn when the image has no canvas.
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
      				ic.setDisplayList (gp,Color.red,null);
	}

	public void mouseClicked (MouseEvent event){
		// offScreenX and offScreenY turn window coordinates into image pixel coordinates, which
		// allows for zoom and scrolling.
		int x = ICan.offScreenX(event.getX());
		int y = ICan.offScreenY(event.getY());
		Point Saisie= new Point(x,y);
		
		choice (Saisie);
	}
		
	public void mouseEntered (MouseEvent event){}
	public void mouseExited (MouseEvent event){}
	public void mousePressed (MouseEvent event){}
	public void mouseReleased (MouseEvent event){}

	
	public void run (ImageProcessor ip){
		IWin  = imp.getWindow();
		ICan = IWin.getCanvas();
		IPro = ip;
		ICan.addMouseListener (this);
		
		GUI();
	}
	
	public int setup (String arg, ImagePlus imp) {
		this.imp=imp;
		return DOES_ALL;
	}
	
	/**
	 * The listener is removed first because ICan is nulled right after.
	 */
	private void suppr() {
		ICan.removeMouseListener (this);
		imp = null;
		IWin = null;
		ICan = null;
		gd = null;
		IPro = null;
		System.gc();
	}
}
