import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.Macro;
import ij.Prefs;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.gui.PlotWindow;
import ij.gui.Roi;
import ij.io.RoiEncoder;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

import java.awt.Button;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.function.DoubleBinaryOperator;
import java.util.function.Predicate;

import javax.swing.JFileChooser;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the plugins in a real ImageJ (under Xvfb) as the Plugins menu does, on an ordinary thread, and
 * answers their modal dialogs from the test thread.
 */
public abstract class PluginDriver {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void startImageJ() {
		// An ImageJ folder holding plugins/ is the startup folder (Save.txt, ROI).
		new File(System.getProperty("plugins.dir"), "plugins").mkdirs();
		if (IJ.getInstance() == null)
			new ImageJ(ImageJ.NO_SHOW);
		Prefs.useJFileChooser = true;
	}

	static Thread plugin;

	@After
	public void closeWindows() {
		// A plugin left waiting by a failed test is answered until it ends, so that it opens nothing later.
		for (int i = 0; i < 100 && plugin != null && plugin.isAlive(); i++, IJ.wait(100))
			for (Window w : Window.getWindows())
				if (w instanceof Dialog && w.isShowing())
					w.dispose();
		int[] ids = WindowManager.getIDList();
		if (ids != null)
			for (int id : ids) {
				ImagePlus imp = WindowManager.getImage(id);
				imp.changes = false;
				imp.close();
			}
	}

	/** One answer to a dialog: its title, what to fill in, then the button to press or the file to choose. */
	static class Answer {
		final String title;
		final List<Consumer<Dialog>> steps = new ArrayList<>();

		Answer(String title) {
			this.title = title;
		}

		Answer num(int index, double value) {
			steps.add(d -> ((TextField) ((GenericDialog) d).getNumericFields().get(index)).setText(String.valueOf(value)));
			return this;
		}

		Answer shows(int index, String text) {
			steps.add(d -> assertEquals(text, ((TextField) ((GenericDialog) d).getNumericFields().get(index)).getText()));
			return this;
		}

		Answer choice(int index, String item) {
			steps.add(d -> ((Choice) ((GenericDialog) d).getChoices().get(index)).select(item));
			return this;
		}

		Answer press(String label) {
			steps.add(d -> {
				Button b = find(d, Button.class, c -> c.getLabel().trim().equals(label));
				b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getActionCommand()));
			});
			return this;
		}

		Answer file(File f) {
			steps.add(d -> {
				JFileChooser fc = find(d, JFileChooser.class, c -> true);
				fc.setSelectedFile(f);
				fc.approveSelection();
			});
			return this;
		}

		void give() throws Exception {
			Dialog d = null;
			for (int i = 0; i < 400 && d == null; i++, IJ.wait(50))
				for (Window w : Window.getWindows())
					if (w instanceof Dialog && w.isShowing() && title.equals(((Dialog) w).getTitle()))
						d = (Dialog) w;
			if (d == null)
				fail("no dialog \"" + title + "\"; showing: " + showing());
			final Dialog dialog = d;
			EventQueue.invokeAndWait(() -> steps.forEach(s -> s.accept(dialog)));
			for (int i = 0; i < 200 && dialog.isShowing(); i++)
				IJ.wait(50);
		}
	}

	static <T> T find(Container c, Class<T> type, Predicate<T> p) {
		for (Component k : c.getComponents()) {
			if (type.isInstance(k) && p.test(type.cast(k)))
				return type.cast(k);
			if (k instanceof Container) {
				T t = find((Container) k, type, p);
				if (t != null)
					return t;
			}
		}
		return null;
	}

	static List<String> showing() {
		List<String> titles = new ArrayList<>();
		for (Window w : Window.getWindows())
			if (w instanceof Dialog && w.isShowing())
				titles.add(((Dialog) w).getTitle());
		return titles;
	}

	/** Runs the plugin as the menu does and gives the answers in turn; fails if it still waits after them. */
	static void run(String plugin, Answer... answers) throws Exception {
		run(plugin, null, null, answers);
	}

	/**
	 * The same from a macro with these options (the dialogs they fill are not shown), or on this image
	 * when it is not shown; fails if the plugin throws.
	 */
	static void run(String plugin, String macroOptions, ImagePlus hidden, Answer... answers) throws Exception {
		IJ.getErrorMessage();
		Throwable[] crash = new Throwable[1];
		PluginDriver.plugin = new Thread(() -> {
			Macro.setOptions(macroOptions);
			if (hidden != null)
				WindowManager.setTempCurrentImage(hidden);
			IJ.runPlugIn(plugin, "");
		}, macroOptions == null ? "Plugin" : "Run$_macro");
		PluginDriver.plugin.setUncaughtExceptionHandler((t, e) -> crash[0] = e);
		PluginDriver.plugin.start();
		for (Answer a : answers)
			a.give();
		PluginDriver.plugin.join(30000);
		assertFalse(plugin + " still waits; showing: " + showing(), PluginDriver.plugin.isAlive());
		if (crash[0] != null)
			throw new AssertionError(plugin + " crashed", crash[0]);
	}

	/** A 200x160 image made in memory, not shown and with no file behind it. */
	static ImagePlus image(String name, boolean sixteenBit, DoubleBinaryOperator value) {
		ImageProcessor ip = sixteenBit ? new ShortProcessor(200, 160) : new FloatProcessor(200, 160);
		for (int x = 0; x < 200; x++)
			for (int y = 0; y < 160; y++)
				ip.putPixelValue(x, y, value.applyAsDouble(x, y));
		return new ImagePlus(name, ip);
	}

	/** The image saved as a TIFF in the test folder, opened from it and shown. */
	ImagePlus open(String name, boolean sixteenBit, DoubleBinaryOperator value) {
		return open(image(name, sixteenBit, value));
	}

	ImagePlus open(ImagePlus made) {
		String path = new File(tmp.getRoot(), made.getTitle()).getPath();
		IJ.saveAsTiff(made, path);
		return show(IJ.openImage(path));
	}

	static ImagePlus show(ImagePlus imp) {
		imp.show();
		for (int i = 0; i < 200 && WindowManager.getCurrentImage() != imp; i++)
			IJ.wait(50);
		return imp;
	}

	String roi(String name, Roi roi) throws IOException {
		String path = new File(tmp.getRoot(), name).getPath();
		RoiEncoder.save(roi, path);
		return path;
	}

	/** Points user.ROI at the file of this ROI and user.Output.path at the test folder. */
	void useRoiAndOutput(Roi roi) throws IOException {
		Prefs.set("user.ROI", roi("oval.roi", roi));
		Prefs.set("user.Output.path", tmp.getRoot().getPath() + File.separator);
		Prefs.savePreferences();
	}

	File output(String name) {
		return new File(tmp.getRoot(), name);
	}

	/** The rows of an .rgr file, comment lines left out. */
	static List<double[]> rows(File rgr) throws IOException {
		List<double[]> rows = new ArrayList<>();
		for (String line : Files.readAllLines(rgr.toPath()))
			if (!line.startsWith("#")) {
				String[] cells = line.split("\t");
				double[] row = new double[cells.length];
				for (int i = 0; i < cells.length; i++)
					row[i] = Double.parseDouble(cells[i]);
				rows.add(row);
			}
		return rows;
	}

	/** A user.* preference as saved in IJ_Prefs.txt. */
	static String savedPref(String key) throws IOException {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(new File(Prefs.getPrefsDir(), "IJ_Prefs.txt"))) {
			p.load(in);
		}
		return p.getProperty("." + key);
	}

	static PlotWindow plotWindow() {
		int[] ids = WindowManager.getIDList();
		if (ids != null)
			for (int id : ids)
				if (WindowManager.getImage(id).getWindow() instanceof PlotWindow)
					return (PlotWindow) WindowManager.getImage(id).getWindow();
		return null;
	}

	static String lastResultsLine() {
		return IJ.getTextPanel().getLine(IJ.getTextPanel().getLineCount() - 1);
	}
}
