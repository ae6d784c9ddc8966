// A stand-in for the browser's applet runtime, which no current JDK has: it does the host's part and
// no more. It opens an HTML page, reads the first <applet> tag and the <param> tags inside it, and
// runs the applet in a window. Status text and showDocument requests go to standard output.
//
// java -cp target/classes AppletHost PAGE.html

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppletHost implements AppletStub, AppletContext {

	static final Pattern APPLET = Pattern.compile("<applet\\b([^>]*)>(.*?)(</applet>|$)",
		Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	static final Pattern PARAM = Pattern.compile("<param\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
	static final Pattern ATTR = Pattern.compile("([\\w-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");

	URL m_urlPage;
	URL m_urlCode;
	String m_strCode;
	int m_cx, m_cy;
	Map<String, String> m_params = new HashMap<>();  // names in lower case

	Applet m_applet;
	Frame m_frame;
	boolean m_bActive;

	public static void main(String[] args) throws Exception {
		new AppletHost(new File(args[0]).toURI().toURL()).open();
	}

	// Reads the page's first <applet> tag and its <param> tags.
	public AppletHost(URL urlPage) throws IOException {
		String strPage;
		try (InputStream in = urlPage.openStream()) {
			strPage = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		Matcher m = APPLET.matcher(strPage);
		if (!m.find())
			throw new IOException("No <applet> tag in " + urlPage);
		Map<String, String> attrs = attributes(m.group(1));
		m_urlPage = urlPage;
		m_strCode = attrs.get("code").replaceFirst("\\.class$", "");
		m_cx = Integer.parseInt(attrs.get("width"));
		m_cy = Integer.parseInt(attrs.get("height"));
		String strCodeBase = attrs.get("codebase");
		m_urlCode = new URL(urlPage, (strCodeBase == null) ? "."
			: strCodeBase.endsWith("/") ? strCodeBase : strCodeBase + "/");
		Matcher p = PARAM.matcher(m.group(2));
		while (p.find()) {
			Map<String, String> param = attributes(p.group(1));
			if (param.containsKey("name"))
				m_params.put(param.get("name").toLowerCase(), param.get("value"));
		}
	}

	static Map<String, String> attributes(String strTag) {
		Map<String, String> attrs = new HashMap<>();
		Matcher a = ATTR.matcher(strTag);
		while (a.find()) {
			String value = (a.group(2) != null) ? a.group(2) : (a.group(3) != null) ? a.group(3) : a.group(4);
			attrs.put(a.group(1).toLowerCase(), value);
		}
		return attrs;
	}

	// Creates the applet, shows it in a window, lists its parameters, then calls init() and start().
	public Applet open() throws ReflectiveOperationException {
		m_applet = (Applet) Class.forName(m_strCode).getDeclaredConstructor().newInstance();
		m_applet.setStub(this);
		for (String[] row : m_applet.getParameterInfo())
			System.out.println(String.join("\t", row));
		m_frame = new Frame(m_applet.getAppletInfo());
		m_frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				close();
			}
		});
		m_applet.setPreferredSize(new Dimension(m_cx, m_cy));
		m_frame.add(m_applet);
		m_frame.pack();
		m_frame.setVisible(true);
		m_applet.init();
		m_bActive = true;
		m_applet.start();
		return m_applet;
	}

	// Closing the window: stop(), destroy(), and the window goes.
	public void close() {
		m_bActive = false;
		m_applet.stop();
		m_applet.destroy();
		m_frame.dispose();
	}

	// AppletStub

	public boolean isActive() {
		return m_bActive;
	}

	public URL getDocumentBase() {
		return m_urlPage;
	}

	public URL getCodeBase() {
		return m_urlCode;
	}

	public String getParameter(String name) {
		return m_params.get(name.toLowerCase());
	}

	public AppletContext getAppletContext() {
		return this;
	}

	public void appletResize(int width, int height) {
		m_applet.setPreferredSize(new Dimension(width, height));
		m_frame.pack();
	}

	// AppletContext

	public Image getImage(URL url) {
		return Toolkit.getDefaultToolkit().getImage(url);
	}

	public void showStatus(String status) {
		System.out.println(status);
	}

	// Stands in for the browser opening the document in the window named by target.
	public void showDocument(URL url, String target) {
		System.out.println(url + " " + target);
	}

	public void showDocument(URL url) {
	}

	public AudioClip getAudioClip(URL url) {
		return null;
	}

	public Applet getApplet(String name) {
		return null;
	}

	public Enumeration<Applet> getApplets() {
		return null;
	}

	public void setStream(String key, InputStream stream) {
	}

	public InputStream getStream(String key) {
		return null;
	}

	public Iterator<String> getStreamKeys() {
		return null;
	}
}
