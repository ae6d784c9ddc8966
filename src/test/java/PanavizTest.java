import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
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
	List<AppletHost> m_hosts = new ArrayList<>();
	PrintStream m_stdout = System.out;
	ByteArrayOutputStream m_out = new ByteArrayOutputStream();

	@BeforeEach
	void captureOutput() {
		System.setOut(new PrintStream(m_out, true));
	}

	@AfterEach
	void closeHosts() {
		for (AppletHost host : m_hosts)
			host.close();
		System.setOut(m_stdout);
	}

	// Opens a 200 x 100 applet on pano.png with the given <param> tags, and waits for the view.
	Panaviz open(String params) throws Exception {
		BufferedImage img = new BufferedImage(720, 200, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 720; x++)
			for (int y = 0; y < 200; y++)
				img.setRGB(x, y, (x % 256) << 16 | (x / 256) << 8 | y);
		ImageIO.write(img, "png", m_dir.resolve("pano.png").toFile());
		File page = m_dir.resolve("page.html").toFile();
		Files.writeString(page.toPath(), "<applet code=Panaviz.class codebase=.. width=200 height=100>"
			+ "<param name=\"img\" value=\"pano.png\">" + params + "</applet>");
		AppletHost host = new AppletHost(page.toURI().toURL());
		m_hosts.add(host);
		Panaviz viz = (Panaviz) host.open();
		for (int i = 0; i < 500 && viz.m_lStartTime == 0; i++)
			Thread.sleep(10);
		synchronized (viz) {
			return viz;
		}
	}

	static BufferedImage paint(Panaviz viz) {
		BufferedImage shot = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
		viz.paint(shot.getGraphics());
		return shot;
	}

	// The image column that the painted pixel (x, y) shows.
	static int srcX(BufferedImage shot, int x, int y) {
		int rgb = shot.getRGB(x, y);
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
		assertEquals(190, srcX(shot, 120, 50), 1);

		viz.panTo(0, 0);
		shot = paint(viz);
		assertEquals(710, srcX(shot, 80, 50), 1);
		assertEquals(10, srcX(shot, 120, 50), 1);
	}

	@Test
	void infoShowsTheReadmeUnderTheCodeBaseInAWindowNamedPanaviz() throws Exception {
		Panaviz viz = open("");
		viz.info();
		assertTrue(m_out.toString().contains(m_dir.getParent().toFile().toURI() + "README.md Panaviz"));
	}
}
