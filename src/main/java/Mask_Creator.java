import ij.IJ;
import ij.ImagePlus;
import ij.Prefs;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.gui.ImageWindow;
import ij.gui.Roi;
import ij.gui.ShapeRoi;
import ij.io.FileInfo;
import ij.plugin.filter.PlugInFilter;
import ij.plugin.frame.RoiManager;
import ij.process.ImageProcessor;

import java.awt.List;
import java.io.File;

/********************************************************************************
 * Crée un masque à partir des ROI du ROI Manager : le dernier ROI de la liste,
 * moins la combinaison de tous les autres. Le résultat est renommé "RoiMask"
 * et sauvegardé dans "ROI\<nom de l'image>.zip".
 ********************************************************************************/

public class Mask_Creator implements PlugInFilter
{
    ImagePlus imp;
    ImageWindow imageWindow;

    GenericDialog gd;                // La fenêtre de saisie
    ShapeRoi GlobaleSelection;

    ShapeRoi maskRoi;
    List roiList;           // La liste des objets à rechercher.
    int nbRoi=0;            // Le nombre d'objet.

    boolean roiSaveOk=false;             // Pour savoir si la sauvgarde à réusssit.
    boolean roiSaveTextOk=false;
    boolean link = false;

    String RoiPath, imgPath;
    String defaultName = "";
    String savePath;

    FileInfo fileInfo;

    RoiManager roiMan;

    Roi combineRoi = null;
    
    ShapeRoi RegionInterse ;


    private void clean()
    {
        imp = null;
        imageWindow = null;
        gd = null;
        roiList = null;
        fileInfo = null;
        roiMan = null;

        System.gc();
    }

    int nbRoiInRoiManager()
    {
        // On compte les Roi dans la liste.
        return ((RoiManager)WindowManager.getFrame("ROI Manager")).getList().getItemCount();
    }

    public void run(ImageProcessor ip)
    {
      imageWindow = imp.getWindow();

      GlobaleSelection = new ShapeRoi(new Roi(0, 0, imp.getWidth(), imp.getHeight())); // Conversion en ShapeRoi


      // On vérifie l'existence du répertoire "[...]\ImageJ\ROI"
      // Nous sauvgarderons le fichier ROI dans ce répertoire par défaut.

      String sDossierRoi=IJ.getDirectory("startup")+"/ROI"; // Chemein jusqu'au dossier

      File fDossierRoi = new File(sDossierRoi); // C'est le fichier dossier

      if(  !fDossierRoi.exists()    )
      {
          // Si le dossier n'existe pas on l'indique
          IJ.showMessage("Directory "+fDossierRoi.getPath()+" not exist. ImageJ created it !");
          fDossierRoi.mkdir(); // On le créé s'il n'existe pas
      }

      fileInfo = imp.getOriginalFileInfo();
      if( fileInfo == null)
      {
          // Image faite en mémoire : son titre tient lieu de nom de fichier
          fileInfo = imp.getFileInfo();
          fileInfo.fileName = imp.getTitle();
      }
      
      imgPath = fileInfo.directory+fileInfo.fileName;
      // Every dot in the file name becomes an underscore, so "cell.tif" is saved as
      // "cell_tif.zip" in the ROI folder.
      RoiPath=fDossierRoi.getPath()+File.separator+fileInfo.fileName.replace('.', '_')+".zip";



      roiMan = (RoiManager)WindowManager.getFrame("ROI Manager");

      // Without a ROI Manager nothing is changed or saved.
      if( roiMan == null)
      {
          IJ.error("ROI Manager is not open, no ROI selected.");
          return;
      }

      List liste = roiMan.getList();

      nbRoi = liste.getItemCount();
      int compteur=0;
      int index=0;
      
      if(nbRoi<=0)
      {
          IJ.error("No ROI in the ROI manager");
          return;
      }
      else
      {
          // A single ROI is saved as the mask unchanged. Two or more are reduced to the last one
          // minus all the others.
          if(nbRoi!=1)
          {
              //Prends le dernier ROI de la liste
              roiMan.select(liste.getItemCount()-1);
              // The last ROI is copied from the image selection before it is deleted, so it
              // survives the emptying of the manager below.
              RegionInterse=new ShapeRoi(imp.getRoi()); // Conversion en ShapeRoi
              //Supprime la selection actuelle
              roiMan.runCommand("Delete");
              //Selectionne toutes les régions
              roiMan.runCommand("Select All");
              //Combine dans la windows Active toutes les régions ; une seule région est sa propre combinaison
              if(roiMan.getList().getItemCount()==1)
                  roiMan.select(0);
              else
                  roiMan.runCommand("Combine");
              //Prends la selection actuelle
              combineRoi=imp.getRoi();
              //Deselectionne toutes les régions
              roiMan.runCommand("Deselect");

              nbRoi = roiMan.getList().getItemCount();
              // Vide le ROI Manager
              compteur = nbRoi;
              // Repeats until the manager reports no entries, re-reading the count after each
              // delete.
              while(compteur>0)
              {
                  roiMan.select(index);
                  roiMan.runCommand("Delete");
                  compteur = roiMan.getList().getItemCount();
                  index++;
              }
              
              // The mask is built only if the manager was emptied down to at most one entry;
              // otherwise nothing is saved.
              if(roiMan.getList().getItemCount()<2)
              {
                  maskRoi = new ShapeRoi(combineRoi);
                  // Le masque est le dernier ROI privé de la combinaison des autres
                  RegionInterse=RegionInterse.not(maskRoi);
                  // The mask becomes the manager's only entry, so index 0 below selects it.
                  roiMan.add(imp, RegionInterse,0);
              }
              else
              {
                  IJ.error("Error during masks creation.");
                  return;
              }
          }
          else
          {
              IJ.showMessage("ImageJ", "Actual ROI will be saved as mask.");
          }


          // Index 0 is either the new mask or, with one ROI, the original ROI.
          roiMan.select(0);

          roiMan.runCommand("Rename", "RoiMask");
          // On failure the preferences below keep their previous path.
          roiSaveOk = roiMan.runCommand("Save",RoiPath); // Enregistre le ROI Manager dans RoiPath
          if(!roiSaveOk)
          {
              IJ.error("Error on saving ROI.");
              return;
          }

          // Mémorise le chemin du masque dans les préférences
          Prefs.set("user.ROI", RoiPath);
          Prefs.savePreferences();
      }
  }

  public int setup(String options, ImagePlus iimp)
  {
      imp = iimp;
      // Any image type is accepted because only the selection is used.
      return DOES_ALL;
  }

}
