/*
 * Radially averages the pixel intensities of a grayscale image around a centre the user enters,
 * inside a selection loaded from a ROI file. Each pixel goes into a bin by its scattering vector q
 * or by its plain pixel radius. ImageJ calls setup first, then run, which calls getParameters to
 * fill the shared fields from a dialog and the stored preferences. run then makes up to three
 * passes over the masked pixels: a mean, an optional mean that rejects pixels outside a tolerance
 * band, and a deviation. WriteResulte saves the bins to an .rgr file, DrawGraphics can plot them,
 * and CleanUp drops the references.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.Prefs;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.gui.ImageCanvas;
import ij.gui.PlotWindow;
import ij.gui.Roi;
import ij.gui.YesNoCancelDialog;
import ij.io.DirectoryChooser;
import ij.io.FileInfo;
import ij.io.OpenDialog;
import ij.plugin.filter.PlugInFilter;
import ij.plugin.frame.RoiManager;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.GeneralPath;
import java.io.File;
import java.io.FileWriter;
import java.util.Date;

/**
 * Most state moves between setup, getParameters, run and the output methods through these fields
 * rather than through arguments.
 */
public class Q_radial_Average implements PlugInFilter
{

	ImagePlus imp;
	ImageProcessor IPro;
	GenericDialog gd;
	/**
	 * Beam centre in image pixel coordinates, as typed in the dialog; distances in every pass are
	 * measured from it.
	 */
	Point Centre;
	Point CentreScale;
	int imgH,imgW;
	/**
	 * Detector distance, in the unit the dialog asks for (cm); it is paired with the pixel size a,
	 * so only their ratio enters q.
	 */
	float D;
	/**
	 * Upper limit of the averaging, in q units or in pixels depending on qcalcul; pixels beyond it
	 * fall in no bin.
	 */
	float qMax;
	double L;
	double a;
	/**
	 * Width of one bin, qMax/qDiv; for example qMax 0.5 with qDiv 500 gives 0.001.
	 */
	float qSecteur;
	/**
	 * Number of bins; the per-bin arrays hold qDiv+1 entries, so bin idx is centred on
	 * idx*qSecteur and q equal to qMax lands in the last one.
	 */
	int qDiv;
	int DisMax;
	/**
	 * qValue, averageValue, values, deviation and nbPts are parallel arrays indexed by bin number.
	 */
	double[] qValue;
	double[] averageValue;
	/**
	 * Rejection band in percent of the first-pass mean; zero or negative turns the rejection pass
	 * off.
	 */
	float tolerance;
	/**
	 * Sums, and later means, of only the pixels that passed the tolerance test.
	 */
	double[] values;
	double[] deviation;	
	double tempoValue;
	int[] nbPts;
	int removed;
	int[] PixelToQ;
	float[] qTab;
	Roi selectRoi, defaultRoi;
	FileInfo Fi;
	String OutputPath;
	String RoiPath, RoiFile;
	RoiManager roiMan;

        double prCent = 0, prCent2 = 0;
        
	/**
	 * Vertical stretch applied about Centre.y by scale, once scaled is set.
	 */
	double e=1, alpha=0;

	boolean scaled=false;
	/**
	 * True bins by scattering vector q; false bins by pixel radius from the centre.
	 */
	boolean qcalcul=true;
								
	
	
	/**
	 * Returning DONE stops ImageJ when no image is open. Otherwise the flags accept 8-bit, 16-bit
	 * and 32-bit grayscale, and ImageJ then calls run with the image's processor.
	 */
	public int setup(String arg, ImagePlus imp)
	{
		if (imp == null)
		{
                    IJ.noImage();
		    return DONE;
		}
		this.imp=imp;
		imgH=imp.getHeight();
		imgW=imp.getWidth();
		Centre = new Point(0,0);
                CentreScale = new Point(0,0);
		defaultRoi = new Roi(0,0,imgW,imgH);
				       
		return(DOES_8G+DOES_16+DOES_32);
			
	}

        
    /**
     * Drives the whole averaging. Parameters must be read before the loops, because they set
     * Centre, qMax, qDiv, selectRoi and OutputPath.
     */
    public void run(ImageProcessor tempIpro)
    {
        // The snapshot lets IPro.reset restore the pixels further down.
        tempIpro.snapshot();
        IPro = tempIpro;
        // The file name is used both to detect GEL files and to name the output file.
        Fi = imp.getOriginalFileInfo();
        if(Fi==null)
        {
            // An image made in memory: its calibration and title stand in for the file's.
            Fi = imp.getFileInfo();
            Fi.fileName = imp.getTitle();
        }

        
        // Any open ROI Manager is replaced by an empty one, so the ROI file opened in
        // getParameters is the manager's entry 0.
        roiMan = (RoiManager)WindowManager.getFrame("ROI Manager");
        if(roiMan==null)
        {
            roiMan = new RoiManager();
        }
        else
        {
            roiMan.close();
            roiMan = new RoiManager();
        }


        // A cancelled dialog or a failed ROI or output choice ends the run here.
        if(!getParameters())
        {
            CleanUp();
            return;
        }

        
        int desiredOutput;
        long start;
        desiredOutput = 0;


        // GEL detection relies only on the file name containing ".gel".
        if(Fi.fileName.indexOf(".gel") != -1)
        {
            YesNoCancelDialog yDial =  new YesNoCancelDialog(new Frame(), "ImageJ", "Do you want to linearize GEL image ?");
            
            if(yDial.yesPressed())
            {
                desiredOutput = 21025;
            }
            else if(yDial.cancelPressed())
                return;
        }

        // GEL files store the square root of the signal: a stored value v is v*v/desiredOutput once
        // linearized. The values are read from a linearized copy, so the image keeps its pixels.
        if(desiredOutput != 0)
        {
            tempIpro = tempIpro.duplicate().convertToFloat();
            tempIpro.sqr();
            tempIpro.multiply(1.0/desiredOutput);
        }

        start = new Date().getTime();

        // The mask is in the selection's bounding-box coordinates, hence the xMask and yMask
        // offsets in every pass.
        ImageProcessor mask = selectRoi.getMask();
        if(mask == null)
        {
            IJ.error("Non-rectangular selection required");
            return;
        }

        Rectangle r = selectRoi.getBounds();

        int xMask = r.x;
        int yMask = r.y;

        // A red cross through the centre is drawn as an overlay so the user can check the centre
        // position.
        GeneralPath path = new GeneralPath();

        IPro.reset();
        int imgWidth = imp.getWidth();
        int imgHeight = imp.getHeight();

        path.moveTo(Centre.x,1);
        path.lineTo(Centre.x,imgHeight);
        path.moveTo(1,Centre.y);
        path.lineTo(imgWidth, Centre.y);

        ImageCanvas ic = imp.getCanvas();

        if(ic==null)
        {
            // Not displayed (batch mode): the averaging goes on without the cross.
        }
        else if (path==null)
        {
            ic.setDisplayList(null);
        }
        else
        {
            ic.setDisplayList(path, Color.red, null);
        }
        

        // Bins are rebuilt from the current qMax and qDiv on every run.
        qSecteur = qMax/qDiv;
        averageValue = new double [qDiv+1];
        values = new double [qDiv+1];
        deviation = new double [qDiv+1];
        nbPts = new int [qDiv+1];
        qValue = new double [qDiv+1];
        

        for(int idx=0; idx<qDiv+1; idx++)
        {
            averageValue [idx] = 0;
            nbPts[idx] = 0;
            qValue[idx] = idx*qSecteur;
            values[idx] = 0;
            deviation[idx] = 0;
        }
        
        double dataPt[];
        dataPt = new double [2];
        
        
        removed = 0;
        

            
        IJ.showProgress(0);
	IJ.showStatus("Radial averaging...");
        
        int count =0;
        
           
        IJ.log("D:"+D+"  L:"+L);
		
        // First pass: sums each masked pixel into its bin. It reads tempIpro, so GEL images are
        // averaged on their linearized copy.
        for(int x = 0; x <= imgW; x++)
        {
            for(int y = 0; y <= imgH; y++)
            {
                // ImageJ's getPixel returns 0 outside the processor, so pixels beyond the
                // selection's bounding box are skipped too.
                if(mask.getPixel(x-xMask,y-yMask) != 0)
                {
                    dataPt = scale(x,y);
                    // distance adds 0.5 to the Euclidean radius, so a pixel 3 right and 4 below
                    // the centre gets r2 = 5.5.
                    double r2 = distance(dataPt[0],dataPt[1],Centre.x,Centre.y);
                    double q;
                    // scattering vector q = 4*pi/lambda * sin(atan(r*pixel/(2*distance)))
                    if(qcalcul)
                        q = 4 *Math.PI/L*Math.sin(Math.atan(r2*a/(2*D)));
                    else
                        q = r2;
            
                    // The bin index rounds q to the nearest bin centre; with qSecteur 0.001, q =
                    // 0.0234 gives floor(23.9) = 23.
                    if(q <= qMax) 
                    {
                        count = (int)Math.floor(q/qSecteur+0.5);
                        averageValue[count] += tempIpro.getf(x,y);
                        nbPts[count]++;
                    }
                }
            }
            
            prCent = x/(double)imgW;
            IJ.showProgress(prCent);
        }
        
        // Turns sums into means. A bin that got no pixel becomes 0/0 = NaN, which WriteResulte and
        // DrawGraphics leave out. nbPts is reset so the next pass can recount.
        for(int idx=0; idx<=qDiv; idx++)
        {
            averageValue[idx] = averageValue[idx]/nbPts[idx];
            nbPts[idx] = 0;
        }
        
        // Second pass: a pixel is kept only within plus or minus tolerance percent of its bin's
        // first-pass mean. With a mean of 200 and a tolerance of 10, values from 180 to 220 are
        // kept.
        if(tolerance>0)
        {
            IJ.log("removing pixels");
            
            IJ.showProgress(0);
            IJ.showStatus("Radial averaging...");
        
            count =0;

            for(int x = 0; x <= imgW; x++)
            {
                for(int y = 0; y <= imgH; y++)
                {
                    if(mask.getPixel(x-xMask,y-yMask) != 0)
                    {
                        dataPt = scale(x,y);
                        double r2 = distance(dataPt[0],dataPt[1],Centre.x,Centre.y);
                        double q;
                        if(qcalcul)
                            q = 4 *Math.PI/L*Math.sin(Math.atan(r2*a/(2*D)));
                        else
                            q = r2;

                        if(q <= qMax) 
                        {
                            count = (int)Math.floor(q/qSecteur+0.5);
                            tempoValue = tempIpro.getf(x,y);
                            if((tempoValue>=averageValue[count]*(1-tolerance/100))&(tempoValue<=averageValue[count]*(1+tolerance/100)) )
                            {
                                
                                values[count] += tempoValue;
                                nbPts[count]++;
                            }
                            else
                            {
                                removed++;
                                
                                // Each rejected pixel adds its row and column lines to the
                                // overlay, which is redrawn in yellow.
                                path.moveTo(x,1);
                                path.lineTo(x,imgHeight);
                                path.moveTo(1,y);
                                path.lineTo(imgWidth, y);
                                if(ic!=null)
                                    ic.setDisplayList(path, Color.yellow, null);
                            
                            }
                            
                        }  
                    }
                }
                
                prCent = x/(double)imgW;
                IJ.showProgress(prCent);
            }
            
            IJ.log("nb of pixel removed :"+removed);
            
            // Filtered means: the same NaN rule applies to bins where every pixel was rejected.
            for(int idx=0; idx<=qDiv; idx++)
            {
                
                values[idx] = values[idx]/nbPts[idx];
                nbPts[idx] = 0;
            }
        }
        

        
		
        // Third pass: squared differences are taken from the filtered mean when tolerance is on,
        // otherwise from the plain mean. The same acceptance test keeps the counts matching pass
        // two.
        IJ.showProgress(0);
        IJ.showStatus("Standard deviation...");
       
        
        for(int x = 0; x <= imgW; x++)
        {
            for(int y = 0; y <= imgH; y++)
            {
                if(mask.getPixel(x-xMask,y-yMask) != 0)
                {
                    dataPt = scale(x,y);
                    double r2 = distance(dataPt[0],dataPt[1],Centre.x,Centre.y);
                    double q;
                    if(qcalcul)
                        q = 4 *Math.PI/L*Math.sin(Math.atan(r2*a/(2*D)));
                    else
                        q = r2;
            
                    if(q <= qMax) 
                    {
                        count = (int)Math.floor(q/qSecteur+0.5);
                        
                        tempoValue = tempIpro.getf(x,y);	
                        if(tolerance>0)
                        {
                            if((tempoValue>=averageValue[count]*(1-tolerance/100))&(tempoValue<=averageValue[count]*(1+tolerance/100)) )
                            {       
                                deviation[count] += Math.pow((tempIpro.getf(x,y)-values[count]),2);
                                nbPts[count]++;
                            }                 
                        }
                        else
                        {
                            deviation[count] += Math.pow((tempIpro.getf(x,y)-averageValue[count]),2);
                            nbPts[count]++;
                        }
                    }  
                }
            }
            
            prCent = x/(double)imgW;
            IJ.showProgress(prCent);
        }

        // The square root of the summed squares is divided by the count. For example, a sum of 400
        // over 4 pixels gives 20/4 = 5. With tolerance on, the filtered means replace the plain
        // ones, so the file and the plot use them.
        for(int idx=0; idx<=qDiv; idx++)
        {
            deviation[idx] = Math.pow(deviation[idx],0.5);
            deviation[idx] = deviation[idx]/nbPts[idx];
            
            if(tolerance>0)
                averageValue[idx] = values[idx];
                
        }


        IJ.showProgress(1.1);
        IJ.showStatus("");
        IJ.showTime(imp, start, "Elapsed time : ");
        
        // The file is written before the plot question; a failed write does not stop the plot.
        WriteResulte();
        DrawGraphics("Q radial Average", qcalcul ? "Q" : "Pixel", "Intensity", qValue, averageValue, 1, Color.BLUE, tempIpro);
        
        CleanUp();
        
        
    }


    
    /**
     * Only y is stretched, about the centre row. With e = 1.5, Centre.y = 100 and y0 = 120, the
     * result is y = 130; x is never changed.
     */
    double[] scale(int x0, int y0)
    {
            
        double x, y;
        double[] pPoint = new double [2];
        
        if((scaled)&&(e!=1))
        {
            x=x0;
            y=(y0-Centre.y)*e+Centre.y;
        }
        else
        {
            x=x0;
            y=y0;
        }

        
        pPoint[0] = x;
        pPoint[1] = y;

        return pPoint;
    }

    /**
     * Euclidean distance plus 0.5, the offset that run's bin index then works with.
     */
    double distance(double x1, double y1, double x2, double y2)
    {
    
        double x = 0;
        double y = 0;
        double r = 0;
        
        x = Math.pow((x1-x2),2);
        y = Math.pow((y1-y2),2);
        
        r=Math.sqrt(x+y)+0.5;
        
        return r;
    }
    
    /**
     * With 'p' or 'P', returns the small-angle form of run's q formula, since sin(atan(t)) is
     * close to t for small t. Any other letter applies the same inverse as Q2pixel, treating pixel
     * as a q value.
     */
    double pixelQ(int pixel, char p)
    {
        double q;

        if((p=='p')||(p=='P'))
            q = 4 *Math.PI/L*(pixel*a/(2*D));
        else
            q = 2 *D*pixel*L/(4*Math.PI*a);
   
        return q;
    }
    
    /**
     * Inverse of the small-angle q formula; the cast truncates toward zero.
     */
    int Q2pixel(double q)
    {
				    	
       int pixel;

       pixel=(int)(2 *D*q*L/(4*Math.PI*a));
       
       return pixel;
    }

    /**
     * The pixel height from the file info is checked first, then overwritten by the stored
     * preference. The add calls and the getNext calls must stay in the same order, because
     * GenericDialog returns fields in sequence.
     */
    boolean getParameters()
    {
        
        a = Fi.pixelHeight;
        
        if(a<0)
        {
            IJ.error("Error, pixel size is incorrect !!");
            return false;
        }

        
        gd = new GenericDialog("Parameters...");
        
        
        // Each choice offers the last used value (or the text "null" if none is stored) plus
        // "other", which opens a chooser.
        String roiList[] = {Prefs.get("user.ROI","null"),"other"};
        String outList[] = {Prefs.get("user.Output.path","null"),"other"};
                
        a = Prefs.get("user.PixelSize",1.0);
        L = Prefs.get("user.wavelength",1.5420);
        D = (float)Prefs.get("user.DetectorDistance",1.0);
        qDiv = (int)Prefs.get("user.QDiv",512);
        
        e = (float)Prefs.get("user.e",1.0);
        Centre.x = (int)Prefs.get("user.centerx",1.0);
        Centre.y = (int)Prefs.get("user.centery",1.0);
        qMax = (float )Prefs.get("user.qmax",1.0);

        qcalcul = Prefs.get("user.typeofcalcul",true);
        String selList[] = {"q","pixel"};
        
        // Reset on every call, so rejection stays off unless the user types a positive value.
        tolerance = -1;
        
        gd.addChoice("ROI :",roiList, roiList[0]);
        gd.addChoice("Output path :",outList, outList[0]);
        gd.addNumericField("Center x : ",Centre.x,0);
        gd.addNumericField("Center y : ",Centre.y,0);
        gd.addNumericField("scaling x/y : ",e,4);
        gd.addNumericField("Wavelength (Å) : ",L,4);
        gd.addNumericField("Detector distance (cm) : ",D,4);
        gd.addNumericField("Pixel size (cm) : ",a,4);
        gd.addNumericField("Qmax or pixel max : ", qMax,4);
        gd.addNumericField("Number of points : ",qDiv,4);
        
        int idx=0;
        if(qcalcul==false)
            idx=1;
        
        gd.addChoice("Type of averaging :",selList, selList[idx]);
        gd.addNumericField("Tolerance for hot pixels (%)",tolerance,4);
        
        gd.showDialog();
        
        if(gd.wasCanceled())
            return false;
        
        RoiFile = gd.getNextChoice();
        if("other".equals(RoiFile)) 
        {
            OpenDialog opd = new OpenDialog("Select ROI file","");
            RoiFile = opd.getFileName()==null ? null : opd.getDirectory()+opd.getFileName();
            if(RoiFile == null)
            {
                IJ.error("No ROI File selected.");
                return false;
            }
        }
        Prefs.set("user.ROI",RoiFile);
        
        // Opening the file and selecting entry 0 makes that ROI the image's selection, which
        // imp.getRoi then reads back; a null result means the load failed.
        roiMan.runCommand("Open",RoiFile);
        roiMan.select(0);
        selectRoi = imp.getRoi();
        if(selectRoi==null)
        {
           IJ.error("error on loading ROI");
           return false;
        }
        
        
        OutputPath = gd.getNextChoice();
        if("other".equals(OutputPath))
        {
            DirectoryChooser dc = new DirectoryChooser("Select output path");
            OutputPath = dc.getDirectory();
            if(OutputPath == null)
            {
                IJ.error("No output path selected.");
                return false;
            }
        }
        Prefs.set("user.Output.path", OutputPath);
        
        
        Centre.x = (int)gd.getNextNumber();
        Centre.y = (int)gd.getNextNumber();
        // Setting scaled here is what lets scale apply e during the passes.
        e = gd.getNextNumber(); scaled = true;
        // A non-positive value reopens the dialog recursively and returns its outcome. The numeric
        // preferences are not saved yet, so the new dialog shows the previously stored values.
        L = gd.getNextNumber(); if(L<=0)return getParameters();
        D = (float)gd.getNextNumber(); if(D<=0)return getParameters();
        a = (float)gd.getNextNumber(); if(a<=0)return getParameters();
        qMax = (float)gd.getNextNumber(); if(qMax<=0)return getParameters();
        qDiv = (int)gd.getNextNumber(); if(qDiv<=0)return getParameters();
        qcalcul = "q".equals(gd.getNextChoice());
        tolerance = (float)gd.getNextNumber();
        
                
        // The keys match those read at the top of this method, so the next run starts from these
        // values.
        Prefs.set("user.wavelength",L);
        Prefs.set("user.DetectorDistance",D);
        Prefs.set("user.Qmax",qMax);
        Prefs.set("user.QDiv",qDiv);
        Prefs.set("user.PixelSize",a);
        Prefs.set("user.e",e);
        Prefs.set("user.centerx",Centre.x);
        Prefs.set("user.centery",Centre.y);
        Prefs.set("user.qmax",qMax);
        Prefs.set("user.typeofcalcul",qcalcul);
        Prefs.savePreferences();
            
	
        return true;
    }
    
    /**
     * Writes one tab-separated line per bin to OutputPath plus the image file name with dots
     * turned into underscores plus .rgr; "run1.gel" becomes "run1_gel.rgr". OutputPath is
     * concatenated directly, so it must end with a separator.
     */
    synchronized boolean WriteResulte()
    {
            
        // The loop stops before i, so it writes bins 0 to qDiv-1.
        int i=averageValue.length-1;
        int cpt=0;
         
        String line = System.getProperty("line.separator");
        String tab = "\t";
        String qLabel="Q";
        String entete = "Intensity";
        String deviationfile = "Nb of points";
        String devintensity = "AbsDeviation";
        String extension = ".rgr";
                    
                    
        if(!qcalcul)
        {
            qLabel = "Pixel";
        }

                
        String qlm="";
        String avr="";
        String dev="";
        String nbpt="";
                 
        // A non-null string from Prefs.load is an error message and aborts the write.
        String wrong = Prefs.load(this, IJ.getApplet());
        if(wrong!=null)
        {
            IJ.error("Error during reading preferences :"+wrong);
            return false;
        }

                    
        String destDir=(OutputPath+Fi.fileName.replace('.','_')+extension);
        File fichier = new File(destDir);
        // An existing file is deleted only if the user confirms; cancelling leaves it and returns
        // false.
        if(fichier.exists()) 
        {
            GenericDialog replaceDialog = new GenericDialog("ImageJ");
            replaceDialog.addMessage("File exist, replace it ?");
            replaceDialog.showDialog();
            if(replaceDialog.wasCanceled()) 
                return false;
            else
                fichier.delete();
        }

        
        try
        {
            fichier.createNewFile();
            FileWriter fd = new FileWriter(fichier);
                        	
            // Header line: a '#' then the column labels, with Pixel replacing Q in pixel mode.
            fd.write( "#"+qLabel+tab+entete+tab+deviationfile+tab+devintensity+line);
                        
            for(int idx=0; idx<i; idx++)
            {
                avr = String.valueOf(averageValue[idx]);
                // Empty bins, whose mean is NaN, are skipped and only counted in cpt.
                if(!avr.equals("NaN"))
                {                  	       
                    qlm = String.valueOf(qValue[idx]);
                    nbpt = String.valueOf(nbPts[idx]);
                    dev = String.valueOf(deviation[idx]);
                    
                    fd.write(qlm+tab+avr+tab+nbpt+tab+dev+line);
                        
                }
                else
                    cpt++;
            }
                        
            fd.flush(); 
            fd.close();
        }
        catch(Exception e)
        {          
            // Any I/O failure is logged with its stack trace and reported as false.
            IJ.log(e.toString());     
            for(int idx=0; idx<e.getStackTrace().length; idx++)
                IJ.log(e.getStackTrace()[idx].toString());
            return false;
        }
        
        return true;
    }
    
     
    /**
     * Asks before plotting. The y range starts from 0 and the processor maximum; NaN comparisons
     * are always false, so empty bins never change it. NaN points are then removed before the plot
     * is built.
     */
    void DrawGraphics(String name, String xLabel, String yLabel, double[] x, double[] y, int lineWidth, Color c, ImageProcessor ipro)
    {
        YesNoCancelDialog yDial = new YesNoCancelDialog(imp.getWindow(), "ImageJ", "Do you want to plot datas ?");
            if(yDial.yesPressed())
            {

                double maxi, mini;
                maxi = 0;
                mini = ipro.getMax();

                for(int idx=0; idx<y.length; idx=idx+1 )
                {
                    if(mini>y[idx])
                    {
                        mini = y[idx];
                    }
                    if(maxi<y[idx])
                    {
                        maxi = y[idx];
                    }
                }

                int cpt = 0;

                for(int idx=0; idx<y.length; idx++)
                {
                    if(Double.isNaN(y[idx]))
                    {
                        cpt++;
                    }
                }

                double[] qx;
                double[] intens;
                // Sizes the arrays to the count of non-NaN bins, so the copy loop fills them
                // exactly.
                qx = new double [y.length - cpt];
                intens = new double [y.length - cpt];

                int idx2 = 0;

                for(int idx=0; idx<y.length; idx++)
                {
                    if(!Double.isNaN(y[idx]))
                    {
                        qx[idx2] = x[idx];
                        intens[idx2] = y[idx];
                        idx2++;
                    }
                }

                PlotWindow plt = new PlotWindow(name,xLabel,yLabel,qx,intens);

                // qDiv*qSecteur equals qMax up to float rounding, so the x axis spans the averaged
                // range.
                plt.setLimits(0, qDiv*qSecteur, mini, maxi);
                plt.setLineWidth(lineWidth);
                plt.setColor(c);
                plt.draw();
                }
    }

   
    /**
     * Drops references to the image, dialog and results and requests garbage collection. It runs
     * after a plot and after failed parameters, but the early returns in run skip it.
     */
    void CleanUp()
    {
        imp=null;
        gd = null;
        Centre = null;
        qValue = null;
        averageValue = null;
        nbPts = null;
        PixelToQ = null;
        selectRoi = defaultRoi = null;
        Fi = null;
        OutputPath = null;
        roiMan = null;
        
        System.gc();
    }

}
