/*
 * An ImageJ filter plugin that averages image intensity by angle around a beam centre, over the
 * ring between two radii and inside a ROI loaded from a file. setup stores the image and its size.
 * run rebuilds the ROI Manager and shows the parameter dialog, which redraws a cross and two
 * circles as a live preview while fields change. After OK, the chosen ROI's mask restricts the
 * pixels that circularAverage bins into sectors. It writes the sectors to a tab-separated .rgr
 * file, can plot them, and then Clear drops the references. The dialog fields must be read back in
 * the same order they were added.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.Prefs;
import ij.WindowManager;
import ij.gui.DialogListener;
import ij.gui.GenericDialog;
import ij.gui.ImageCanvas;
import ij.gui.ImageWindow;
import ij.gui.OvalRoi;
import ij.gui.PlotWindow;
import ij.gui.Roi;
import ij.gui.ShapeRoi;
import ij.gui.YesNoCancelDialog;
import ij.io.DirectoryChooser;
import ij.io.FileInfo;
import ij.io.OpenDialog;
import ij.plugin.filter.PlugInFilter;
import ij.plugin.frame.RoiManager;
import ij.process.ImageProcessor;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.io.File;
import java.io.FileWriter;
import java.util.Date;

//////////////////////////////////////////////////////////////////
////////////////////////// Classe///////////////////////////////
/////////////////////////////////////////////////////////////////

public class  Circular_Average implements PlugInFilter, DialogListener {

	///////////////////////////////////////////////////////////////////
	////////////////////////// Variables du programme ///////////////
	/////////////////////////////////////////////////////////////////
	// ------------------------------ grand public-----------------------------------
	ImagePlus imp;												// l'image à traiter
	GenericDialog gd;										// la dialogue
	FileInfo Fi;												// fileInfo pour information sur l'image

	ImageWindow IWin;
	ImageCanvas ICan;										// canvas de l'image
	ImageProcessor IPro;									// Image processor

	double rMax;											// Rayon maximum et minimum en pixel (selection centrale)
	double rMin;
	double angle;

	/**
	 * Fraction from 0 to 1 passed to the progress bar while the image is scanned.
	 */
	double prCent=0; 										// pourcentage de traitement de l'image

	Point Centre; 											// Centre du faisceau 
	String loadErr;											// Variable de chargement des préférences
	char unit;
	 
	// ------------------------------ Module de gestion du centre -----------------------------------
	boolean ReUseCentre=false;
	
	// ------------------------------ tableau résultat -----------------------------------
	double [] degreesValue;									// Valeur en degrés
	double [] avgValue;										// Itensitée moyenne
	int [] nbPixel;											// Nombre de pixels dans le secteur
	int nbSecteur;
	int imgH;												// Hauteur et largeur de l'image chargée
	int imgW;
	int ordre;
	boolean process=false;
	boolean graphicSelect=false;

	double rayon [];
	
	int nbPoint=0;

	ImageProcessor ipmask;
	Rectangle maskBounds;
	int xMask, yMask;

	RoiManager roiMan;

	String RoiFile;
	
									
	// ------------------------------ Roi -----------------------------------------------	
	Roi selectRoi;											// Roi chargé depuis le fichier ROI	
	Roi defaultRoi;											// Roi de base, toute l'image
	OvalRoi roiMax, roiMin;
	ShapeRoi orderRoi, delRoi;





	/**
	 * Returns DONE when no image is open; otherwise it keeps the image and size and accepts 8-bit
	 * grey, 16-bit and 32-bit images.
	 */
	public int setup(String arg, ImagePlus imp) {
		if (imp == null) {
			IJ.noImage();
			return DONE;
		}

		this.imp = imp;
		Centre = new Point();
		Fi = imp.getOriginalFileInfo();
		imgH = imp.getHeight();
		imgW = imp.getWidth();
		rayon = new double [2];
		loadErr = Prefs.load(this, IJ.getApplet());			// Chargement des préférences 

		 defaultRoi = new Roi(0,0,imgW,imgH);				// Rectangle correpondant à l'image
		 
		return DOES_8G+DOES_16+DOES_32;
		
	}

	public void run(ImageProcessor ip) {

		// The snapshot lets IPro.reset() in Draw and Clear restore the original pixels after
		// previews.
		ip.snapshot();

		IWin = imp.getWindow();
		ICan = imp.getCanvas();
		IPro = ip;

		// The manager is recreated empty; loadPrefs shows the stored ROI file in it, and the file chosen in
		// the dialog replaces it, so select(0) picks that file's first ROI.
		roiMan = (RoiManager) WindowManager.getFrame("ROI Manager");
		if (roiMan==null) 
			roiMan = new RoiManager();
		else{
			roiMan.close();
			roiMan = new RoiManager();
		}

	// GUI returns true only after OK when both the ROI and the output path were resolved.
	if(GUI()==true){		
			// The mask is relative to the ROI's bounding box, and ImageJ gives none for a plain
			// rectangle.
			ipmask = selectRoi.getMask();
			if (ipmask==null) {
				IJ.error("Non-rectangular selection required");
				return;
			}
			// These offsets turn image coordinates into mask coordinates in circularAverage.
			maskBounds = selectRoi.getBounds();
			xMask = maskBounds.x;
			yMask = maskBounds.y;
			 
			circularAverage();
			DrawGraphics("Circular Average", "degrees", "I (raw)", degreesValue, avgValue, 1, Color.BLUE, IPro);
			Clear();
			}
		return;
	}
		

	double distance( int x1, int y1,int x2,int  y2){

		return Math.sqrt(Math.pow(x1-x2,2)+Math.pow(y1-y2,2));
	}
	
	/**
	 * Gives the angle in degrees counter-clockwise from the +x axis; yc-y flips the downward image
	 * y axis. atan2 returns values in (-180,180], so negatives are moved into [0,360). Example: a
	 * pixel 10 below the centre gives atan2(-10,0) = -90, stored as 270.
	 */
	double theta( int xc, int yc,int x,int  y){
	double t =0;

		t=Math.toDegrees(Math.atan2((yc-y),x-xc));
		if(t<0) t=360+t;

		return t;
	}
	
///////////////////////////////////////////////////////////////////////////////////////
/////////////////////// Methodes propres a ce plugin//////////////////
/////////////////////////////////////////////////////////////////////////////////////
	//-------------------Graphic User Interface------------------------
	boolean GUI() {
		// Loaded first so the dialog defaults and the first entry of each path list hold the
		// stored values.
		loadPrefs();

		gd = new GenericDialog("Parameters...");
		gd.addMessage("Radius :");
		gd.addNumericField("Min :", rMin, 0);
		gd.addNumericField("Max :", rMax, 0);
		gd.addNumericField("Nb of sectors :", 360, 0);
		gd.addMessage("Beam Center :");
		gd.addNumericField("X :", Centre.x, 0);
		gd.addNumericField("Y :", Centre.y, 0);
		gd.addChoice("ROI :",TabPathRoi, TabPathRoi[0]);
		gd.addChoice("Output path :",TabPathOutput, TabPathOutput[0]);
		
		// Every field change calls dialogItemChanged, which reads values with isPreview true.
		gd.addDialogListener(this);

		gd.showDialog();
		if (gd.wasCanceled())	return false;
		
		return getValuesFromGUI(false);
	}

	//--------------------------Get parameters from Dialog box--------------------------------------
	boolean getValuesFromGUI(boolean isPreview) {
		OpenDialog OD;
		
		// Each getNext call takes the next field in the order GUI added them, so both lists must
		// change together.
		rMin = gd.getNextNumber();						// radius
		rMax = gd.getNextNumber();
		nbSecteur = (int)gd.getNextNumber();				// number of sector

		Centre.x = (int)gd.getNextNumber();						// Centre
		Centre.y = (int)gd.getNextNumber();

		RoiFile = gd.getNextChoice();
		// Previews skip the file choosers, ROI loading and saving, which happen only after OK.
		if(isPreview==false){
			if ("other".equals(RoiFile))	{					//On “selectionner quelquechose”
				OD = new OpenDialog("Select ROI file","");
				if (OD.getFileName() == null) {
					IJ.error("No ROI File selected.");
					return false;
				}
				RoiFile = OD.getDirectory() + OD.getFileName();
		}

			Prefs.set("user.ROI",RoiFile);
			// After select(0), imp.getRoi() returns the ROI that the manager has just put on the
			// image.
			roiMan.reset();
			roiMan.runCommand("Open", RoiFile);
			roiMan.select(0);
			
			
			selectRoi = imp.getRoi();
			if(selectRoi==null){
				IJ.error("error on loading ROI");
				return false;
			}
		}
		
		
		
		// Read in preview mode too, so the sequence of getNext calls stays complete.
		OutputPath = gd.getNextChoice();				// Output path selection
		if (isPreview==false && "other".equals(OutputPath)) {		
			OutputPath = (new DirectoryChooser("Select output path")).getDirectory();
			if (OutputPath == null) {
				IJ.error("No output path selected.");
				return false;
			}
		}
		
		
		if(isPreview==false) savePrefs();
		return true;
	}
	
	//---------------------Dynamic function (draw crossMark)--------------
	public boolean dialogItemChanged(GenericDialog gd, AWTEvent e) {
		// Always returns true, so the dialog keeps OK enabled whatever the values are.
		getValuesFromGUI(true);

		// A non-positive radius or a centre off the image draws nothing and leaves the last
		// overlay in place.
		if (rMax<=0 || rMin<=0 || Centre.x<0 || Centre.x>imp.getWidth() || Centre.y<0 || Centre.y>imp.getHeight())
			return true;
			
		Draw(Centre.x, Centre.y, (int)(rMin),(int)(rMax));	
		return true;
	}
		
	//--------------------Draw lines on Image (Centre and Radius)-----------------
	void Draw(int xc, int yc, int r1, int r2){
		GeneralPath path = new GeneralPath();

		// Pixels come back from the snapshot; the cross and circles go into the canvas display
		// list, not into the pixels.
		IPro.reset();
		
		int w = imp.getWidth();
		int h = imp.getHeight();
		
		path.moveTo(xc, 1);					// centre (cross mark)
		path.lineTo(xc, h);
		path.moveTo(1, yc);
		path.lineTo(w, yc);
		
		path.append(new Ellipse2D.Float(xc-r1, yc-r1, 2*r1, 2*r1), false); //Draw min rayon
		path.append(new Ellipse2D.Float(xc-r2, yc-r2, 2*r2, 2*r2), false); //Draw max rayon
		
		ImageCanvas	cc = imp.getCanvas();
		if (cc==null) return ;
		if (path==null)
			cc.setDisplayList(null);
		else
			cc.setDisplayList(path, Color.red, null);
	}

	//------------------------load preferences---------------------------------
	boolean loadPrefs(){
		
		// The text "null" marks a missing ROI path and is checked below.
		RoiFile = Prefs.get("user.ROI", "null");
		TabPathRoi[0] = RoiFile;
		
		TabPathOutput[0] = Prefs.get("user.Output.path", "null");
		//Preferences definition
		Centre.x=(int)(Prefs.get("user.centerx", 1));
		Centre.y=(int)Prefs.get("user.centery", 1);
		// If a key is missing, the radii default to 1 and the sector count to 100.
		rMin=(int)(Prefs.get("user.radiusMin",1));
		rMax=(int)(Prefs.get("user.radiusMax",1));
		nbSecteur=(int)(Prefs.get("user.nbSecteur",100));
		
		// The stored ROI is opened at once, so selectRoi is already set if the user keeps that
		// file.
		if(!"null".equals(RoiFile)){
			roiMan.runCommand("Open", RoiFile);
			roiMan.select(0);
		
			selectRoi = imp.getRoi();
			if(selectRoi==null){
				IJ.error("error on loading ROI");
				return false;
			}
		}

		
		return true;
	}

	//---------------------save preferences----------------------------------
	boolean savePrefs(){
		//Preference saving
		if(Prefs.load(this, IJ.getApplet()) !=null){
			// Prefs.load returned an error string, so nothing is set or saved.
			IJ.error("error on saving preferences !");
			return false;
		}

		Prefs.set("user.centerx",Centre.x);
		Prefs.set("user.centery",Centre.y);
		Prefs.set("user.radiusMax",rMax);
		Prefs.set("user.radiusMin",rMin);
		Prefs.set("user.Output.path",OutputPath);
		Prefs.set("user.ROI", RoiFile);
		Prefs.set("user.nbSecteur", nbSecteur);
		
		Prefs.savePreferences();
		
		return true;
	}

	//-------------------Engine of circular average------------------------

	public void circularAverage(){
		
		int i=0;										
		int j=0;
		long startTime;
		
		double angle =360;
		int NaA=0;

		// The arrays are rebuilt on each call because nbSecteur may have changed in the dialog.
		avgValue = new double[nbSecteur];
		degreesValue = new double[nbSecteur];
		nbPixel = new int[nbSecteur];
		
		for(i=0;i<nbSecteur;i++){
			avgValue[i]=0;
			nbPixel[i]=0;
		}
		
		startTime=new Date().getTime();
		IJ.showProgress(0);
		IJ.showStatus("Radial averaging...");

		// Scans the square around the outer circle; the distance test below keeps only the ring.
		// Example: centre (100,100) with rMax 50 scans x and y from 50 to 150.
		for(i=(int)(Centre.x-rMax);i<=(int)(Centre.x+rMax);i++){
			for(j=(int)(Centre.y-rMax);j<=(int)(Centre.y+rMax);j++){
				// A zero mask value means outside the ROI; ImageJ's getPixel also returns 0
				// outside the mask bounds.
				if (ipmask.getPixel(i-xMask, j-yMask)==0) continue;
				double dist=distance(i,j,Centre.x,Centre.y);
				
				if(dist>=rMin && dist <=rMax){
					// Rounding centres sector k on k*360/nbSecteur degrees. With 4 sectors, 44°
					// gives 0.49 and goes to sector 0, while 46° gives 0.51 and goes to sector 1.
					NaA = (int)Math.round((theta(Centre.x,Centre.y,i,j)/360*nbSecteur));
					
					// Angles that round up to nbSecteur, such as 359.6° with 360 sectors, wrap
					// around to sector 0.
					if(NaA>=nbSecteur)
						NaA=0;
					//Compute average for each sector
					avgValue[NaA]+=IPro.getf(i,j);
					nbPixel[NaA]++;
				}
			}
			//Show progress
			if(i%100==0){
			// i*imgH/(imgH*imgW) reduces to i/imgW, updated on columns that are multiples of 100.
			prCent=i*imgH;
			prCent=prCent/(imgH*imgW);
			IJ.showProgress(prCent);
			}
		}
	
	// A value of 1 or more ends the progress bar.
	IJ.showProgress(1.1);
	IJ.showStatus("");

	// Sums become means; a sector with no pixels is set to 0.
	for(i=0;i<nbSecteur;i++){
		if(nbPixel[i]>0)
		avgValue[i]=avgValue[i]/nbPixel[i];
		else
			avgValue[i]=0;
		
		// Sector label in degrees: with 360 sectors, sector i is i degrees.
		degreesValue[i]=i*angle/(nbSecteur);
	}
	WriteResult();
	
	IJ.showTime(imp,  startTime, "Elapsed time : ");
	}
	
	//---------------------Write result---------------------------------
	synchronized boolean WriteResult(){
		String line_separator=System.getProperty("line.separator");

		int value=avgValue.length;
		Fi = imp.getOriginalFileInfo();
		if (Fi == null) {								// image made in memory: its title names the file
			Fi = imp.getFileInfo();
			Fi.fileName = imp.getTitle();
		}
		int i=0;

		String NumDeg="";
		String ValIntense="";
		String ValPixel="";
		
		// A preferences load error stops before any file is touched.
		String LoadError = Prefs.load(this, IJ.getApplet());		
		if(LoadError != null){
			IJ.error("Error during reading preferences :" + LoadError);
			return false;
		}
		String path =OutputPath;	
		// Dots in the image name become underscores: "scan.tif" becomes "scan_tif.rgr" under
		// OutputPath.
		String Fichier = path + Fi.fileName.replace('.','_') + ".rgr";

		File nf = new File(Fichier);
		// Cancel keeps the old file and returns false; otherwise it is deleted and written again.
		if(nf.exists()){
			GenericDialog gdReplace = new GenericDialog("ImageJ");	
			gdReplace.addMessage("File exist, replace it ?");
			gdReplace.showDialog();
			if (gdReplace.wasCanceled())
				return false;
			nf.delete();
			
		}

		try{
			nf.createNewFile();
			// One header line, then one line per sector with angle, mean intensity and pixel
			// count.
			FileWriter wr = new FileWriter(nf);
			wr.write("#Angle\tIntensities\tNb of points"+line_separator);

			for( i=0;i<value;i++){
				// Same angle formula as degreesValue, so the file and the plot match.
				NumDeg=String.valueOf(i*360.0/(nbSecteur));
				ValIntense=String.valueOf(avgValue[i]);
				ValPixel=String.valueOf(nbPixel[i]);
				wr.write(NumDeg+"\t"+ValIntense+"\t"+ValPixel+line_separator);
			}

			wr.flush();
			wr.close();

		} catch(Exception ex) {
			// Any write error is logged with its stack trace, and false is returned.
			IJ.log(ex.toString());
			for(i=0;i<ex.getStackTrace().length;i++){
				IJ.log(ex.getStackTrace()[i].toString());
		}
		return false;
		}
		return true;
	}

	//---------------------DrawGraphics--------------------------------
	void DrawGraphics(String TitreGraphe, String TitreAbscisse,
			String TitreOrdonnee, double[]X, double[]Y,
			int EpaisseurLigne, Color CouleurTraces, ImageProcessor IPro) {

		// The plot is drawn only if Yes is pressed; No or Cancel skip it.
		YesNoCancelDialog ynd = new YesNoCancelDialog(imp.getWindow(), "ImageJ", "Do you want to plot datas ?");
		if (!ynd.yesPressed())	return;

		// Min starts at the processor's getMax() and Max at 0, so the y range always reaches 0 and
		// can only be widened by the data.
		double Min=IPro.getMax();
		double Max;

		Max=0;
		for (int i=0;i<Y.length;i++){
			if (Min > Y[i]) Min=Y[i];
			if (Max < Y[i]) Max=Y[i];
		}

		// NaN values are counted out; they cannot change Min or Max, because comparisons with NaN
		// are false.
		int nb=Y.length;
		for (int i=0;i<Y.length;i++){
			if (Double.isNaN(Y[i])) nb--;
		}

		double[]Y2 = new double[nb];
		double[]X2= new double[nb];

		nb=0;
		for (int i=0;i<Y.length;i++){
			if (!Double.isNaN(Y[i])) {
				X2[nb]=X[i];
				Y2[nb]=Y[i];
				nb++;
			}
		}

		PlotWindow PW = new PlotWindow(TitreGraphe, TitreAbscisse, TitreOrdonnee, X2, Y2);
		// The x limits come from the first and last entries of the full X array.
		PW.setLimits(X[0], X[X.length-1], Min, Max);
		PW.setLineWidth(EpaisseurLigne);
		PW.setColor(CouleurTraces);
		PW.draw();
	}

	private void Clear()
	{
		// Restores the snapshot pixels; this must happen before IPro is set to null.
		IPro.reset();
		imp=null;					
		gd=null;					
		Fi=null;					
		IWin=null;					
		ICan=null;					
		IPro=null;					
		Centre = null;				
		loadErr=null;
		avgValue = null;			
		rayon=null;					
		roiMax=null;				
		roiMin=null;					
		orderRoi=null;				
		delRoi=null;					

	    System.gc();
	}

	

	//---------------------Var declaration--------------------------------

	String[]TabPathRoi=		{"", "other"};
	/**
	 * Entry 0 of each list is replaced in loadPrefs by the stored path; choosing "other" opens a
	 * file or folder chooser.
	 */
	String[]TabPathOutput =	{"", "other"};
	String OutputPath;

}
