import java.applet.Applet;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.awt.image.ImageObserver;
import java.net.URL;

public class Panaviz extends Applet implements Runnable {

	//////////////////////////////////////////////////////////////////////////////////////////////
	//
	//앱 관련 멤버데이터
	//
	//////////////////////////////////////////////////////////////////////////////////////////////

	Panaviz m_applet;

	KeyListener m_KeyListener;
	MouseListener m_MouseListener;
	MouseMotionListener m_MouseMotionListener;

	// 원본이미지 관련
	String m_strSrc;  // 원본이미지를 담고 있는 URL
	Image m_imgSrc;  // 원본이미지
	int m_cxSrc, m_cySrc;  // 원본이미지 가로, 세로 크기

	// 화면표시 관련
	int m_cxDisp, m_cyDisp;  // 화면표시영역 가로, 세로 크기

	// views
	double m_horzAngle;  // 원본이미지 가로 시야각
	double m_vertAngle;  // 원본이미지 세로 시야각
	boolean m_b360;  // 원본이미지 360도 이어지기 옵션

	double m_startPan;    // 초기설정된 시야 좌우위치
	double m_pan;         // 현재 시야 좌우위치

	double m_startTilt;   // 초기설정된 시야 상하위치
	double m_tilt;        // 현재 시야 상하위치

	double m_minScale;    // 최소 확대 비율
	double m_maxScale;    // 최대 확대 비율

	double m_startScale;  // 초기설정된 확대 비율
	double m_scale;       // 현재 확대 비율

	// animations
	double m_startPanSpeed;   // 초기설정된 좌우 스크롤 속도
	double m_startTiltSpeed;  // 초기설정된 상하 스크롤 속도
	double m_panSpeed;        // 현재 좌우 스크롤 속도
	double m_tiltSpeed;       // 현재 상하 스크롤 속도
	double m_panOffset;       // 좌우 스크롤 실제 이동량
	double m_tiltOffset;      // 상하 스크롤 실제 이동량
	double m_panStartGrab;    // Grab Mode 초기 설정된 좌우 시작 위치
	double m_tiltStartGrab;   // Grab Mode 초기 설정된 상하 시작 위치

	boolean m_bMoving;         // moveTo()가 진행중이면 true, 아니면 false
	boolean m_bAutoReverse;    // 이미지 끝에 닿으면 방향 바꾸기 옵션

	// mouse
	// 그랩모드일 경우, 마우스를 드래그하면 화면 또한 그에 따라 좌우상하 이동하며
	// 그랩모드가 아닐 경우, 마우스를 드래그하면 마우스 위치에 따른 속도로 화면이 좌우상하 이동
	boolean m_bGrabMode;           // 그랩모드가 아니면 false; 그랩모드면 true
	boolean m_bStartGrabMode;      // 초기설정된 모드
	boolean m_bModeSwitchEnabled;  // 스페이스 키에 의해 모드 전환 가능여부

	Point m_ptMouseDown;  // 마우스가 눌려진 위치, 눌려진 상태가 아니면 (-1, -1)

	// compass
	boolean m_bCompass;
	double m_compassNorth;  // 왼쪽 가장자리와 북쪽 간의 상대적 각도
	Font m_fontCompass;
	Font m_fontCompassBold;

	// status
	boolean m_bRunning;  // 쓰레드가 실행중이면 true, 종료요청시 false
	boolean m_bLoaded;   // 이미지가 로드되었으면 true, 아니면 false
	boolean m_bMouseMode;

	// timer thread
	Thread m_timerThread;
	long m_lStartTime;
	int m_linesLoaded;     //이미지가 로딩되면서 각 라인들마다 업데이트된 총 라인수
	int m_linesLoadedOld;  //이전에 저장해놨던 총 라인수

	// splash screen
	Image m_imgSplash;       // 이미지 로딩 중에 보이는 그림
	String m_strSplash;      // 이미지 로딩 중에 나타나는 문자열
	Font m_fontSplash;       // 이미지 로딩 중에 나타나는 글자의 글꼴
	int m_xSplashText;
	int m_ySplashText;
	Color m_clrSplashText;   // 이미지 로딩 중에 나타나는 문자열의 색

	final double PANSPEED_DEF = -3.0;
	final double SCALE_DEF = 1.0;
	final double SCALE_MIN = 0.125;
	final double SCALE_MAX = 8.0;
	/**
	 * Square root of 2, so two zoom steps double or halve the scale.
	 */
	final double SCALE_MULT = Math.pow(2.0, 0.5);
	final int COMPASS_HEIGHT = 14;


	//////////////////////////////////////////////////////////////////////////////////////////////
	//
	// 생성자
	//
	//////////////////////////////////////////////////////////////////////////////////////////////

	public Panaviz() {
	}


	//////////////////////////////////////////////////////////////////////////////////////////////
	//
	// 멤버함수 - 앱 관련 함수들
	//
	//////////////////////////////////////////////////////////////////////////////////////////////
	
	// Info 문자열
	public String getAppletInfo() {
		return "Panaviz 1.0 - By Acme Labs";
	}	
	
	// Param 문자열
	// params[i][0], params[i][1], params[i][2]
	// params[i][0]은 매개 변수의 이름입니다.
	// params[i][1]은 매개 변수의 '자료형'을 나타냅니다.
	// params[i][2]는 그 매개변수의 뜻을 간략히 풀어놓은것입니다.
	public String[][] getParameterInfo() {
		String[][] paraminfo = {
			{"img",  "URL", "Image source file (normally JPEG), relative to document path"},
			{
				"startpanspeed",
				"Degrees per second",
				"Initial horizontal speed. "
				+ "<0: right to left; "
				+ "0: no movement; "
				+ ">0: left to right; default: -3"
			},
			{
				"starttiltspeed",
				"Degrees per second",
				"Initial vertical speed. "
				+ "<0: down; "
				+ "0: no movement (default); "
				+ ">0: up"
			},
			{
				"horzangle",
				"0.0 .. 360.0",
				"Horizontal angle (width) of entire source image; "
				+ "default: 360.0 (seamless)"
			},
			{
				"startpan",
				"0.0 .. +360.0",
				"Initial horizontal angle; "
				+ "default: 0.0"
			},
			{
				"starttilt",
				"-90.0  .. +90.0",
				"Initial vertical angle;  "
				+ "default: 0.0"
			},
			{
				"minscale", 
				"0.125 .. 8.0",
				"Minimum scale; default: 0.125"
			},
			{
				"maxscale", 
				"0.125 .. 8.0",
				"Maximum scale; default: 8.0"
			},
			{
				"startscale", 
				"0.125 .. 8.0",
				"Initial scale; default: 1.0"
			},
			{
				"compass",
				"compass",
				"yes | no; default: no"
			},
			{
				"compassnorth",
				"0.0 .. 360.0", 
				"relative to left edge of image; default: 0.0"
			},
			{
				"mousemodes", 
				"'pan grab', 'grab pan', 'pan', or 'grab'",
				"Pan mode or grab mode; default: 'pan grab'"
			},
			{
				"splashimg", 
				"URL",
				"Splash image source file (normally JPEG or GIF), "
				+ "relative to document path"
			},
			{
				"splashtext", 
				"String",
				"Text displayed while image is loading. "
				+ "'$' will be substituted by percent loaded"
			},
			{
				"splashtextposition", 
				"x, y", 
				"Left and top position (pixels) of splash text"
			},
			{
				"splashtextfont", 
				"Font name, font size", 
				"Font name and point size of splash text, " 
				+ "e. g. 'Serif,20'"
			},
			{
				"splashtextcolor", 
				"Color",
				"Foreground color of splash text, e. g. '#000000'"
			},
			{
				"autoreverse", 
				"autoreverse", 
				"yes | no; default: yes"
			}
		};
		return paraminfo;
	}	

	// 새로운 창에 문서를 표시
	public void info() {
		try {
			URL url = new URL(getCodeBase(), "README.md");
			m_applet.getAppletContext().showDocument(url, "Panaviz");
		} catch (Exception ex) {
		}
	}

	// 기본값으로 모든 설정들 초기화 후 파라미터를 읽어
	// 스플래시 화면, 시야각, 확대 비율, 속도, 마우스 모드 등을 설정하고 이미지 로딩과 타이머 쓰레드를 시작
	public synchronized void init() {
		
		//System.gc() 명령어는 새롭게 사용할 수 있는 메모리를 확보
		System.gc();  

		// 기본값으로 모든 멤버 데이터 초기화
		m_bRunning = true;
		m_bLoaded = false;
		m_timerThread = null;
		m_applet = this;
		m_imgSrc = null;
		m_strSrc = null;
		m_KeyListener = null;
		m_MouseListener = null;
		m_MouseMotionListener = null;
		m_linesLoadedOld = 0;
		m_linesLoaded = 0;
		m_tiltOffset = 0.0;
		m_panOffset = 0.0;

		m_cySrc = -1;
		m_cxSrc = -1;
		m_startPanSpeed = PANSPEED_DEF;
		m_startTiltSpeed = 0.0;
		m_horzAngle = 360.0;
		m_minScale = SCALE_MIN;
		m_maxScale = SCALE_MAX;
		m_startScale = SCALE_DEF;
		m_bAutoReverse = true;
		m_bCompass = false;
		m_compassNorth = 0.0;
		m_fontCompass = null;
		m_fontCompassBold = null;
		m_bStartGrabMode = false;
		m_bModeSwitchEnabled = true;
		m_imgSplash = null;
		m_strSplash = "$% loaded...";  //로딩중 이라는 글
		m_fontSplash = null;
		m_xSplashText = 10;
		m_ySplashText = 20;
		m_clrSplashText = Color.white;  // 글씨 색을 하얀색으로 설정
		m_bMouseMode = false;


		// 스플래시 이미지 설정(실제로 지정된 이미지를 로드하고 글씨,폰트 등 설정합니다)
		try {
			String strSplash;
			String strParam;
			int iPos;
			String strFontName;
			int nFontSize;
			int iColor;

			if ((strSplash = getParameter("splashimg")) != null) {
				// 지정된 이미지를 로드합니다.
				m_imgSplash = getImage(getDocumentBase(), strSplash);
				
				MediaTracker tracker = new MediaTracker(this);
				/*
				To use a MediaTracker, you need to
				1. Create an instance of MediaTracker.
				2. Identify the media objects to be tracked.
				3. In a try/catch block, ask the MediaTracker to wait until all the media objects are loaded.
				4. Check for errors.
				*/
				tracker.addImage(m_imgSplash, 1);
				// Blocks init until the splash image is loaded or fails, so repaintNow below can
				// draw it at once.
				tracker.waitForAll();
				
				if ((tracker.statusAll(false) & MediaTracker.COMPLETE) == 0)
					throw new Exception("Media Tracker Error");
				tracker.removeImage(m_imgSplash);
				tracker = null;
			}
			
			// 로딩중에 보여지는 글을 기록된 글로 설정합니다.
			if ((strParam = getParameter("splashtext")) != null) 
				m_strSplash = strParam;
			
			// 로딩중 보여지는 글씨 출력부분에 대한 위치좌표설정
			if ((strParam = getParameter("splashtextposition")) != null) {
				iPos = strParam.indexOf(",");
				if (iPos > 0) {
					// Decimal coordinates are truncated, and a missing or leading comma leaves the
					// defaults. Any parse failure here or below throws into the catch at the end,
					// which stops the applet.
					m_xSplashText = Double.valueOf(strParam.substring(0, iPos)).intValue();
					m_ySplashText = Double.valueOf(strParam.substring(iPos + 1)).intValue();
				}
			}

			// 글씨체를 설정합니다 + 글자에 대한 크기 변수값 설정
			if ((strParam = getParameter("splashtextfont")) != null) {
				iPos = strParam.indexOf(",");
				if (iPos > 0) {
					strFontName = strParam.substring(0, iPos);
					nFontSize = Double.valueOf(strParam.substring(iPos + 1)).intValue();
					// 스플래시 글꼴 생성
					m_fontSplash = new Font(strFontName, Font.PLAIN, nFontSize);
				}
			}

			// 글자 #000000 같은 색을 설정할 경우
			if ((strParam = getParameter("splashtextcolor")) != null) {
				strParam = strParam.trim();
				
				// '#RRGGBB' 형식만 처리
				if (strParam.startsWith("#")) {   
					iColor = Integer.parseInt(strParam.substring(1), 16);
					// Color(int) takes the low 24 bits as RGB and is fully opaque.
					m_clrSplashText = new Color(iColor);
				}
			}

			// 스플래시 화면을 즉시 그림
			repaintNow();

			// 실제로 지정된 이미지 img를 로드합니다.
			m_strSrc = getParameter("img");
			
			m_imgSrc = getImage(getDocumentBase(), m_strSrc);
			if (m_imgSrc == null) {
				throw new Exception("getImage Error");
			}

			// checkImage() 호출을 통해서 얻는 값 : ImageObserver.WIDTH & ImageObserver.HEIGHT... 
			// 값은 0001 과 0010이다...!!
			int iFlags = checkImage(m_imgSrc, this);
			if ((iFlags & ImageObserver.WIDTH) != 0)
				m_cxSrc = m_imgSrc.getWidth(this);
			if ((iFlags & ImageObserver.HEIGHT) != 0)
				m_cySrc = m_imgSrc.getHeight(this);
			// prepareImage returns true only when the image is already fully loaded; otherwise
			// imageUpdate reports progress and sets m_bLoaded, which may already have happened.
			if (prepareImage(m_imgSrc, this))
				m_bLoaded = true;

			// 시작 speed 설정, 각도 및 각도차 설정도 수행 
			if ((strParam = getParameter("startpanspeed")) != null) {
				m_startPanSpeed = Double.valueOf(strParam);
				if (m_startPanSpeed < -360.0)
					m_startPanSpeed = -360.0;
				else if (m_startPanSpeed > 360.0)
					m_startPanSpeed = 360.0;
			}
			
			if ((strParam = getParameter("starttiltspeed")) != null) {
				m_startTiltSpeed = Double.valueOf(strParam);
				if (m_startTiltSpeed < -360.0)
					m_startTiltSpeed = -360.0;
				else if (m_startTiltSpeed > 360.0)
					m_startTiltSpeed = 360.0;
			}
			if ((strParam = getParameter("horzangle")) != null) {
				m_horzAngle = Double.valueOf(strParam);
				if ((m_horzAngle < 0.0) || (m_horzAngle >= 360.0))
					m_horzAngle = 360.0;
			}
			// If the size is still unknown both dimensions are -1, the ratio is 1, and vertAngle
			// equals horzAngle until imageUpdate recomputes it once all bits arrive.
			m_vertAngle = ((double) m_cySrc / m_cxSrc) * m_horzAngle;
			// Every out-of-range horzangle is forced to exactly 360.0 above, so the seamless wrap
			// is on when the parameter is absent, negative or at least 360.
			m_b360 = (m_horzAngle == 360.0);


			// compass 설정
			if ((strParam = getParameter("compass")) != null) {
				if (strParam.equalsIgnoreCase("yes"))
					m_bCompass = true;
			}
			
			// compass 표시 시 북쪽 위치와 글꼴 설정
			if (m_bCompass) {
				
				// compassnorth 설정
				if ((strParam = getParameter("compassnorth")) != null) {
					m_compassNorth = Double.valueOf(strParam);
					if ((m_compassNorth < 0.0) || (m_compassNorth >= 360.0))
						m_compassNorth = 0.0;
				}
				m_fontCompass =
					new Font("SansSerif", Font.PLAIN, 10);
				m_fontCompassBold =
					new Font("SansSerif", Font.BOLD, 10);
			}
			
			// 현재 애플릿 크기로 표시영역 크기 설정
			getAppletSize();

			// 최소 확대 비율
			if ((strParam = getParameter("minscale")) != null) {
				m_minScale = Double.valueOf(strParam);
				if (m_minScale < SCALE_MIN)
					m_minScale = SCALE_MIN;
				else if (m_minScale > SCALE_MAX)
					m_minScale = SCALE_MAX;
			}

			// 최대 확대 비율
			if ((strParam = getParameter("maxscale")) != null) {
				// maxscale is clamped against the minscale already parsed, so minscale must be
				// read first. startscale is then clamped by checkScale, which needs both.
				m_maxScale = Double.valueOf(strParam);
				if (m_maxScale < m_minScale)
					m_maxScale = m_minScale;
				else if (m_maxScale > SCALE_MAX)
					m_maxScale = SCALE_MAX;
			}

			if ((strParam = getParameter("startscale")) != null)
				m_startScale = Double.valueOf(strParam);
			m_startScale = checkScale(m_startScale);

			
			// 좌우 시작 위치
			if ((strParam = getParameter("startpan")) == null) {
				m_startPan = m_horzAngle;
			} else 
				m_startPan = Double.valueOf(strParam);

			// 상하 시작 위치
			if ((strParam = getParameter("starttilt")) == null) {
				m_startTilt = 0.0;
			} else
				m_startTilt = Double.valueOf(strParam);

			// 마우스 모드 설정 - 첫 단어가 시작 모드, 두 번째 단어가 있으면 모드 전환 가능
			strParam = getParameter("mousemodes");
			m_bMoving = false;
			m_bStartGrabMode = false;
			m_bModeSwitchEnabled = true;
			if (strParam != null) {
				strParam = strParam.toLowerCase().trim();
				if (strParam.startsWith("grab")) {
					m_bStartGrabMode = true;
					// The first word picks the starting mode. Switching with the space key is
					// allowed only when the other mode follows after a space, so "grab" alone
					// locks grab mode.
					m_bModeSwitchEnabled = strParam.endsWith(" pan");
				} else if (strParam.startsWith("pan"))
					m_bModeSwitchEnabled = strParam.endsWith(" grab");
			}

			if ((strParam = getParameter("autoreverse")) != null) {
				if (strParam.equalsIgnoreCase("no"))
					m_bAutoReverse = false;
			}

			m_ptMouseDown = new Point(-1, -1);
			m_tiltOffset = 0.0;
			m_panOffset = 0.0;

			this.addKeyListener(m_KeyListener = new CKeyListener(this));
			this.addMouseListener(m_MouseListener = new CMouseListener(this));
			this.addMouseMotionListener(m_MouseMotionListener = new CMouseMotionListener(this));

			// reset does nothing until the image is loaded; in that case imageUpdate calls it when
			// all bits arrive.
			this.reset();

			// 움직이는 쓰레드 생성
			m_timerThread = new Thread(this, "TimerThread");
			m_timerThread.setPriority(Thread.MIN_PRIORITY);
			m_timerThread.start();
		} 
		// try-catch 에 의해 모든 에러가 잡힘
		catch (Exception ex) {
			// With m_bRunning false, paint draws nothing, and the next imageUpdate marks the image
			// loaded and stops further callbacks.
			m_bRunning = false;
			m_cySrc = -1;
			m_cxSrc = -1;
			System.gc();
			repaintNow();
		}
	}

	// 값을 모두 해제
	public void destroy() {
		this.removeKeyListener(m_KeyListener);
		m_KeyListener = null;
		this.removeMouseListener(m_MouseListener);
		m_MouseListener = null;
		this.removeMouseMotionListener(m_MouseMotionListener);
		m_MouseMotionListener = null;
		// Cleared before the join so run() leaves its loop within one 10 ms sleep. destroy holds no
		// lock while it joins, since run() takes the applet's lock in pan().
		m_bRunning = false;

		// wait for thread termination 쓰레드가 멈출때까지 잠시 대기한다
		if (m_timerThread != null) {
			try {
				m_timerThread.join();
			} catch (InterruptedException e) {
			}
			m_timerThread = null;
		}
		// sleep until image loading is completed
		while ((m_imgSrc != null) && (!m_bLoaded)) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
		}
		m_bLoaded = false;

		// release resources
		m_imgSplash = null;

		m_strSplash = null;
		m_fontSplash = null;
		m_clrSplashText = null;
		m_fontCompass = null;
		m_fontCompassBold = null;
		m_imgSrc = null;

		m_applet = null;
		System.gc();
	}

	// 이미지가 로드되고 나서 이미지를 화면에 표시하기 전에 초기설정 실시
	public synchronized void reset() {
		if (!m_bLoaded) 
			return;

		m_pan = m_startPan;
		m_tilt = m_startTilt;
		m_scale = m_startScale;
		m_panSpeed = 0.0;
		m_tiltSpeed = 0.0;
		m_bGrabMode = m_bStartGrabMode;
		// Automatic panning starts 2000 ms after the view is reset; run() applies the start speeds
		// once when this time passes.
		m_lStartTime = System.currentTimeMillis() + 2000;

		repaintNow();
	}

	// 창의 위치와 크기를 설정하고 표시영역 크기를 갱신
	// 나침반이 있으면 그 높이만큼 표시영역에서 뺌
	public void setBounds(int x, int y, int width, int height) {
		synchronized (this) {
			// A zero width or height is ignored so the display size never drops to zero. The
			// compass strip is taken off the bottom of the display area.
			if (width == 0 || height == 0) 
				return;
			m_cxDisp = width;
			m_cyDisp = height;
			if (m_bCompass)
				m_cyDisp -= COMPASS_HEIGHT;
			super.setBounds(x, y, width, height);
		}
	}

	// setBounds 메소드 함수를 다른 인자를 쓰도록 호출
	public void setBounds(Rectangle r) {
		setBounds(r.x, r.y, r.width, r.height);
	}

	// 애플릿 크기로 표시영역 크기 설정 (나침반이 있으면 그 높이를 뺌)
	private synchronized void getAppletSize() {
		Dimension dim = getSize();
		m_cxDisp = dim.width;
		m_cyDisp = dim.height;
		if (m_bCompass)
			m_cyDisp -= COMPASS_HEIGHT;
	}

	// 현재 위치에서 상대적으로 이동
	public synchronized void pan(double dPan, double dTilt) {
		this.panTo(m_pan + dPan, m_tilt + dTilt);
	}

	// 지정한 좌우/상하 위치로 이동
	public synchronized void panTo(double pan, double tilt) {
		moveTo(pan, tilt, m_scale);
	}

	// 좌우 위치를 허용범위로 보정 (360도 이미지는 0..360으로 순환)
	private synchronized double checkPan(double pan) {
		double dxSim;

		if (m_b360)
			// 360 full revolution
			pan = (pan + 360000) % 360;
		else {
			// dxSim is the visible width in degrees. A 400 px display over a 2000 px, 180 degree
			// source at scale 1 gives 36 degrees, so pan is held to 18..162 and the view never
			// shows past either edge. A view wider than the image keeps pan at the middle.
			dxSim = ((double) m_cxDisp / m_cxSrc)
				* m_horzAngle
				/ m_scale;
			double min = (dxSim / 2);
			double max = m_horzAngle
				- (dxSim / 2);
			if (min > max)
				pan = m_horzAngle / 2;
			else if (pan < min)
				pan = min;
			else if (pan > max)
				pan = max;
		}
		return pan;
	}
	
	// 상하 위치를 허용범위로 보정
	private synchronized double checkTilt(double tilt) {
		double dySim;

		// Tilt is centred on 0, so the visible height dySim is split evenly: with vertAngle 45 and
		// dySim 15, tilt is held to -15..15. A view taller than the image pins tilt to 0.
		dySim = ((double) m_cyDisp / m_cySrc) * m_vertAngle
			/ m_scale;
		double min = (-m_vertAngle + dySim)
			/ 2;
		double max = (m_vertAngle - dySim) / 2;
		if (min > max)
			tilt = 0.0;
		else if (tilt < min)
			tilt = min;
		else if (tilt > max)
			tilt = max;

		return tilt;
	}

	// 확대 / 축소 시키는 함수
	public synchronized void zoom(double dScale) {
		zoomTo(m_scale * dScale);		
	}

	// 지정한 확대 비율로 설정
	public synchronized void zoomTo(double scale) {
		moveTo(m_pan, m_tilt, scale);
	}

	// 확대 비율을 최소/최대 범위로 제한하고, 1.0에 아주 가까우면 1.0으로 맞춤
	private synchronized double checkScale(double scale) {
		if (scale < m_minScale)
			return m_minScale;
		else if (scale > m_maxScale)
			return m_maxScale;
		else if (scale < 0.999)
			return scale;
		else if (scale > 1.001)
			return scale;
		else
			return 1.0;
	}

	// 이동 및 확대/축소 시키는 함수 
	synchronized void moveTo(double pan, double tilt, double scale) {

		if (!m_bLoaded) 
			return;
		if (m_bMoving)
			return;

		m_bMoving = true;

		// check scale 인자값들 검사
		double scaleNew = checkScale(scale);
		double panNew = checkPan(pan);
		double tiltNew = checkTilt(tilt);
		// A pan that leaves m_pan unchanged is taken as reaching an edge, so with autoreverse on
		// and no mouse speed in effect the pan speed flips. The test compares only pan, so a
		// tilt-only or zoom-only move at an unchanged pan flips it as well. setSpeed also clears
		// m_bMouseMode.
		if ((panNew == m_pan) && (m_bAutoReverse) && (!m_bMouseMode)) {
			m_panSpeed = -m_panSpeed;  // pan speed negation
			m_applet.setSpeed(m_panSpeed, m_tiltSpeed);
		}

		// 변경여부 확인
		boolean bModified = !(
				(panNew == m_pan)
				&& (tiltNew == m_tilt)
				&& (scaleNew == m_scale));
		
		m_pan = panNew;
		m_tilt = tiltNew;
		m_scale = scaleNew;
		m_tiltOffset = 0.0;
		m_panOffset = 0.0;
		m_bMoving = false;
		
		if (bModified)
			repaint();
	}

	// 속도조절을 위한 속도값 변수에 대한 설정 수행
	public synchronized void setSpeed(double panSpeed, double tiltSpeed) {
		
		if (!m_bLoaded)
			return;
		
		boolean bModified = !(
				(panSpeed == m_panSpeed)
				&& (tiltSpeed == m_tiltSpeed));
		
		m_panSpeed = panSpeed;
		m_tiltSpeed = tiltSpeed;
		m_bMouseMode = false;
		
		if (bModified)
			repaint();
	}

	// it Returns a rectangle which will be transformed into the display window to give the actual view on the screen
	// 현재 시야에 해당하는 원본이미지 영역을 반환
	private synchronized Rectangle getSrcRect() {
		Rectangle rectSrc;
		double dxSrcCenter, dySrcCenter, dxSrcSim, dySrcSim;

		rectSrc = new Rectangle();
		dxSrcCenter = m_pan * m_cxSrc / m_horzAngle;
		dySrcCenter =
			0.5
			* m_cySrc
			- m_tilt
			* m_cySrc
			/ ((double) m_cySrc / m_cxSrc * m_horzAngle);
		dxSrcSim = m_cxDisp / m_scale;
		dySrcSim = m_cyDisp / m_scale;
		rectSrc.width = (int) (dxSrcSim + 0.5);
		rectSrc.x = (int) ((dxSrcCenter - dxSrcSim / 2) + 0.5);
		rectSrc.height = (int) (dySrcSim + 0.5);
		rectSrc.y = (int) ((dySrcCenter - dySrcSim / 2) + 0.5);

		return rectSrc;
	}

	// 배경 지우기 없이 바로 그림
	public synchronized void update(Graphics g) {
		// AWT's default update clears the background before paint; painting directly avoids
		// flicker since paint covers the whole area.
		this.paint(g);
	}

	// 즉시 화면을 다시 그림
	public synchronized void repaintNow() {
		Graphics g;

		// getGraphics returns null until the applet is displayable, and nothing is drawn then.
		g = this.getGraphics();
		if (g != null) {
			this.paint(g);
			g.dispose();
			g = null;
		}
	}

	// paint - 앱 화면 뿌려지는 부분
	public synchronized void paint(Graphics g) {
		double dxSrc, dySrc, dxDisp, dyDisp;
		Graphics gCompass;
		Image imgCompass;
		Color clrBackground = Color.black;

		if (!m_bRunning) 
			return;

		// Skips drawing while moveTo is updating the view.
		if (m_bMoving)
			return;

		// 아직 이미지로딩이 안되어있다면, 스플래시 화면과 로딩 정도를 보여줌
		if (!m_bLoaded) {
			Dimension d = this.getSize();
			if (m_imgSplash != null)
				g.drawImage(
					m_imgSplash,
					0,
					0,
					d.width,
					d.height,
					clrBackground,
					null);
			else {
				g.setColor(clrBackground);
				g.fillRect(0, 0, d.width, d.height);
			}
			String strSplash;
			if (m_imgSrc != null)
				strSplash = getPercentLoaded();
			else
				strSplash = "Can't load image file!";
			if (m_fontSplash != null)
				g.setFont(m_fontSplash);
			g.setColor(m_clrSplashText);
			g.drawString(strSplash, m_xSplashText, m_ySplashText);
			return;
		}
			
		// 원본이미지에서 시야 중심 위치
		dxSrc = m_pan * m_cxSrc / m_horzAngle;
		dySrc = 0.5 * m_cySrc - m_tilt * m_cySrc / m_vertAngle;
		// 원본이미지에서 표시할 영역의 크기
		dxDisp = m_b360 ? (m_cxDisp / m_scale) : Math.min(m_cxDisp / m_scale, m_cxSrc);
		// Clamping to the source size leaves margins when zoomed out past the image. The 360 view
		// does not clamp width, since it wraps.
		dyDisp = Math.min(m_cyDisp / m_scale, m_cySrc);

		int x1Src = (int) ((dxSrc - dxDisp / 2) + 0.5);
		int y1Src = (int) ((dySrc - dyDisp / 2) + 0.5);
		int x2Src = x1Src + (int)(dxDisp + 0.5);
		int y2Src = y1Src + (int)(dyDisp + 0.5);
		
		int x1Disp = (int)((m_cxDisp - dxDisp * m_scale) / 2 + 0.5);
		int y1Disp = (int)((m_cyDisp - dyDisp * m_scale) / 2 + 0.5);
		int x2Disp = (int)((m_cxDisp + dxDisp * m_scale) / 2 + 0.5);
		int y2Disp = (int)((m_cyDisp + dyDisp * m_scale) / 2 + 0.5);
		
		if (m_b360) {
			
			// 360도 이미지는 경계를 넘어가는 부분을 반대편에서 이어 그림
			
			if (x1Src < 0) {
				
				// 왼쪽 경계를 넘으면 원본 오른쪽 끝 부분을 화면 왼쪽에 그림
				
				int x1Src2 = (int)(-x1Src * m_scale + 0.5);
				g.drawImage(m_imgSrc, 0, y1Disp, x1Src2, y2Disp, m_cxSrc+x1Src, y1Src, m_cxSrc, y2Src, clrBackground, null);
				x1Disp = x1Src2;
				x1Src = 0;
				x2Disp = m_cxDisp;
			}
			
			if (x2Src > m_cxSrc) {
				
				// 오른쪽 경계를 넘으면 원본 왼쪽 시작 부분을 화면 오른쪽에 그림
				
				int x2Disp2 = x1Disp;
				x1Disp = m_cxDisp - (int)((x2Src - m_cxSrc) * m_scale);
				x2Disp = m_cxDisp;
				g.drawImage(m_imgSrc, x1Disp, y1Disp, x2Disp, y2Disp, 0, y1Src, x2Src - m_cxSrc, y2Src, clrBackground, null);
				x2Disp = x1Disp;
				x1Disp = x2Disp2;
				x2Src = m_cxSrc;
			}
		}
		
		g.drawImage(m_imgSrc, x1Disp, y1Disp, x2Disp, y2Disp, x1Src, y1Src, x2Src, y2Src, clrBackground, null);
		
		// Handle any black areas around the image.
		g.setColor(clrBackground);
		// Black bars fill the uncovered margins; the side bars are only needed when the image does
		// not wrap.
		if ((x1Disp > 0) && (!m_b360)) {
			g.fillRect(0, 0, x1Disp, m_cyDisp);
			g.fillRect(x2Disp, 0, x1Disp + 1, m_cyDisp);
		}
		
		if (y1Disp > 0) {
			g.fillRect(0, 0, m_cxDisp, y1Disp);
			g.fillRect(0, y2Disp, m_cxDisp, y1Disp + 1);
		}
		if (m_bCompass) {
			imgCompass = createImage(m_cxDisp, COMPASS_HEIGHT);
			gCompass = imgCompass.getGraphics();
			gCompass.setColor(Color.darkGray);
			gCompass.fillRect(0, 1, m_cxDisp, COMPASS_HEIGHT - 2);
			gCompass.setColor(Color.lightGray);
			gCompass.drawLine(0, 0, m_cxDisp, 0);
			gCompass.drawLine(0, COMPASS_HEIGHT - 1, m_cxDisp, COMPASS_HEIGHT - 1);
			
			// 눈금 간격(도)을 확대 비율에 맞춰 표에서 선택
			int dxCompassIntervals = (int)(((50 / m_scale) * (m_horzAngle / m_cxSrc)));
			int dxCompassIntervalsTable[] = {1, 2, 5, 10, 15, 30, 90};
			for (int i = 0; i < dxCompassIntervalsTable.length; i++)
				if (dxCompassIntervals <= dxCompassIntervalsTable[i]
					|| i == dxCompassIntervalsTable.length - 1) {
					dxCompassIntervals = dxCompassIntervalsTable[i];
					break;
				}

			// This is the angle at the left display edge relative to north, cut down to a tick
			// multiple and moved one interval further left so the first tick starts at or before
			// the edge.
			double dxLeft = ((int)(
				m_pan - (m_cxDisp / 2) / m_scale * (m_horzAngle / m_cxSrc) - m_compassNorth) / dxCompassIntervals) * dxCompassIntervals - dxCompassIntervals + m_compassNorth;
			int xLeft = calcXDisp(dxLeft);

			while (xLeft < m_cxDisp) {
				String s;
				boolean bStrong = false;
				// Adding 720 keeps the label non-negative for angles down to -720 before reducing
				// it to 0..359.
				int dxLeftNormalized = (int)(dxLeft  - m_compassNorth + 720.0) % 360;
				switch (dxLeftNormalized) {
					case 0 : s = "N"; bStrong = true; break;
					case 90 : s = "E"; bStrong = true; break;
					case 180 : s = "S"; bStrong = true; break;
					case 270 : s = "W"; bStrong = true; break;
					default :
						if (dxLeftNormalized < 10)
							s = "00" + dxLeftNormalized;
						else if (dxLeftNormalized < 100)
							s = "0" + dxLeftNormalized;
						else
							s = "" + dxLeftNormalized;
				}
				gCompass.setColor(bStrong ? Color.yellow : Color.white);
				gCompass.setFont(bStrong ? m_fontCompassBold : m_fontCompass);
				gCompass.drawLine(xLeft, 1, xLeft, 13);
				gCompass.drawString(s, xLeft + 2, COMPASS_HEIGHT - 2);
				dxLeft += dxCompassIntervals;
				xLeft = calcXDisp(dxLeft);
			}
			g.drawImage(imgCompass, 0, m_cyDisp, null);
			gCompass.dispose();
			gCompass = null;
		}
	}

	// 각도를 화면상의 x 좌표로 변환
	synchronized int calcXDisp(double dxLeft) {
		// The result is the display centre plus (angle - pan) times source pixels per degree times
		// scale. With 2000 px over 360 degrees at scale 1, an angle 10 degrees right of the pan
		// lands about 55 px right of centre.
		int xCx = m_cxDisp / 2;
		double dxCxLeft =
			(m_scale
				* m_cxSrc
				/ m_horzAngle
				* (dxLeft - m_pan));
		return (int) (dxCxLeft) + xCx;
	}

	public boolean imageUpdate(
		Image img,
		int iFlags,
		int x,
		int y,
		int w,
		int h) {
		// After destroy or a failed init, marking the image loaded releases destroy's wait loop,
		// and returning false stops further callbacks.
		if (!m_bRunning) {
			m_bLoaded = true;
			return false;
		}
		if ((iFlags & ImageObserver.WIDTH) != 0)
			m_cxSrc = w;
		if ((iFlags & ImageObserver.HEIGHT) != 0)
			m_cySrc = h;
		if ((iFlags & (ImageObserver.ERROR | ImageObserver.ABORT)) != 0) {
			m_cySrc = -1;
			m_cxSrc = -1;
			m_imgSrc = null;
			showStatus("");
			repaintNow();
		}
		else if ((iFlags & ImageObserver.ALLBITS) != 0) {
			m_bLoaded = true;
			m_vertAngle = ((double) m_cySrc / m_cxSrc) * m_horzAngle;
			showStatus("");
			reset();
		}
		else if ((iFlags & ImageObserver.SOMEBITS) != 0) {
			m_linesLoaded += h;
			// Redraws the splash only when the loaded row count passes the next multiple of 50:
			// after 30 rows the mark is 50, and the next redraw comes at 50 rows, which raises it
			// to 100.
			if (m_linesLoaded / 50 + 1 > m_linesLoadedOld / 50) {
				m_linesLoadedOld = (m_linesLoaded / 50 + 1) * 50;
				showStatus(getPercentLoaded());
				repaintNow();
			}
		}
		return (iFlags & (ImageObserver.ALLBITS | ImageObserver.ABORT | ImageObserver.ERROR)) == 0;
	}

	private String getPercentLoaded() {
		// An unknown height reports 0 percent; 120 of 480 rows gives 25. Only the first '$' is
		// replaced.
		int percentLoaded = (m_cySrc <= 0) ? 0 : (m_linesLoaded * 100 / m_cySrc);
		String strPercentLoaded = Integer.toString(percentLoaded);
		int iPos = m_strSplash.indexOf("$");

		if (iPos >= 0)
			return 
				m_strSplash.substring(0, iPos)
					+ strPercentLoaded
					+ m_strSplash.substring(iPos + 1);
		else
			return m_strSplash;
	}

	// 쓰레드의 역할 : 일정 간격마다 현재 속도와 경과시간에 따라 시야를 이동한다.
	public void run() {
		
		long lPreviousTime;
		long lCurrentTime;
		
		lPreviousTime = m_lStartTime;
		
		while (true) {
			try {
				Thread.sleep(10);  
			} catch (InterruptedException ex) {
				break;
			}
			if (!m_bRunning) {
				break;
			}
			
			if (m_bLoaded) {
				
				lCurrentTime = System.currentTimeMillis();
				
				// Movement is paused while the applet is inactive.
				if (m_applet.isActive()) {
					
					// 시작 대기시간이 지나면 초기 설정된 속도로 움직이기 시작
					if ((lPreviousTime <= m_lStartTime) && (lCurrentTime > m_lStartTime)) {
						if (m_panSpeed == 0.0)
							m_panSpeed = m_startPanSpeed;
						if (m_tiltSpeed == 0.0)
							m_tiltSpeed = m_startTiltSpeed;
					}
					
					// 좌우/상하 스크롤 실제 이동량
					m_panOffset += m_panSpeed * (lCurrentTime - lPreviousTime) / 1000.0;
					m_tiltOffset += m_tiltSpeed * (lCurrentTime - lPreviousTime) / 1000.0;
					
					m_applet.pan(m_panOffset, m_tiltOffset);
					// 이전 시간대를 lCurrentTime으로 업데이트 
					lPreviousTime = lCurrentTime;
				}
				else if ((lPreviousTime > m_lStartTime) || (lCurrentTime <= m_lStartTime))
					// While inactive the time moves on too, so a pause does not make the view jump;
					// a start time passed during the pause is kept for the check above.
					lPreviousTime = lCurrentTime;
			}
		}
	}
}

//////////////////////////////////////////////////////////////////////////////////////////////
//
//	마우스 / 키보드 리스너
//
//////////////////////////////////////////////////////////////////////////////////////////////

// 마우스 드래그 처리 - 그랩모드 이동 및 드래그 거리에 따른 좌/우, 상/하 스크롤 속도 설정
class CMouseMotionListener extends MouseMotionAdapter {
	final double MOUSE_SPEED = 0.001;
	private final Panaviz outer;

	CMouseMotionListener(Panaviz outer) {
		this.outer = outer;
	}

	// Invoked when a mouse button is pressed on a component and then dragged.
	// Mouse drag events will continue to be delivered to the
	// component where the first originated until the mouse button is released
	// (regardless of whether the mouse position is within the bounds of the component). 
	public synchronized void mouseDragged(MouseEvent e) {
		if ((e.getModifiers() & MouseEvent.BUTTON1_MASK) == 0)
			return;
		else if (outer.m_ptMouseDown.x == -1)
			return;
		else if (outer.m_bGrabMode) {
			double
				pan,
				tilt,
				deltaPan,
				deltaTilt;
			// Drag pixels become degrees by dividing by scale and multiplying by degrees per
			// source pixel. The same factor fits tilt because vertAngle follows the image aspect,
			// so a source pixel spans the same angle both ways.
			deltaPan =
				(e.getX()
					- outer.m_ptMouseDown.x)
					/ outer.m_scale
					* outer.m_horzAngle
					/ outer.m_cxSrc;
			deltaTilt =
				(e.getY()
					- outer.m_ptMouseDown.y)
					/ outer.m_scale
					* outer.m_horzAngle
					/ outer.m_cxSrc;
			// Pan is subtracted so the image follows the cursor. Tilt is added because screen y
			// grows downward while positive tilt looks up.
			pan = outer.m_panStartGrab - deltaPan;
			tilt = outer.m_tiltStartGrab + deltaTilt;
			outer.m_applet.panTo(pan, tilt);
		} else {
			// 마우스로 조작 중이므로 자동 방향 전환을 하지 않음
			outer.m_bMouseMode = true;
			
			// 눌린 위치로부터의 거리에 따라 속도 설정
			outer.m_panSpeed = (e.getX() - outer.m_ptMouseDown.x) *
				Math.max(Math.abs(e.getX() - outer.m_ptMouseDown.x), 100.0) * MOUSE_SPEED;
			outer.m_tiltSpeed = -(e.getY() - outer.m_ptMouseDown.y) *
				Math.max(Math.abs(e.getY() - outer.m_ptMouseDown.y), 100.0) * MOUSE_SPEED;

		}
		
	}
}

// 마우스 버튼 처리 - Shift/Ctrl 클릭으로 확대/축소, 왼쪽 버튼으로 드래그 시작/종료
class 
	CMouseListener extends MouseAdapter {
	private final Panaviz outer;

	CMouseListener(Panaviz outer) {
		this.outer = outer;
	}

	public synchronized void mousePressed(MouseEvent e) {
		if (e.isShiftDown()) {
			outer.m_ptMouseDown.x = outer.m_ptMouseDown.y = -1;
			outer.m_applet.zoom(outer.SCALE_MULT);
		} else if (e.isControlDown()) {
			outer.m_ptMouseDown.x = outer.m_ptMouseDown.y = -1;
			outer.m_applet.zoom(1.0 / outer.SCALE_MULT);
		} else if (
			(e.getModifiers() & MouseEvent.BUTTON1_MASK)
				!= 0) {
			
			// 마우스 좌표 x,y 설정됨 
			outer.m_ptMouseDown.x = e.getX();
			outer.m_ptMouseDown.y = e.getY();
			
			if (outer.m_bGrabMode) {
				// Grab drags are measured from the view at the press, not accumulated per event.
				outer.m_panStartGrab = outer.m_pan;
				outer.m_tiltStartGrab = outer.m_tilt;
				// Cursor of type CROSSHAIR_CURSOR
				outer.m_applet.setCursor(
					Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
			} else {
				// 속도와 이동량 초기화
				outer.m_panSpeed = outer.m_tiltSpeed = 0.0;
				outer.m_panOffset = outer.m_tiltOffset = 0.0;
				
				// Set the cursor to a predefined cursor by the cursor type parameter specified. 
				// Cursor of type MOVE_CURSOR
				outer.m_applet.setCursor(
					Cursor.getPredefinedCursor(
						Cursor.MOVE_CURSOR));
						
			}
		}
	}

	// 마우스를 떼면 이동을 멈추고 눌린 위치를 해제
	public synchronized void mouseReleased(MouseEvent e) {
		if ((e.getModifiers() & MouseEvent.BUTTON1_MASK) != 0) {
			
			// 눌린 위치를 (-1, -1)로 
			outer.m_panSpeed = outer.m_tiltSpeed = 0.0;
			outer.m_panOffset = outer.m_tiltOffset = 0.0;
			outer.m_ptMouseDown.x = outer.m_ptMouseDown.y = -1;
			
			// 드래그 끝났을때는 Default cursor를 리셋해준다 
			outer.m_applet.setCursor(
				Cursor.getDefaultCursor());
		}
	}
}

// 키보드 처리 - 화살표, 스페이스, +/-, 탭
// Keyboard event listeners are notified via keyPressed(), keyReleased() and keyTyped()
class CKeyListener extends KeyAdapter {
	private final Panaviz outer;

	CKeyListener(Panaviz outer) {
		this.outer = outer;
	}

	// Invoked when a key has been pressed.
	public synchronized void keyPressed(KeyEvent e) {
		
		// Keys are ignored while a drag is in progress, and any other key stops the current
		// motion.
		if (outer.m_ptMouseDown.x != -1)
			return;
		outer.m_panSpeed = outer.m_tiltSpeed = 0.0;
		
		// The key code associated with the key in this event.
		switch (e.getKeyCode()) {
			
			// 스페이스 키: 모드 전환이 가능하면 그랩모드 전환
			case KeyEvent.VK_SPACE:
				if (outer.m_bModeSwitchEnabled)
					outer.m_bGrabMode = !outer.m_bGrabMode;
				break;
				
			// 화살표 키: 5도씩 이동
			case KeyEvent.VK_LEFT:
				outer.m_applet.pan(-5, 0);
				break;
			case KeyEvent.VK_RIGHT:
				outer.m_applet.pan(5, 0);
				break;
			case KeyEvent.VK_UP:
				// Up raises the tilt, since positive tilt looks upward.
				outer.m_applet.pan(0, 5);
				break;
			case KeyEvent.VK_DOWN:
				outer.m_applet.pan(0, -5);
				break;
				
			// 숫자패드 +/- : 확대/축소	
			case KeyEvent.VK_ADD:
				outer.m_applet.zoom(outer.SCALE_MULT);
				break;

			case KeyEvent.VK_SUBTRACT:
				outer.m_applet.zoom(1.0 / outer.SCALE_MULT);
				break;
				
			// 탭 키: 다음 컴포넌트로 포커스 이동
			case KeyEvent.VK_TAB:
				outer.m_applet.transferFocus();
				break;
		}
	}
}
