/*
 * Checks the averaging plugins by running them through PluginDriver on test images whose pixel
 * value is a known function, either x or the distance to (90,80), and parsing the tab-separated
 * rows they write to the test folder. Each test first calls useRoiAndOutput, because the plugins
 * take their ROI file and output folder from the saved preferences. The Answer list given to run
 * must follow the order in which the plugin opens its dialogs, and the expected values are worked
 * out from the image function.
 */
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.Prefs;
import ij.WindowManager;
import ij.gui.OvalRoi;
import ij.gui.PlotWindow;
import ij.gui.Roi;
import ij.process.ImageProcessor;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.DoubleBinaryOperator;

import org.junit.Test;

/** The averages written as .rgr files, and the corrected image. */
public class AveragesTest extends PluginDriver {
	/** Each pixel holds its distance to the beam centre (90,80). */
	static final DoubleBinaryOperator RADIAL = (x, y) -> Math.hypot(x - 90, y - 80);
	/**
	 * Oval of radius 80 centred on (90,80), wide enough to hold every radius the tests average
	 * over.
	 */
	static final Roi LARGE = new OvalRoi(10, 0, 160, 160);
	static final String NO_PLOT = "No", PLOT = "Yes";

	/**
	 * The four rows and the point counts checked below fit 10 and 40 as inner and outer radii, 4
	 * as the sector count and (90,80) as the centre.
	 */
	static Answer circularParameters() {
		return new Answer("Parameters...").num(0, 10).num(1, 40).num(2, 4).num(3, 90).num(4, 80);
	}

	/** q from 0 to 0.015 in 30 points: 1.542 Å, 100 cm, 0.01 cm pixels. */
	static Answer qParameters() {
		return new Answer("Parameters...").num(0, 90).num(1, 80).num(2, 1).num(3, 1.542).num(4, 100).num(5, 0.01)
				.num(6, 0.015).num(7, 30).choice(2, "q");
	}

	static Answer answer(String button) {
		return new Answer("ImageJ").press(button);
	}

	/** The radius in pixels, from the centre, at which a pixel scatters to q. */
	static double radius(double q) {
		// Takes sin θ = qλ/4π and returns 2·(100/0.01)·tan θ; for q = 0.015, qλ/4π ≈ 0.00184 and
		// the radius is about 36.8 pixels, inside LARGE.
		return 2 * 100 / 0.01 * Math.tan(Math.asin(q * 1.542 / (4 * Math.PI)));
	}

	@Test
	public void circularAverageWritesOneRowPerSector() throws Exception {
		open("scan.tif", false, (x, y) -> x);
		useRoiAndOutput(LARGE);
		run("Circular_Average", circularParameters().press("OK"), answer(NO_PLOT));
		List<double[]> rows = rows(output("scan_tif.rgr"));
		assertEquals(4, rows.size());
		// Sectors start at 0° and step by 90°; the point count in the third column is bracketed
		// around π(40²−10²)/4 ≈ 1178, a quarter of the ring.
		for (int i = 0; i < 4; i++) {
			assertEquals(i * 90.0, rows.get(i)[0], 0);
			assertTrue(rows.get(i)[2] > 1100 && rows.get(i)[2] < 1260);
		}
		// With pixel value x, the 0° sector lies right of the centre column 90 and averages above
		// 90, the 180° sector lies left of it and averages below, and the 90° and 270° sectors
		// straddle it.
		assertTrue(rows.get(0)[1] > 105);
		assertEquals(90, rows.get(1)[1], 2);
		assertTrue(rows.get(2)[1] < 75);
		assertEquals(90, rows.get(3)[1], 2);

		// An image made in memory names the file after its title.
		show(image("made", false, (x, y) -> x));
		run("Circular_Average", circularParameters().press("OK"), answer(NO_PLOT));
		assertArrayEquals(rows.toArray(), rows(output("made.rgr")).toArray());
	}

	@Test
	public void circularAverageAveragesTheRoiFileChosenWithOther() throws Exception {
		open("scan.tif", false, (x, y) -> x);
		useRoiAndOutput(LARGE);
		String small = roi("small.roi", new OvalRoi(60, 50, 60, 60));
		run("Circular_Average", circularParameters().choice(0, "other").press("OK"),
				new Answer("Select ROI file").file(new File(small)), answer(NO_PLOT));
		assertEquals(small, Prefs.get("user.ROI", null));
		// Choosing "other" makes the plugin ask for a ROI file and keep it in user.ROI; the oval
		// of radius 30 about (90,80) trims each quarter ring to about π(30²−10²)/4 ≈ 628 points.
		for (double[] row : rows(output("scan_tif.rgr")))
			assertTrue(row[2] > 560 && row[2] < 700);
	}

	@Test
	public void qRadialAverageWritesTheProfileInQ() throws Exception {
		open("scan.tif", false, RADIAL);
		useRoiAndOutput(LARGE);
		run("Q_radial_Average", qParameters().press("OK"), answer(NO_PLOT));
		File rgr = output("scan_tif.rgr");
		assertEquals("#Q\tIntensity\tNb of points\tAbsDeviation", Files.readAllLines(rgr.toPath()).get(0));
		List<double[]> rows = rows(rgr);
		assertEquals(30, rows.size());
		for (int i = 0; i < 30; i++) {
			// 30 points from 0 to 0.015 give a step of 0.0005, and on a radial image each
			// intensity is the radius at which its q falls.
			assertEquals(i * 0.0005, rows.get(i)[0], 1e-6);
			assertEquals(radius(rows.get(i)[0]), rows.get(i)[1], 1);
		}

		// The scaling x/y stretches the rows about the centre, so that this image's profile in pixels is the radius.
		show(image("made", false, (x, y) -> Math.hypot(x - 90, 2 * (y - 80))));
		run("Q_radial_Average", qParameters().num(2, 2).num(6, 30).choice(2, "pixel").press("OK"), answer(NO_PLOT));
		rgr = output("made.rgr");
		rows = rows(rgr);
		// The two rows nearest the centre are left out; each later intensity is within half a
		// pixel of its column value less 0.5.
		for (double[] row : rows.subList(2, rows.size()))
			assertEquals(row[0] - 0.5, row[1], 0.5);

		rgr.delete();
		// Macro options fill the parameters dialog without showing it, so the only Answer is the
		// plot question; the header shows type=q took effect.
		run("Q_radial_Average", "type=q", null, answer(NO_PLOT));
		assertEquals("#Q\tIntensity\tNb of points\tAbsDeviation", Files.readAllLines(rgr.toPath()).get(0));
	}

	@Test
	public void qRadialAveragePlotsTheProfileOfTheFile() throws Exception {
		ImagePlus imp = open("scan.tif", false, RADIAL);
		double max = imp.getProcessor().getStatistics().max;
		useRoiAndOutput(LARGE);
		run("Q_radial_Average", qParameters().press("OK"), answer(PLOT));
		PlotWindow plot = plotWindow();
		float[] q = plot.getXValues(), intensity = plot.getYValues();
		File rgr = output("scan_tif.rgr");
		List<double[]> rows = rows(rgr);
		// The plotted points must equal the file's rows, within float precision.
		for (int i = 0; i < rows.size(); i++) {
			assertEquals(rows.get(i)[0], q[i], 1e-6);
			assertEquals(rows.get(i)[1], intensity[i], 1e-4);
		}
		// Averages of the image's pixels can never exceed its highest pixel.
		for (float v : intensity)
			assertTrue(v <= max);

		List<String> plotted = Files.readAllLines(rgr.toPath());
		rgr.delete();
		plot.close();
		// Run again without a plot after deleting the file: the new file must match the one
		// written while plotting, and no plot window may open.
		run("Q_radial_Average", qParameters().press("OK"), answer(NO_PLOT));
		assertEquals(plotted, Files.readAllLines(rgr.toPath()));
		assertNull(plotWindow());
	}

	@Test
	public void qRadialAverageLinearizesGelImagesOnYes() throws Exception {
		// 16-bit gel image of constant value 290; the first Answer after the parameters is the
		// linearize question.
		ImagePlus imp = open("scan.gel.tif", true, (x, y) -> 290);
		useRoiAndOutput(LARGE);
		File rgr = output("scan_gel_tif.rgr");
		run("Q_radial_Average", qParameters().press("OK"), answer("Yes"), answer(NO_PLOT));
		// Answering Yes averages linearized values, 4 in every row, while the image's own pixels
		// stay 290.
		for (double[] row : rows(rgr))
			assertEquals(4.0, row[1], 1e-9);
		assertEquals(290, imp.getProcessor().get(90, 80));

		rgr.delete();
		run("Q_radial_Average", qParameters().press("OK"), answer("No"), answer(NO_PLOT));
		for (double[] row : rows(rgr))
			assertEquals(290.0, row[1], 0);
	}

	@Test
	public void averagesRefuseBadInputAndKeepTheOldFile() throws Exception {
		open("scan.tif", false, RADIAL);
		// Clearing user.ROI makes loading the ROI fail, which raises a RoiDecoder dialog and then
		// the ImageJ error.
		Prefs.set("user.ROI", null);
		Prefs.savePreferences();
		run("Circular_Average", circularParameters().press("OK"), new Answer("RoiDecoder").press("OK"), answer("OK"));
		assertEquals("error on loading ROI", IJ.getErrorMessage());

		useRoiAndOutput(new Roi(10, 10, 100, 100));
		run("Q_radial_Average", qParameters().press("OK"), answer("OK"));
		assertEquals("Non-rectangular selection required", IJ.getErrorMessage());
		run("Circular_Average", circularParameters().press("OK"), answer("OK"));
		assertEquals("Non-rectangular selection required", IJ.getErrorMessage());

		useRoiAndOutput(LARGE);
		File rgr = output("scan_tif.rgr");
		// A zero in field 4 is refused and the parameters dialog opens again; the second, valid
		// Answer must still yield all 30 rows.
		run("Q_radial_Average", qParameters().num(4, 0).press("OK"), qParameters().press("OK"), answer(NO_PLOT));
		assertEquals(30, rows(rgr).size());

		Files.write(rgr.toPath(), asList("old"));
		// Pressing Cancel in the ImageJ dialog after the parameters leaves the existing file as it
		// was.
		run("Q_radial_Average", qParameters().press("OK"), answer("Cancel"), answer(NO_PLOT));
		assertEquals(asList("old"), Files.readAllLines(rgr.toPath()));
	}

	@Test
	public void geometricalCorrectionWritesTheProfileInPixels() throws Exception {
		open("scan.tif", false, RADIAL);
		useRoiAndOutput(LARGE);
		// Pixel mode with field 7 at 40 writes radii 0 to 40, so 41 rows, and on a radial image
		// each intensity is within half a pixel of its radius.
		Answer pixels = new Answer("Parameters...").num(0, 90).num(1, 80).num(2, 1.542).num(3, 100).num(4, 0.01).num(5, 90)
				.num(6, 40).num(7, 40).choice(2, "pixel").press("OK");
		run("Q_radial_Average_With_Geometrical_Correction", pixels);
		File rgr = output("scan_tif.rgr");
		assertEquals("#Pixel\tIntensity\tNb of points\tDeviation", Files.readAllLines(rgr.toPath()).get(0));
		List<double[]> rows = rows(rgr);
		assertEquals(41, rows.size());
		for (int i = 0; i <= 40; i++) {
			assertEquals(i, rows.get(i)[0], 0);
			assertEquals(i, rows.get(i)[1], 0.5);
		}

		// An image made in memory and not shown (as in a batch macro) is averaged all the same.
		run("Q_radial_Average_With_Geometrical_Correction", null, image("hidden", false, RADIAL), pixels);
		// The hidden image is made current for the plugin thread only, and must give the same rows
		// as the shown file.
		assertArrayEquals(rows.toArray(), rows(output("hidden.rgr")).toArray());

		rgr.delete();
		run("Q_radial_Average_With_Geometrical_Correction", "type=q", null);
		assertEquals("#Q\tIntensity\tNb of points\tDeviation", Files.readAllLines(rgr.toPath()).get(0));
	}

	@Test
	public void polarCorrectionShowsTheCorrectedImage() throws Exception {
		open("scan.tif", false, RADIAL);
		useRoiAndOutput(LARGE);
		Answer parameters = new Answer("Parameters...").num(0, 90).num(1, 80).num(2, 100).num(3, 0.01).num(4, 90).num(5, 1)
				.press("OK");
		run("Polar_With_Geometrical_Correction", parameters);
		// The result is found by its window title, which carries the alpha given in field 4.
		ImagePlus corrected = WindowManager.getImage("Polar image corrected with alpha 90.0");
		assertEquals(32, corrected.getBitDepth());
		ImageProcessor ip = corrected.getProcessor();
		// Points (120,80) and (60,80) lie 30 pixels right and left of the centre, and both keep
		// the value 30.
		assertEquals(30, ip.getf(120, 80), 1e-4);
		assertEquals(30, ip.getf(60, 80), 1e-4);
		assertEquals(40, ip.getf(130, 100), 0.5);

		corrected.close();
		show(image("made", false, RADIAL));
		run("Polar_With_Geometrical_Correction", parameters);
		assertEquals(30, WindowManager.getImage("Polar image corrected with alpha 90.0").getProcessor().getf(120, 80), 1e-4);
	}
}
