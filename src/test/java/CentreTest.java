/*
 * Checks the plugins that record a beam centre, an ellipse or the brightest pixel, by running them
 * through PluginDriver and reading what they leave behind: the last line of the Results panel,
 * user.* keys in the saved IJ_Prefs.txt, the ROI or overlay on the image, and Save.txt in the
 * startup folder. Cancel paths are checked by running a second time and seeing that the earlier
 * values stay.
 */
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.ImageCanvas;
import ij.gui.PointRoi;
import ij.gui.Roi;

import java.awt.EventQueue;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The plugins that find the beam centre or the brightest pixel. */
public class CentreTest extends PluginDriver {

	@Test
	public void centerGraphicalTakesTheClickedPixel() throws Exception {
		ImagePlus imp = open("scan.tif", false, (x, y) -> 1);
		ImageCanvas ic = imp.getCanvas();
		run("Center_Graphical", new Answer("Graphical selection of center").press("OK"));
		// A single click at canvas point (10,12), dispatched on the event thread after the dialog
		// is answered.
		EventQueue.invokeAndWait(() -> ic.dispatchEvent(new MouseEvent(ic, MouseEvent.MOUSE_CLICKED, 0, 0, 10, 12, 1, false)));
		assertEquals("10\t12", lastResultsLine());
		assertEquals("10", savedPref("user.centerx"));
		assertEquals("12", savedPref("user.centery"));

		// After Cancel a later click must record nothing, so the first centre stays.
		run("Center_Graphical", new Answer("Graphical selection of center").press("Cancel"));
		EventQueue.invokeAndWait(() -> ic.dispatchEvent(new MouseEvent(ic, MouseEvent.MOUSE_CLICKED, 0, 0, 30, 40, 1, false)));
		assertEquals("10\t12", lastResultsLine());
		assertEquals("10", savedPref("user.centerx"));
	}

	@Test
	public void centerManualRefusesOutsideValuesAndSavesTheTypedCentre() throws Exception {
		open("scan.tif", false, (x, y) -> 1);
		String title = "Saisie manuelle des coordonn\u00e9es du centre";
		// 300 lies outside the 200-pixel width, so an error is shown and acknowledged, then the
		// dialog is asked again and given (95,70).
		run("Center_Manual", new Answer(title).num(0, 300).num(1, 70).press("OK"), new Answer("ImageJ").press("OK"),
				new Answer(title).num(0, 95).num(1, 70).press("OK"));
		assertEquals("Saisie invalide !!", IJ.getErrorMessage());
		assertEquals("95\t70", lastResultsLine());
		assertEquals("95", savedPref("user.centerx"));
		assertEquals("70", savedPref("user.centery"));

		run("Center_Manual", new Answer(title).num(0, 5).num(1, 6).press("Cancel"));
		assertEquals("95\t70", lastResultsLine());
		assertEquals("95", savedPref("user.centerx"));
	}

	@Test
	public void centerMassSavesTheCentreOfMassOfTheSelection() throws Exception {
		ImagePlus imp = open("scan.tif", false, (x, y) -> x == 120 && y == 80 ? 1000 : 0);
		imp.setRoi(new Roi(100, 60, 50, 50));
		// One bright pixel at (120,80) gives the centre of mass 120.5, 80.5, the middle of that
		// pixel, and the point left on the image contains (121,81).
		run("Center_Mass");
		assertEquals("120.5", savedPref("user.centerx"));
		assertEquals("80.5", savedPref("user.centery"));
		assertEquals(new Point(121, 81), ((PointRoi) imp.getRoi()).getContainedPoints()[0]);

		imp = show(image("made", false, (x, y) -> x == 40 && y == 30 ? 1000 : 0));
		imp.setRoi(new Roi(20, 20, 50, 50));
		run("Center_Mass");
		assertEquals("40.5", savedPref("user.centerx"));
	}

	@Test
	public void scaleSavesTheEllipseParameters() throws Exception {
		ImagePlus imp = show(image("made", false, (x, y) -> 1));
		run("Scale_", new Answer("Ellipse parameters...").num(0, 90).num(1, 80).num(2, 30).num(3, 1.5).press("OK"));
		assertEquals("90", savedPref("user.centerx"));
		assertEquals("80", savedPref("user.centery"));
		assertEquals("30.0", savedPref("user.radius"));
		assertEquals("1.5", savedPref("user.e"));
		// The ellipse drawn has the x radius 30 and the y radius 20.
		Roi ellipse = imp.getOverlay().get(0);
		// (118,80) is 28 pixels out in x and (90,98) is 18 pixels out in y, inside radii 30 and
		// 20.
		assertTrue(ellipse.contains(118, 80) && ellipse.contains(90, 98));

		// In a file of 0.01 cm pixels the radius shows as 0.3 (cm) and is read back as 30 pixels.
		ImagePlus made = image("scan.tif", false, (x, y) -> 1);
		made.getCalibration().setUnit("cm");
		made.getCalibration().pixelWidth = made.getCalibration().pixelHeight = 0.01;
		open(made);
		run("Scale_", new Answer("Ellipse parameters...").shows(2, "0.3000").press("OK"));
		assertEquals("30.0", savedPref("user.radius"));
	}

	@Test
	public void maximumMarksTheBrightestPixelAndCreatesSaveTxt() throws Exception {
		File save = new File(IJ.getDirectory("startup"), "Save.txt");
		// Deleted so that the plugin finds no Save.txt, reports it and creates it.
		save.delete();
		ImagePlus imp = open("scan.tif", false, (x, y) -> x == 120 && y == 80 ? 5000 : x % 7);
		// Answers in order: the message, the missing-file error, then a second message.
		run("Maximum_", new Answer("Message").press("OK"), new Answer("ImageJ").press("OK"), new Answer("Message").press("OK"));
		assertEquals("Fichier de sauvegard absent !!", IJ.getErrorMessage());
		assertEquals(new Point(120, 80), ((PointRoi) imp.getRoi()).getContainedPoints()[0]);
		// One line per image: its name, then CENTER:x:y of the brightest pixel and ROI:null.
		assertEquals(asList("scan.tif#CENTER:120:80?ROI:null"), Files.readAllLines(save.toPath()));
	}

	@Test
	public void maximumUpdatesOnlyItsOwnLineOfSaveTxt() throws Exception {
		File save = new File(IJ.getDirectory("startup"), "Save.txt");
		Files.write(save.toPath(), asList("other.tif#CENTER:1:2?ROI:null", "scan.tif#CENTER:5:6?ROI:null"));
		open("scan.tif", false, (x, y) -> x == 120 && y == 80 ? 5000 : 0);
		run("Maximum_", new Answer("Message").press("OK"));
		// Only the scan.tif line changes, the other line keeps its place, and no error is raised
		// since the file exists.
		assertEquals(asList("other.tif#CENTER:1:2?ROI:null", "scan.tif#CENTER:120:80?ROI:null"), Files.readAllLines(save.toPath()));
		assertNull(IJ.getErrorMessage());

		// An image made in memory is recorded under its title.
		show(image("made", false, (x, y) -> x == 20 && y == 30 ? 5000 : 0));
		run("Maximum_", new Answer("Message").press("OK"));
		// A name not yet listed is appended as the third line.
		assertEquals("made#CENTER:20:30?ROI:null", Files.readAllLines(save.toPath()).get(2));
	}
}
