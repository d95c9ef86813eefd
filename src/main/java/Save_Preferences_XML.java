/*
 * Exports the user.* preferences written by the averaging and scaling plugins to an XML file the
 * user chooses. The chosen path is stored under user.xmlpref.file before anything is read, so the
 * file also records its own location. Each listed key is written as an element named after the
 * full key inside ImageJprefs/user, with the text "null" for a key that is not set. A default
 * Transformer serializes the DOM to the file.
 */
import ij.IJ;
import ij.Prefs;
import ij.io.SaveDialog;
import ij.plugin.PlugIn;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Save_Preferences_XML implements PlugIn {

    public void run(String arg) {
	// The last exported file is offered as the default name.
	String ls = Prefs.get("user.xmlpref.file", "myfile.xml");
	SaveDialog od = new SaveDialog("Select output file", ls, ".xml");
	String fileName = od.getFileName();
	String outPut = od.getDirectory();
	if (fileName == null) {
	    IJ.error("No file selected.");
	    return;
	}
	try {
	    Prefs.set("user.xmlpref.file", outPut + fileName);

	    String lesPrefs[] = { "ROI", "Output.path", "PixelSize", "wavelength", "DetectorDistance", "QDiv", "e",
		    "centerx", "centery", "qmax", "typeofcalcul", "alpha_deg", "xmlpref.file" };
	    int nb = lesPrefs.length;
	    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    DocumentBuilder builder = factory.newDocumentBuilder();
	    Document doc = builder.newDocument();	// contenu du document

	    Element root = doc.createElement("ImageJprefs");

	    doc.appendChild(root);

	    Element subtree1 = doc.createElement("user");
	    root.appendChild(subtree1);
	    String tempoS;
	    String res;
	    Element noeud[] = new Element[nb];
	    for (int i = 0; i < nb; i++) {
		tempoS = "user.";
		tempoS += lesPrefs[i];
		// A key that is not set becomes the text "null"; for example, centerx saved as 512 gives
		// the element user.centerx with text 512. Dots are legal in XML element names.
		res = Prefs.get(tempoS, "null");
		noeud[i] = doc.createElement(tempoS);
		noeud[i].appendChild(doc.createTextNode(res));
		subtree1.appendChild(noeud[i]);
	    }

	    TransformerFactory transformerFactory = TransformerFactory.newInstance();
	    Transformer transformer = transformerFactory.newTransformer();
	    DOMSource source = new DOMSource(doc);
	    // The directory returned by SaveDialog ends with a separator, so plain concatenation forms
	    // the full path.
	    StreamResult result = new StreamResult(new File(outPut + fileName));

	    transformer.transform(source, result);
	    System.out.println("Done");
	} catch (ParserConfigurationException pce) {
	    pce.printStackTrace();
	    IJ.showMessage("Preference Demo", "ParserConfigurationException");
	} catch (TransformerException tfe) {
	    tfe.printStackTrace();
	    IJ.showMessage("Preference Demo", tfe.getMessageAndLocation());
	}

    } // run
}
