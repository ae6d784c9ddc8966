/*
 * Each test drives a Panaviz applet through AppletHost and checks the result. open() writes the
 * test page, starts a host and waits until the applet has started or dropped its image. paint(),
 * key() and mouse() hand frames and events straight to the applet and its registered listeners.
 * Assertions read the applet's view fields, or turn painted pixels back into image positions with
 * srcX. Hosts opened during a test are kept in m_hosts; the ones still listed there are closed
 * afterwards, and then standard output is restored.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Each test runs Panaviz in the stand-in host on a page and a 720 x 200 image written to a temporary
// folder. The image's pixel (x, y) has red x % 256, green x / 256 and blue y, so a painted pixel
// tells where in the image it came from. The page's code base is the folder above it. What the host
// prints (status line, showDocument, parameter list) is kept in m_out.
class PanavizTest {

	@TempDir
	Path m_dir;
	/**
	 * JUnit makes a new test instance for each test method by default, so this list starts empty
	 * in every test, and open() uses that to write pano.png only once per test.
	 */
	List<AppletHost> m_hosts = new ArrayList<>();
	/**
	 * Saved when the instance is built, before captureOutput replaces System.out, so closeHosts
	 * can put it back.
	 */
	PrintStream m_stdout = System.out;
	ByteArrayOutputStream m_out = new ByteArrayOutputStream();

	@BeforeEach
	void captureOutput() {
		// With autoflush on, each println reaches m_out as soon as it is made, before printed()
		// reads it.
		System.setOut(new PrintStream(m_out, true));
	}

	@AfterEach
	void closeHosts() {
		// close() runs stop() and destroy() and disposes the window, so no applet from this test
		// keeps running into the next.
		for (AppletHost host : m_hosts)
			host.close();
		// Restored only after the hosts close, so anything printed while closing still goes to
		// m_out.
		System.setOut(m_stdout);
	}

	// Opens a 200 x 100 applet on pano.png with the given <param> tags, and waits for the view
	// (or for the image to fail).
	Panaviz open(String params) throws Exception {
		if (m_hosts.isEmpty()) {
			BufferedImage img = new BufferedImage(720, 200, BufferedImage.TYPE_INT_RGB);
			for (int x = 0; x < 720; x++)
				for (int y = 0; y < 200; y++)
					img.setRGB(x, y, (x % 256) << 16 | (x / 256) << 8 | y);
			ImageIO.write(img, "png", m_dir.resolve("pano.png").toFile());
		}
		File page = m_dir.resolve("page.html").toFile();
		// The fixed img param comes first, and the host keeps the last value given for a name, so
		// a test can point img elsewhere through params.
		Files.writeString(page.toPath(), "<applet code=Panaviz.class codebase=.. width=200 height=100>"
			+ "<param name=\"img\" value=\"pano.png\">" + params + "</applet>");
		AppletHost host = new AppletHost(page.toURI().toURL());
		m_hosts.add(host);
		Panaviz viz = (Panaviz) host.open();
		// Polls every 10 ms for at most 500 rounds, about five seconds. It stops once the applet
		// records a start time, or once m_imgSrc is null, as after a failed load.
		for (int i = 0; i < 500 && viz.m_lStartTime == 0 && viz.m_imgSrc != null; i++)
			Thread.sleep(10);
		// Taking the applet's monitor waits for any block that holds it to finish, and makes the
		// fields that block wrote visible to the test thread.
		synchronized (viz) {
			return viz;
		}
	}

	static BufferedImage paint(Panaviz viz) {
		BufferedImage shot = new BufferedImage(viz.getWidth(), viz.getHeight(), BufferedImage.TYPE_INT_RGB);
		// Painting into an off-screen image checks the drawing without reading the screen.
		viz.paint(shot.getGraphics());
		return shot;
	}

	static void key(Panaviz viz, int code) {
		// The event goes straight to the listeners instead of the event queue, so its effect is
		// already there when key() returns.
		KeyEvent e = new KeyEvent(viz, KeyEvent.KEY_PRESSED, 0, 0, code, KeyEvent.CHAR_UNDEFINED);
		for (KeyListener l : viz.getKeyListeners())
			l.keyPressed(e);
	}

	// A left-button press, drag or release at (x, y), with SHIFT_DOWN_MASK or the like in mods.
	static void mouse(Panaviz viz, int id, int x, int y, int mods) {
		MouseEvent e = new MouseEvent(viz, id, 0, mods | InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false,
			MouseEvent.BUTTON1);
		// Only drags go to the motion listeners; any other id counts as a press if it is
		// MOUSE_PRESSED and as a release otherwise.
		if (id == MouseEvent.MOUSE_DRAGGED)
			for (MouseMotionListener l : viz.getMouseMotionListeners())
				l.mouseDragged(e);
		else
			for (MouseListener l : viz.getMouseListeners())
				if (id == MouseEvent.MOUSE_PRESSED)
					l.mousePressed(e);
				else
					l.mouseReleased(e);
	}

	// Whether the host printed a line that matches regex.
	boolean printed(String regex) {
		// MULTILINE makes ^ and $ match at each line, so the regex has to match a whole printed
		// line.
		return Pattern.compile("^" + regex + "$", Pattern.MULTILINE).matcher(m_out.toString()).find();
	}

	// The image column that the painted pixel (x, y) shows.
	static int srcX(BufferedImage shot, int x, int y) {
		int rgb = shot.getRGB(x, y);
		// The inverse of the encoding: 0x2C0107 gives 44 + 1 * 256 = 300. The blue byte gives the
		// image row.
		return (rgb >> 16 & 255) + (rgb >> 8 & 255) * 256;
	}

	@Test
	void showsThePanoramaAtTheStartViewAndWrapsItsSeam() throws Exception {
		Panaviz viz = open("<param name=startpan value=90><param name=starttilt value=10>"
			+ "<param name=startscale value=2><param name=startpanspeed value=0>");
		BufferedImage shot = paint(viz);
		// 2 image pixels a degree: pan 90 is column 180; tilt 10 is 20 rows above the middle.
		assertEquals(180, srcX(shot, 100, 50), 1);
		assertEquals(80, shot.getRGB(100, 50) & 255, 1);
		// 20 pixels to the right at scale 2 is 10 image columns past 180.
		assertEquals(190, srcX(shot, 120, 50), 1);

		viz.panTo(0, 0);
		shot = paint(viz);
		// Pan 0 puts column 0 in the middle; 20 pixels to the left at scale 2 is 10 columns back,
		// which wraps to 710.
		assertEquals(710, srcX(shot, 80, 50), 1);
		assertEquals(10, srcX(shot, 120, 50), 1);
	}

	@Test
	void infoShowsTheReadmeUnderTheCodeBaseInAWindowNamedPanaviz() throws Exception {
		Panaviz viz = open("");
		viz.info();
		// The host prints showDocument(url, target) as "url target". The README URL is resolved
		// against the code base, the parent of m_dir.
		assertTrue(m_out.toString().contains(m_dir.getParent().toFile().toURI() + "README.md Panaviz"));
	}

	@Test
	void splashShowsThePercentLoadedThenSaysWhenTheImageCannotLoad() throws Exception {
		open("<param name=splashtext value='Got $ of it'>");
		// The $ in splashtext is replaced by a number, and the host prints it as the status line.
		assertTrue(printed("Got \\d+ of it"));

		BufferedImage splash = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
		Graphics g = splash.getGraphics();
		g.setColor(Color.blue);
		g.fillRect(0, 0, 10, 10);
		ImageIO.write(splash, "png", m_dir.resolve("splash.png").toFile());
		// This img overrides pano.png, so the load fails and the splash stays up.
		Panaviz viz = open("<param name=img value=missing.png><param name=splashimg value=splash.png>"
			+ "<param name=splashtextposition value='20,40'><param name=splashtextfont value='SansSerif,30'>"
			+ "<param name=splashtextcolor value='#ff0000'>");
		BufferedImage shot = paint(viz);
		// The top right corner is away from the text, so it shows the splash image's blue.
		assertEquals(0x0000ff, shot.getRGB(199, 0) & 0xffffff);
		int red = 0;
		for (int x = 0; x < 200; x++)
			for (int y = 0; y < 100; y++)
				if ((shot.getRGB(x, y) & 0xffffff) == 0xff0000) {
					// With a 30 point font drawn at (20, 40), every red text pixel must lie right
					// of x 20 and between rows 10 and 40.
					assertTrue(x >= 20 && y < 40 && y > 10);
					red++;
				}
		assertTrue(red > 100);
	}

	@Test
	void pansAutomaticallyFromTwoSecondsAndTurnsAtTheEdgesOfAPartialImage() throws Exception {
		Panaviz full = open("<param name=startpan value=180>");
		// 720 pixels over 180 degrees: the 200 pixel view is 50 degrees, so pan stays in 25..155.
		String partial = "<param name=horzangle value=180><param name=startpan value=150>"
			+ "<param name=startpanspeed value=90>";
		Panaviz reverse = open(partial);
		Panaviz stay = open(partial + "<param name=autoreverse value=no>");
		Thread.sleep(1000);
		// After one second the view has not moved, because automatic panning starts only after two
		// seconds.
		assertEquals(180.0, full.m_pan);
		Thread.sleep(1600);
		assertTrue(full.m_pan < 180.0);
		// At the 155 degree edge autoreverse turns the speed negative, so pan then falls below its
		// start.
		assertTrue(reverse.m_panSpeed < 0 && reverse.m_pan < 150.0);
		assertEquals(90.0, stay.m_panSpeed);
		// With autoreverse off the speed is kept and pan stays at the edge.
		assertEquals(155.0, stay.m_pan);
	}

	@Test
	void keepsPanTiltAndScaleWithinTheirLimits() throws Exception {
		Panaviz viz = open("<param name=startpanspeed value=0><param name=minscale value=0.5>"
			+ "<param name=maxscale value=4><param name=startscale value=20>");
		// A startscale of 20 is held to maxscale.
		assertEquals(4.0, viz.m_scale);
		viz.zoomTo(0.01);
		assertEquals(0.5, viz.m_scale);
		viz.zoomTo(1.0005);
		// A scale this close to 1 ends as exactly 1.
		assertEquals(1.0, viz.m_scale);
		// 360 degrees wrap; the image is 100 degrees high and the view 50, so tilt stays in -25..25.
		viz.panTo(370, 90);
		assertEquals(10.0, viz.m_pan, 1e-9);
		assertEquals(25.0, viz.m_tilt, 1e-9);
		viz.panTo(-20, -90);
		assertEquals(340.0, viz.m_pan, 1e-9);
		assertEquals(-25.0, viz.m_tilt, 1e-9);

		Panaviz partial = open("<param name=horzangle value=180><param name=startpanspeed value=0>");
		partial.panTo(0, 0);
		// At scale 1 the 200 pixel view is 50 degrees of this 180 degree image, so pan 0 is raised
		// to 25 and pan 400 is lowered to 155.
		assertEquals(25.0, partial.m_pan, 1e-9);
		partial.panTo(400, 0);
		assertEquals(155.0, partial.m_pan, 1e-9);
	}

	@Test
	void compassShowsNorthAndTicksThatFollowTheZoom() throws Exception {
		Panaviz viz = open("<param name=compass value=yes><param name=compassnorth value=90>"
			+ "<param name=startpan value=90><param name=startpanspeed value=0>");
		BufferedImage shot = paint(viz);
		// The view is 86 rows high; the strip starts with a light gray line.
		assertEquals(0xc0c0c0, shot.getRGB(50, 86) & 0xffffff);
		assertEquals(0xffff00, shot.getRGB(100, 87) & 0xffffff);
		// 2 pixels a degree: 30 degree ticks at scale 1, 10 degree ticks at scale 4.
		assertEquals(60, tickSpacing(shot, 87));
		viz.zoomTo(4);
		// At scale 4 there are 8 pixels a degree, so 10 degree ticks are 80 pixels apart.
		assertEquals(80, tickSpacing(paint(viz), 87));
	}

	static int tickSpacing(BufferedImage shot, int y) {
		// Returns the distance between the first two pixels on row y that have full red and green,
		// or -1 if there are fewer than two.
		int first = -1;
		for (int x = 0; x < shot.getWidth(); x++)
			if ((shot.getRGB(x, y) & 0xffff00) == 0xffff00)
				if (first < 0)
					first = x;
				else
					return x - first;
		return -1;
	}

	@Test
	void mouseDragsSetASpeedOrMoveTheViewAndModifiedClicksZoom() throws Exception {
		Panaviz viz = open("<param name=startpanspeed value=0>");
		mouse(viz, MouseEvent.MOUSE_PRESSED, 100, 50, 0);
		mouse(viz, MouseEvent.MOUSE_DRAGGED, 150, 80, 0);
		// A drag 50 pixels right and 30 down gives a speed of a tenth of the offset, with tilt's
		// sign turned: 5 and -3.
		assertEquals(5.0, viz.m_panSpeed, 1e-9);
		assertEquals(-3.0, viz.m_tiltSpeed, 1e-9);
		mouse(viz, MouseEvent.MOUSE_RELEASED, 150, 80, 0);
		assertEquals(0.0, viz.m_panSpeed, 0);
		mouse(viz, MouseEvent.MOUSE_PRESSED, 100, 50, InputEvent.SHIFT_DOWN_MASK);
		// Shift zooms in by a factor of the square root of 2, and Ctrl then zooms out by the same
		// factor, back to 1.
		assertEquals(Math.sqrt(2), viz.m_scale, 1e-9);
		mouse(viz, MouseEvent.MOUSE_PRESSED, 100, 50, InputEvent.CTRL_DOWN_MASK);
		assertEquals(1.0, viz.m_scale);

		Panaviz grab = open("<param name=startpanspeed value=0><param name=startpan value=90>"
			+ "<param name=mousemodes value=grab>");
		mouse(grab, MouseEvent.MOUSE_PRESSED, 100, 50, 0);
		mouse(grab, MouseEvent.MOUSE_DRAGGED, 140, 60, 0);
		// In grab mode, 40 pixels to the right at 2 pixels a degree brings pan back 20 degrees,
		// and 10 pixels down raises tilt 5.
		assertEquals(70.0, grab.m_pan, 1e-9);
		assertEquals(5.0, grab.m_tilt, 1e-9);
	}

	@Test
	void keysMoveZoomSwitchModeAndStopTheMotionButNotDuringADrag() throws Exception {
		Panaviz viz = open("<param name=startpanspeed value=0><param name=startpan value=90>");
		key(viz, KeyEvent.VK_LEFT);
		key(viz, KeyEvent.VK_UP);
		// Each arrow key moves the view 5 degrees.
		assertEquals(85.0, viz.m_pan, 1e-9);
		assertEquals(5.0, viz.m_tilt, 1e-9);
		key(viz, KeyEvent.VK_ADD);
		assertEquals(Math.sqrt(2), viz.m_scale, 1e-9);
		key(viz, KeyEvent.VK_SPACE);
		assertTrue(viz.m_bGrabMode);
		mouse(viz, MouseEvent.MOUSE_PRESSED, 100, 50, 0);
		key(viz, KeyEvent.VK_RIGHT);
		// While the button is held, the arrow key leaves pan where it is.
		assertEquals(85.0, viz.m_pan, 1e-9);
		mouse(viz, MouseEvent.MOUSE_RELEASED, 100, 50, 0);
		viz.setSpeed(10, 0);
		key(viz, KeyEvent.VK_A);
		assertEquals(0.0, viz.m_panSpeed, 0);
	}

	@Test
	void mousemodesPicksTheStartModeAndWhetherSpaceSwitches() throws Exception {
		String[] modes = {"pan grab", "grab pan", "pan", "grab"};
		// The first word sets the start mode; space switches modes only when both modes are
		// listed.
		boolean[][] grabBeforeAfterSpace = {{false, true}, {true, false}, {false, false}, {true, true}};
		for (int i = 0; i < modes.length; i++) {
			Panaviz viz = open("<param name=mousemodes value='" + modes[i] + "'>");
			assertEquals(grabBeforeAfterSpace[i][0], viz.m_bGrabMode, modes[i]);
			key(viz, KeyEvent.VK_SPACE);
			assertEquals(grabBeforeAfterSpace[i][1], viz.m_bGrabMode, modes[i]);
		}
	}

	@Test
	void pageScriptCallsMoveZoomSetTheSpeedAndReset() throws Exception {
		Panaviz viz = open("<param name=startpanspeed value=0><param name=startpan value=90>");
		viz.pan(10, 5);
		assertEquals(100.0, viz.m_pan, 1e-9);
		assertEquals(5.0, viz.m_tilt, 1e-9);
		viz.panTo(30, -10);
		assertEquals(30.0, viz.m_pan, 1e-9);
		assertEquals(-10.0, viz.m_tilt, 1e-9);
		viz.zoom(2);
		assertEquals(2.0, viz.m_scale);
		viz.zoomTo(0.5);
		assertEquals(0.5, viz.m_scale);
		viz.setSpeed(5, 1);
		assertEquals(5.0, viz.m_panSpeed);
		assertEquals(1.0, viz.m_tiltSpeed);
		// A timer tick already under way may still move the view a little after reset().
		viz.reset();
		// reset returns to startpan 90.
		assertEquals(90.0, viz.m_pan, 0.5);
		assertEquals(0.0, viz.m_tilt, 0.5);
		assertEquals(1.0, viz.m_scale);
		assertEquals(0.0, viz.m_panSpeed, 0);
	}

	@Test
	void hostShowsTheAppletInfoAndListsTheParameters() throws Exception {
		open("");
		assertTrue(m_hosts.get(0).m_frame.getTitle().startsWith("Panaviz"));
		// The host prints each getParameterInfo row joined by tabs, so each line starts with the
		// parameter name.
		for (String name : new String[] {"img", "startpanspeed", "compass", "mousemodes", "splashtext", "autoreverse"})
			assertTrue(printed(name + "\t.*"), name);
	}

	@Test
	void resizingChangesTheViewAreaAndClosingStopsTheTimerAndReleasesTheImages() throws Exception {
		Panaviz viz = open("<param name=compass value=yes><param name=startpanspeed value=0>");
		viz.setSize(300, 150);
		// At 300 x 150 the view is 136 rows high and the compass strip starts at row 136.
		assertEquals(0xc0c0c0, paint(viz).getRGB(250, 136) & 0xffffff);
		// A zero width leaves the display size as it was.
		viz.setSize(0, 150);
		assertEquals(300, viz.m_cxDisp);
		assertEquals(136, viz.m_cyDisp);

		Thread timer = viz.m_timerThread;
		// Removed from the list so closeHosts does not close this host a second time.
		AppletHost host = m_hosts.remove(0);
		// Calling the frame's listeners directly runs host.close() on this thread.
		for (WindowListener l : host.m_frame.getWindowListeners())
			l.windowClosing(new WindowEvent(host.m_frame, WindowEvent.WINDOW_CLOSING));
		// The timer thread has ended by the time close() returns.
		assertFalse(timer.isAlive());
		assertNull(viz.m_imgSrc);
	}
}
