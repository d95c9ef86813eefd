/*
 * Checks the mask plugin, which builds a mask from the ROI Manager, saves it as a zip in the ROI
 * folder of the startup folder and points user.ROI at it, and checks the export of the user.*
 * preferences to XML. maskOf fills the ROI Manager, runs the plugin and reads back the single
 * RoiMask.roi entry through savedMask.
 */
import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.Prefs;
import ij.gui.OvalRoi;
import ij.gui.Roi;
import ij.io.RoiDecoder;
import ij.plugin.frame.RoiManager;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;

/** The mask made from the ROI Manager, and the export of the preferences. */
public class MaskAndPreferencesTest extends PluginDriver {

	/** The mask the plugin saved in the ROI folder of ImageJ's startup folder. */
	Roi savedMask(String zipPath) throws Exception {
		try (ZipFile zip = new ZipFile(zipPath)) {
			// Only the first entry is read and it must be RoiMask.roi; it is copied to a temporary
			// file because RoiDecoder reads from a path.
			ZipEntry entry = zip.entries().nextElement();
			assertEquals("RoiMask.roi", entry.getName());
			File roi = tmp.newFile();
			Files.copy(zip.getInputStream(entry), roi.toPath(), REPLACE_EXISTING);
			return new RoiDecoder(roi.getPath()).getRoi();
		}
	}

	Roi maskOf(String zipName, Answer[] answers, Roi... rois) throws Exception {
		RoiManager rm = RoiManager.getRoiManager();
		rm.reset();
		for (Roi r : rois)
			rm.addRoi(r);
		String zip = new File(IJ.getDirectory("startup"), "ROI" + File.separator + zipName).getPath();
		// Deleting the zip and setting user.ROI to none first means the checks below pass only if
		// this run wrote both.
		new File(zip).delete();
		Prefs.set("user.ROI", "none");
		run("Mask_Creator", answers);
		assertEquals(zip, Prefs.get("user.ROI", null));
		assertEquals(zip, savedPref("user.ROI"));
		return savedMask(zip);
	}

	@Test
	public void maskCreatorSavesTheLastRoiLessTheOthers() throws Exception {
		open("scan.tif", false, (x, y) -> 1);
		new File(IJ.getDirectory("startup"), "ROI").mkdirs();
		Roi beamStop = new OvalRoi(80, 70, 20, 20), other = new OvalRoi(120, 20, 20, 20), large = new OvalRoi(10, 0, 160, 160);

		// With a single ROI the plugin shows an ImageJ dialog first, and the mask keeps the whole
		// oval, centre included.
		Roi mask = maskOf("scan_tif.zip", new Answer[] { new Answer("ImageJ").press("OK") }, large);
		assertTrue(mask.contains(30, 80));
		assertTrue(mask.contains(90, 80));

		mask = maskOf("scan_tif.zip", new Answer[0], beamStop, large);
		assertTrue(mask.contains(30, 80));
		// The last ROI added is the outer shape and each earlier one is cut out of it, here the
		// beam stop around (90,80).
		assertFalse(mask.contains(90, 80));

		mask = maskOf("scan_tif.zip", new Answer[0], beamStop, other, large);
		assertTrue(mask.contains(30, 80));
		assertFalse(mask.contains(90, 80));
		// Every earlier ROI is cut out, so the second oval, which holds (130,30), is removed as
		// well.
		assertFalse(mask.contains(130, 30));

		// An image made in memory names the mask after its title.
		show(image("made", false, (x, y) -> 1));
		mask = maskOf("made.zip", new Answer[0], beamStop, large);
		assertFalse(mask.contains(90, 80));
	}

	@Test
	public void savePreferencesXmlWritesTheUserPreferences() throws Exception {
		Prefs.set("user.centerx", 90);
		File xml = new File(tmp.getRoot(), "prefs.xml");
		run("Save_Preferences_XML", new Answer("Select output file").file(xml));
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml);
		assertEquals("ImageJprefs", doc.getDocumentElement().getTagName());
		assertEquals("90", doc.getElementsByTagName("user.centerx").item(0).getTextContent());
		// The export records its own file path under user.xmlpref.file.
		assertEquals(xml.getPath(), doc.getElementsByTagName("user.xmlpref.file").item(0).getTextContent());
		// The user element must hold 13 child nodes, text nodes included, so adding or dropping a
		// preference changes this count.
		assertEquals(13, doc.getElementsByTagName("user").item(0).getChildNodes().getLength());
	}
}
