/*
 * Publishes a desktop region as an H.264 stream over RTMP. startSharing builds the Camera, then
 * sets up an RtmpPublisher on a background thread. When publishing starts, that publisher's
 * listener starts the Camera and launches two loops: one captures the region with Robot and feeds
 * its pixels to the Camera, and the other reports the pointer position and bandwidth every 100 ms.
 * Both loops run until the Camera stops, either on stopSharing or when publishing stops. The
 * region, the frame rate and the key-frame request flag live in static VirtualScreenBean fields.
 */
package com.melbetec.zenlive.screenshare;

import com.smaxe.uv.client.License;

import java.awt.Dimension;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.net.URL;
import java.util.Map;
import java.util.logging.Level;

import org.bridj.BridJ;

/**
 * Publishes the desktop as an H.264 stream.
 */
public final class H264DesktopPublisher {

	/**
	 * These are volatile because background threads set them and stopSharing reads them from the
	 * caller's thread; either may still be null at that point.
	 */
	private volatile Camera camera;
	private volatile RtmpPublisher publisher;

	public H264DesktopPublisher() {

	}

	/**
	 * Stops the capture, the publish and the connection that startSharing began, and takes the
	 * shared region's frame off the screen.
	 */
	public void stopSharing() {
		if (camera != null)
			camera.stop();
		// publisher is assigned on the setup thread, so it stays null if stopSharing runs before
		// that thread gets there.
		if (publisher != null) {
			publisher.stop();
			publisher.close();
		}
		if (VirtualScreen.instance != null)
			VirtualScreen.instance.destroy();
	}

	public void startSharing(final String url, final String streamName) {
		

		License.setKey( "YOUR-LICENSE-KEY" );

		
		int frameRate = VirtualScreenBean.FPS;
		int bitRate = VirtualScreenBean.bitrate;
		// Camera treats this as seconds: it forces a key frame once 300 s pass without one.
		int maxKeyFrameInterval = 300;
		
		final Camera camera = new Camera(frameRate, bitRate, maxKeyFrameInterval);
		this.camera = camera;
		
		
		
		new Thread(new Runnable() {

			@Override
			public void run() {

				final RtmpPublisher publisher = new RtmpPublisher();
				H264DesktopPublisher.this.publisher = publisher;
				

				publisher.setListener(new RtmpPublisher.ListenerAdapter() {

					@Override
					public void onConnect(final Map<String, Object> info) {
						System.out.println("onConnect: " + info);
					}

					@Override
					public void onPublishStart(final Map<String, Object> info) {
						System.out.println("onPublishStart: " + info);

						// Capture begins only after publishing is confirmed. start also zeroes the
						// key frame timer, so the first frame is a key frame.
						camera.start();

						new Thread(new Runnable() {

							@Override
							public void run() {
								try {

									final Robot robot = new Robot();

									// Must run before the loop: it sets Width and Height and, when
									// the screen is too large, switches to a framed region at (2,
									// 2).
									getShareSize();
									
									if(!VirtualScreenBean.fullscreen)
									{
										new VirtualScreen().start();
									}

									
									while (camera.isStarted()) {

										// The flag is cleared as soon as it is read, so each
										// request schedules one delayed key frame.
										if(VirtualScreenBean.forceKeyFrame){
											camera.forceKeyFrameIn4seconds();
											VirtualScreenBean.forceKeyFrame = false;
										}
										
										final BufferedImage image = robot
												.createScreenCapture(new Rectangle(VirtualScreenBean.X, VirtualScreenBean.Y,
														VirtualScreenBean.Width, VirtualScreenBean.Height));
										// The cast needs the captured image to be backed by an int
										// raster; that pixel array goes straight to the encoder.
										camera.onVideoFrame(VirtualScreenBean.Width, VirtualScreenBean.Height,
												((DataBufferInt) image.getRaster().getDataBuffer()).getData());
										// At 5 FPS this sleeps 200 ms on top of capture and encode
										// time, so the actual rate falls somewhat below FPS.
										Thread.sleep(1000 / VirtualScreenBean.FPS);
									}
								} catch (final Exception e) {
									e.printStackTrace();

								}
							}

							

						}).start();

						new Thread(new Runnable() {

							@Override
							public void run() {
								try {

									while (camera.isStarted()) {
										Point location = MouseInfo.getPointerInfo().getLocation();

										publisher.updateScreenShareInfo(location.x, location.y, VirtualScreenBean.averageBandwidth);
										Thread.sleep(100);
									}
								} catch (final Exception e) {
									e.printStackTrace();
								}
							}

						}).start();
					}

					@Override
					public void onPublishStop(final Map<String, Object> info) {
						System.out.println("onPublishStop: " + info);
						camera.stop();
					}
				});
				
				// The stream and camera are handed over before connecting; capture itself waits
				// for onPublishStart.
				publisher.publish(streamName, camera, null);
				publisher.connect(url);
			}

			public void getShareSize() {

				Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

				// With "720p", a screen wider than 1280 becomes a 1280x720 region; with any other
				// value, a screen wider than 1920 becomes 1920x1080. For example, a 2560x1440
				// screen under "1080p" shares 1920x1080 starting at (2, 2). A screen that is not
				// clamped keeps its full size and the existing fullscreen, X and Y values.
				if (ConnectionBean.maxRes.equals("720p")) 
				{
					if (screenSize.width > 1280) {
						screenSize.width = 1280;
						screenSize.height = 720;

						VirtualScreenBean.fullscreen = false;
						VirtualScreenBean.X = 2;
						VirtualScreenBean.Y = 2;
					}
				}
				else if (screenSize.width > 1920) {
					screenSize.width = 1920;
					screenSize.height = 1080;

					VirtualScreenBean.fullscreen = false;
					VirtualScreenBean.X = 2;
					VirtualScreenBean.Y = 2;
				}

				VirtualScreenBean.Width = screenSize.width;
				VirtualScreenBean.Height = screenSize.height;

			}

		}).start();
	}

	/**
	 * Shares the desktop as stream "desktop": args are the RTMP URL and the codebase URL.
	 */
	public static void main(String[] args) throws Exception {
		final H264DesktopPublisher publisher = new H264DesktopPublisher();
		// Loaded first so that the x264 library is on BridJ's search path when the Camera builds
		// its encoder.
		loadX264NativeLibraries(new URL(args[1]), publisher.getAppHome());
		publisher.startSharing(args[0], "desktop");
	}

	/**
	 * For example "h264-win64.zip" on 64-bit Windows, following Platform.getPlatformId.
	 */
	private static final String H264_FILE = "h264-" + Platform.getPlatformId() + ".zip";

	/**
	 * Loads x264 native libraries, trying the directories native0- to native15- in turn.
	 */
	public static void loadX264NativeLibraries( final URL serverCodeBase, final File localCodeBase ) throws Exception {
		final Exception failure = new Exception();
		for ( int i = 0; i < 16; ++i ) {
			try {
				loadX264NativeLibraries( serverCodeBase, localCodeBase, "native" + i + "-" );
				return;
			}
			catch ( Exception e ) {
				// each directory's cause travels with the exception thrown at the end
				failure.addSuppressed( e );
			}
		}
		// Reached only when all 16 directories fail; each failure travels as a suppressed
		// exception.
		throw failure;
	}

	public static void loadX264NativeLibraries( final URL serverCodeBase, final File localCodeBase, final String dir )
		throws Exception {
		final File h264f = new File( localCodeBase, H264_FILE );
		// The archive is downloaded only when it is missing or empty, and all candidate
		// directories share it.
		if ( !h264f.exists() || h264f.length() == 0L ) {
			FileUtils.download( new URL( serverCodeBase, "native/" + H264_FILE ), h264f );
		}
		final File nativeLibrariesPath = new File( localCodeBase, dir + ( Platform.is64Bit() ? "64" : "32" ) );
		if ( !nativeLibrariesPath.exists() )
			nativeLibrariesPath.mkdirs();
		FileUtils.unzip( h264f, nativeLibrariesPath );
		// on 32 bit Windows, preload every library except the x264 ones
		if ( Platform.isWindows()&& !Platform.is64Bit() ) {
			for ( File f : nativeLibrariesPath.listFiles() )
				if ( !f.getName().startsWith( "x264" ) )
					System.load( f.getAbsolutePath() );
		}
		BridJ.setMinLogLevel( Level.SEVERE ); // suppress info messages
		// Lets BridJ find the x264 library in the unpacked directory.
		BridJ.addLibraryPath( nativeLibrariesPath.getAbsolutePath() );
	}

	/**
	 * Returns application home directory.
	 * 
	 * @return Application home directory.
	 */
	public File getAppHome() {
		// Resolves to a screenshare folder inside the dot-prefixed company directory under the
		// user's home.
		return new File( getCompanyHome( null, "vendor.example" ), "screenshare" );
	}

	/**
	 * Returns company home directory.
	 * 
	 * @param home
	 *           Home, or <code>null</code> value which means that the platform
	 *           specified home directory should be used
	 * @param domain
	 *           Domain
	 * @return Company home directory
	 */
	public static File getCompanyHome( final File home, final String domain ) {
		return new File( home == null ? getUserHome() : home, "." + domain );
	}

	/**
	 * Returns user home directory.
	 * 
	 * @return User home directory
	 */
	public static File getUserHome() {
		final String userHome = System.getProperty( "user.home" );
		// Falls back to the working directory when the property is missing.
		return userHome == null ? new File( "." ) : new File( userHome );
	}

}
