import ij.IJ;
import ij.ImagePlus;
import ij.gui.GenericDialog;
import ij.gui.ImageCanvas;
import ij.gui.ImageWindow;
import ij.gui.PointRoi;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

import java.awt.Point;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Vector;

/********************************************************************************
*  Recherche le maximum de l'image, le marque par un point et enregistre       *
*  sa position dans le fichier "Save.txt" du répertoire de démarrage.          *
********************************************************************************/

public class Maximum_ implements  PlugInFilter
{

  ImageWindow imageWindow;
  ImageCanvas canvas;
  ImagePlus imp;
  GenericDialog gd;

  Point centre;


  void MaxProcess(ImageProcessor processor)
  {
    // The display range is saved so it can be restored after resetMinAndMax, which makes getMax
    // return the true pixel maximum.
    double min = processor.getMin();
    double max = processor.getMax();

    processor.resetMinAndMax();

    double maxReal = processor.getMax();

    int x = 0 ;
    int y = 0 ;
    int maxx = 0;
    int maxy = 0;

    boolean trouve = false ;
    boolean in = true;

    // Parcourt les colonnes jusqu'à celle qui contient le maximum
    for(x = 0 ; !trouve && x<processor.getWidth() ; x++)
    {
      for(y = 0  ; y < imp.getHeight() ;)
      {
        // Exact equality with the reset maximum. If no pixel matches, the point stays at (0,0).
        in=processor.getf(x, y)== maxReal;
        if( in )
        {
          trouve=true;
          maxx=x;
          maxy=y;
        }
        y++;
      }
    }

    // Restores the user's contrast so the display is unchanged.
    processor.setMinAndMax(min, max);

    IJ.showMessage("Maximum trouvé au point x:"+maxx+" y:"+maxy+" Valeur:"+maxReal);

    centre = new Point(maxx,maxy);

    PointRoi proi = new PointRoi (maxx, maxy);

    imp.setRoi(proi);
    imp.updateAndRepaintWindow();

    saveCentre();

    // Must run after saveCentre, which still reads imp.
    suppr();
  }

  public void run(ImageProcessor processor)
  {

    IJ.write("Processing...");

   /* Initialisation */

    imageWindow = imp.getWindow();
    canvas = imp.getCanvas();

    MaxProcess(processor);

  }

  synchronized boolean saveCentre()
  {
    /****************
     * Déclaration  *
     ****************/

    // Format d'une ligne : nom#CENTER:x:y?ROI:null

    // An image made in memory has no file: its title names it.
    String titre = imp.getOriginalFileInfo() != null ? imp.getOriginalFileInfo().fileName : imp.getTitle();
    String rO="ROI";
    String rC="CENTER";
    char r_c = '\n';  //repère fin de ligne
    char r_r = '#';  //repère après le nom
    char r_e = '?';  //repère avant la partie ROI
    char r_exp = ':'; //repère entre deux valeurs

    String path=IJ.getDirectory("startup")+"Save.txt";
    int collum = 0;
    int result = -1;

    Vector tableau =new Vector();
    String str[] = new String[6];

    char c = '*';
    String Csave = "";


    File file = new File(path);

    // TEST: je verifie l'existence d'un fichier

    if(!file.exists())	 //  Si le fichier n'existe pas
    {

      // A missing file is created empty, so the table then holds only the new record.
      IJ.error("Fichier de sauvegard absent !!");

      try //  Mais on vas le crée
      {
        file.createNewFile();  //  != mkdir
      }
      catch(Exception af)
      {
        IJ.error("Probleme de creation du fichier");
        return false;
      }

      IJ.showMessage("création réussit !");
    }

    /*********************
     * LE CHARGEMENT     *
     *********************/


    //  Si on en est ici c'est que tout va bien on charge

    int taille = (int)(file.length()); // taille du fichier

    try
    {

      // Déclaration de lecture
      FileReader lecteur = new FileReader(file);

      // A line with more than six fields overflows str and throws. The exception is caught below
      // and nothing is written.
      for(int k=0;k<taille;k++ )
      {
        c= (char)lecteur.read();
        if( c == r_r || c == r_exp || c == r_e )
        {
          str[collum]=Csave;
          Csave = "";
          collum++;
        }
        else  if( c == r_c )
        {
          // Only text ending in '\n' is stored as a record.
          str[collum]=Csave;
          Csave = "";
          collum=0;
          tableau.add(str);
          str = new String[6];
        }
        else
          Csave = Csave+c;

      }

      // On garde la dernière ligne qui correspond à l'image
      for(int k = 0; k<tableau.size() ; k++)
      {
        // With duplicate names, the last matching record is the one updated.
        if( titre.equals( ((String[])tableau.elementAt(k))[0])  )
        {
          result=k;
        }
      }

      if(result == -1)
      {
        str = new String[6];
        str[0] = titre;
        str[1] = rC;
        str[2] = String.valueOf(centre.x);
        str[3] = String.valueOf(centre.y);
        str[4] = rO;
        str[5] = "null";

        tableau.add(str);

      }
      else
      {
        // Only the coordinates change. The CENTER and ROI fields are kept as read.
        str = (String[])tableau.elementAt(result);
        str[2] = String.valueOf(centre.x);
        str[3] = String.valueOf(centre.y);

        tableau.setElementAt(str, result);
      }


      FileWriter ecriveur = new FileWriter( file );

      // The whole table is rewritten in read order, one record per line.
      for(int k = 0; k<tableau.size() ; k++)
      {
        str = (String[])tableau.elementAt(k);
        ecriveur.write(str[0] + r_r + str[1] + r_exp + str[2] + r_exp + str[3]
                       + r_e + str[4] + r_exp + str[5] + r_c);



        Csave="";

      }

      ecriveur.flush();
      ecriveur.close();
      lecteur.close();

      return true;
    }
    catch(Exception wb){

      // Any read or write error is logged with its stack trace, and false is returned.
      IJ.log(wb.toString());

      for(int j=0;j<wb.getStackTrace().length;j++)
        IJ.log(wb.getStackTrace()[j].toString());

      return false;
    }
  }

  public int setup(String options, ImagePlus iimp)
  {
    imp = iimp;

    // 8-bit gray, 16-bit and 32-bit images only. RGB and 8-bit color are refused.
    return  DOES_8G+DOES_16+DOES_32;

  }

  private void suppr()
  {
    imp = null;
    gd = null;
    System.gc();
  }

}
