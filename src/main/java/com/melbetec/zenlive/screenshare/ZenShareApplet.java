/*
 * Applet that copies its page parameters into the static ConnectionBean and VirtualScreenBean
 * settings in init. In start it fetches and unpacks the platform's H264 native archive under the
 * user's home directory, then starts an H264DesktopPublisher against the red5 address. stop halts
 * sharing, and the static instance lets RtmpPublisher destroy the applet.
 */
package com.melbetec.zenlive.screenshare;

import java.io.File;
import java.net.URL;
import java.util.logging.Level;

import javax.swing.JApplet;

import org.bridj.BridJ;

public class ZenShareApplet extends JApplet {
	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 121L;
	
	// language
	public String Lang;

	public static ZenShareApplet instance = null;

	private H264DesktopPublisher deskSharer;
	
	public void init() {
		
		System.out.println("Desktop Sharing Applet Initializing");
		ConnectionBean.red5 = getParameter("red5");
		ConnectionBean.domain = getParameter("domain");
		ConnectionBean.userid = getParameter("userid");
		ConnectionBean.maxRes = getParameter("maxRes");
		
		// FPS and bitrate replace the defaults only when present, and a non-numeric value makes
		// parseInt throw out of init.
		if(getParameter("FPS") != null){
			VirtualScreenBean.FPS = Integer.parseInt(getParameter("FPS"));
		}
		if(getParameter("bitrate") != null){
			VirtualScreenBean.bitrate = Integer.parseInt(getParameter("bitrate"));
		}
		
		instance = this;
		System.out.println("Desktop Sharing Applet Starting ");
		System.out.println("red5 " + ConnectionBean.red5);
		System.out.println("domain " + ConnectionBean.domain);
		System.out.println("userid " + ConnectionBean.userid);
		System.out.println("maxRes " + ConnectionBean.maxRes);
		System.out.println("FPS " + VirtualScreenBean.FPS);
		System.out.println("bitrate " + VirtualScreenBean.bitrate);
	}
	public void start(){
		super.start();
		try {
			// The domain parameter is the server base for the download, and any failure is printed
			// and leaves sharing unstarted.
			loadX264NativeLibraries(new URL( ConnectionBean.domain ), getAppHome());
		}
		catch( Exception e ) {
			System.out.println("exception " + e.getMessage());
			return;
		}
		
		deskSharer = new H264DesktopPublisher();
		deskSharer.startSharing(ConnectionBean.red5, "desktop");
		

	}
	public void destroy() {
		System.out.println("Desktop Sharing Applet Destroy");
		super.destroy();
	}
	
	public void stop() {
		System.out.println("Desktop Sharing Applet Stopping");
		if (deskSharer != null)
			deskSharer.stopSharing();
		super.stop();
	}
	
	public File getAppHome() {
		// Resolves to the user home, then the folder named here, then screenshare.
		return new File(getCompanyHome(null, "company.example"), "screenshare");
	}

	public static File getCompanyHome(File file, String domain) {
		if (file == null) {
			file = getUserHome();
		}
		return new File(file, domain);
	}

	public static File getUserHome() {
		// Falls back to the current directory when user.home is unset.
		String userHome = System.getProperty("user.home");
		if (userHome == null)
			return new File(".");
		else
			return new File(userHome);
	}
	
	/**
	 * The Constant H264_FILE.
	 */
	private static final String H264_FILE = "h264-" + Platform.getPlatformId()+ ".zip";

	/**
	 * Tries the native directory prefixes in turn until one loads.
	 * @param serverCodeBase
	 * @param localCodeBase
	 * @throws Exception if no attempt succeeded
	 */
	public static void loadX264NativeLibraries (URL serverCodeBase, File localCodeBase) throws Exception {
		// Each prefix gives a fresh directory: attempt 3 on a 64-bit platform unpacks into
		// native3-64. The first success returns, and after all 16 attempts fail a bare Exception
		// is thrown.
		for (int i=0; i<16; i++) {
			 try { 
				 loadX264NativeLibraries (serverCodeBase, localCodeBase, "native"+i+"-");
				 return;
			 } catch (Exception e) {
				 System.out.println("exception " + e.getMessage());
			 	}
		}
		throw new Exception ();
	}
	
	/**
	 * Load x264 native libraries.
	 *
	 * @param serverCodeBase the server code base
	 * @param localCodeBase the local code base
	 * @throws Exception the exception
	 */
 	public static void loadX264NativeLibraries (URL serverCodeBase, File localCodeBase, String dir) throws Exception {
		File h264File = new File(localCodeBase, H264_FILE);
		// The archive is downloaded only when it is missing or empty, so later attempts and later
		// runs reuse the cached copy.
		if (!h264File.exists() || (h264File.length() == 0)) {
			h264File.getParentFile().mkdirs();
			FileUtils.download(new URL(serverCodeBase, "x264/" + H264_FILE), h264File);
		}
		File nativeLibrariesPath = new File(localCodeBase, dir + (Platform.is64Bit() ? "64" : "32"));
		if (!nativeLibrariesPath.exists()) {
			nativeLibrariesPath.mkdirs();
		}

		FileUtils.unzip(h264File, nativeLibrariesPath);
		// On 32-bit Windows, every unpacked file not starting with x264 is loaded first, and any
		// load failure moves on to the next prefix.
		if (Platform.isWindows() && (!Platform.is64Bit())) {
			// preload all libraries except the x264 ones
	    	for (File file : nativeLibrariesPath.listFiles()) {
	    		if (!file.getName().startsWith("x264")) {
	    			System.load(file.getAbsolutePath());
	    		}
	    	}
		}	
	    BridJ.setMinLogLevel(Level.SEVERE);
	    // BridJ then searches this directory for libraries.
	    BridJ.addLibraryPath(nativeLibrariesPath.getAbsolutePath());
	}
}
