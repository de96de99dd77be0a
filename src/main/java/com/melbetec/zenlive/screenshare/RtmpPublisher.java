/*
 * Publishes a live stream over an RTMP NetConnection and keeps a shared object of screen data in
 * step with it. connect() blocks its calling thread and polls every 100 ms. It first waits for the
 * handshake, then for publish() to raise the published flag, then creates the stream and shared
 * object, then waits for stop() or a disconnect. The volatile flags published and disconnected are
 * the only handshake between that thread and callers of publish, stop and close. Because connect
 * registers this object as the connection's client, server calls such as setClientID and
 * clientConnected arrive on its public methods.
 */
package com.melbetec.zenlive.screenshare;

import com.melbetec.zenlive.red5.server.vos.UserLive;
import com.smaxe.logger.ILogger;
import com.smaxe.logger.support.Loggers;
import com.smaxe.uv.ProtocolLayerInfo;
import com.smaxe.uv.client.ICamera;
import com.smaxe.uv.client.IMicrophone;
import com.smaxe.uv.client.INetConnection;
import com.smaxe.uv.client.INetStream;
import com.smaxe.uv.client.ISharedObject;
import com.smaxe.uv.client.NetConnection;
import com.smaxe.uv.client.NetStream;
import com.smaxe.uv.client.SharedObject;
import com.smaxe.uv.invoker.IMethodInvoker;
import com.smaxe.uv.invoker.support.MethodInvoker;

import java.util.List;
import java.util.Map;

public final class RtmpPublisher {
	/**
	 * Callbacks are raised from the connection and stream status listeners, and each info map is
	 * the status map that arrived with the event.
	 */
	public interface IListener {
		void onDisconnect(final Map<String, Object> info);

		void onConnect(final Map<String, Object> info);

		void onAcknowledgment(final ProtocolLayerInfo info,
				final long acknowledgedByteCount,
				final long acknowledgementWindowSize);

		void onPublishFailure(final Map<String, Object> info);

		void onPublishStart(final Map<String, Object> info);

		void onPublishStop(final Map<String, Object> info);
	}

	/**
	 * setListener puts this no-op adapter in place of null, so listener calls never need a null
	 * check.
	 */
	public static class ListenerAdapter implements IListener {
		@Override
		public void onDisconnect(final Map<String, Object> info) {
			// nop
		}

		@Override
		public void onConnect(final Map<String, Object> info) {
			// nop
		}

		@Override
		public void onAcknowledgment(final ProtocolLayerInfo info,
				final long acknowledgedByteCount,
				final long acknowledgementWindowSize) {
			// nop
		}

		@Override
		public void onPublishFailure(final Map<String, Object> info) {
			// nop
		}

		@Override
		public void onPublishStart(final Map<String, Object> info) {
			// nop
		}

		@Override
		public void onPublishStop(final Map<String, Object> info) {
			// nop
		}
	}

	private final class NetConnectionListener extends
			INetConnection.ListenerAdapter {
		public NetConnectionListener() {
			// nop
		}

		@Override
		public void onAsyncError(final INetConnection connection,
				final String error, final Exception e) {
			logger.log(0, "NetConnection#onAsyncError", e, error);
		}

		@Override
		public void onIOError(final INetConnection connection, final String description) {
			logger.log(0, "NetConnection#onIOError", null,
					description);
		}

		@Override
		public void onNetStatus(final INetConnection connection,
				final Map<String, Object> info) {
			logger.log(0, "NetConnection#onNetStatus", null, info);

			final Object code = info.get("code");

			// Success and Bandwidth are forwarded to the listener, and BadVersion and Call.Failed
			// are ignored, so a failed remote call does not end the session.
			if ("NetConnection.Connect.Success".equals(code)) {
				listener.onConnect(info);

			} else if ("NetConnection.Connect.Bandwidth".equals(code)) {
				final ProtocolLayerInfo pli = (ProtocolLayerInfo) info
						.get("info");
				// Expects both entries to be present as Long values, since unboxing a missing
				// entry throws.
				final long ack = (Long) info.get("acknowledgement"); // in bytes
				final long acw = (Long) info.get("uploadBufferSize");
				listener.onAcknowledgment(pli, ack, acw);

			} else if ("NetConnection.Call.BadVersion".equals(code)
					|| "NetConnection.Call.Failed".equals(code)) {
				// nop

			} else {
				// Every other code counts as a disconnect, and the connect loop later passes this
				// map to onDisconnect.
				disconnected = true;
				disconnectInfo = info;
			}
		}

	}

	private IListener listener = null;

	private ILogger logger = null;
	private IMethodInvoker methodInvoker = null;
	/**
	 * -1 is written into the connection configuration at connect, and setMaxUploadBandwidth
	 * replaces it only while not connected.
	 */
	private int maxUploadBandwidth = -1;

	/**
	 * Set by publish and cleared by stop, and the connect thread watches it to create or tear down
	 * the stream.
	 */
	private volatile boolean published = false;
	private ICamera camera = null;
	private IMicrophone microphone = null;

	private String streamName = null;
	private NetConnection connection = null;
	private NetStream stream = null;

	private SharedObject so = null;

	/**
	 * Set by close or by an unhandled connection status, and it ends every wait loop in connect.
	 */
	private volatile boolean disconnected = false;

	private Map<String, Object> disconnectInfo = null;

	public RtmpPublisher() {
		setListener(null);
		setLogger(Loggers.createSoLogger(2, "RtmpPublisher"));
		setMethodInvoker(new MethodInvoker(""));
	}

	public void setListener(final IListener listener) {
		this.listener = ((listener == null) ? new ListenerAdapter() : listener);
	}

	public void setLogger(final ILogger logger) {
		this.logger = ((logger == null) ? Loggers.createNullLogger() : logger);
	}

	/**
	 * Unlike the other setters, null is stored as given, and the value only takes effect at the
	 * next connect.
	 */
	public final void setMethodInvoker(final IMethodInvoker methodInvoker) {
		this.methodInvoker = methodInvoker;
	}

	public ProtocolLayerInfo getProtocolLayerInfo() {
		return ((connection == null) ? null : connection.getInfo());
	}

	public int getStreamBufferLength() {
		return ((stream == null) ? 0 : (int) stream.bufferLength());
	}

	public int getStreamBufferSize() {
		return ((stream == null) ? 0 : stream.bufferSize());
	}

	/**
	 * True from the moment connect creates the connection until connect returns, so it can be true
	 * before the handshake completes.
	 */
	public boolean isConnected() {
		return (connection != null);
	}
	
	private String myId;
	/**
	 * Called by the server through the client object, and the stored id is later sent in
	 * registerAScreenShare.
	 */
	public void setClientID(String id){
		System.out.println("setClientID: "+id);
		myId = id;
	}

	/**
	 * Empty handlers give server calls with these names a target on the client object.
	 */
	public void onBWCheck(Object stuff) {
	}

	public void onBWDone(Object stuff) {
	}

	public void clientUpdate(UserLive user) {
	}

	/**
	 * Sets the static forceKeyFrame flag in VirtualScreenBean.
	 */
	public void clientConnected(UserLive user) {
		VirtualScreenBean.forceKeyFrame = true;
		System.out.println("clientConnected ");
	}

	public void clientDisconnect(UserLive user) {
	}

	public void SetVideoStatus(Object stuff) {
	}

	public void NewChatEntry(Object stuff) {
	}

	public void NewPrivateChatEntry(Object stuff) {
	}

	public void NewClientConnected(Object stuff) {
	}

	public void NotifyRecMachineConnected(Object stuff) {
	}

	/**
	 * Closes the shared object and the connection, raises both loop flags, destroys the applet,
	 * then ends the JVM with status 1. The no-argument overload does the same.
	 */
	public void closeSharer(Object stuff) {
		System.out.println("closeSharer with arguments ");
		if (so != null)
			so.close();
		connection.close();
		close();
		stop();
		if (ZenShareApplet.instance != null)
			ZenShareApplet.instance.destroy();
		System.exit(1);
	}

	public void closeSharer() {
		System.out.println("closeSharer with arguments ");
		if (so != null)
			so.close();
		connection.close();
		close();
		stop();
		if (ZenShareApplet.instance != null)
			ZenShareApplet.instance.destroy();
		System.exit(1);
	}
	public void connect(final String url, final Object... arguments) {
		// Resets the state left by a previous session, so its disconnect does not end this one at
		// once.
		disconnected = false;
		disconnectInfo = null;
		
		connection = new NetConnection();
		// Disables the inactivity timeout and sets buffers of 64 KiB for receiving and 1 MiB for
		// sending. It also turns on acknowledgement notifications with a 262144-byte window.
		connection.configuration().put("inactivityTimeout", -1);
		connection.configuration().put("rcvBufSize", 65536);
		connection.configuration().put("sndBufSize", 1048576);
		connection.configuration().put("enableAcknowledgementEventNotification", true);
		connection.configuration().put("windowAcknowledgementSize", 262144);
		connection.configuration().put("maxUploadBandwidth", maxUploadBandwidth);
		
		connection.configuration().put("methodInvoker", methodInvoker);
		
		connection.addEventListener(new NetConnectionListener());
		connection.connect(url, arguments);
		// From here on, server calls are dispatched to this object's public methods.
		connection.client(this);
		while (!connection.connected() && !disconnected) {
			try { Thread.sleep(100); } catch (Exception e1) {}
		}
		System.out.println("connected: "+connection.uri());
        
		// Each pass handles one publish/stop cycle, creating a new stream and shared object each
		// time publish() follows a stop().
		while (!disconnected) {
			while (!disconnected && !published) {
				try { Thread.sleep(100); } catch (Exception e1) {}
			}
			if (!disconnected) {
				
				final NetStream stream = new NetStream(connection);
				stream.addEventListener(new INetStream.ListenerAdapter() {
					@Override
					public void onNetStatus(final INetStream source,
							final Map<String, Object> info) {
						logger.log(0, "NetStream#onNetStatus", null,
								info);

						final Object code = info.get("code");

						// Audio and camera are attached only once the server confirms the publish.
						if ("NetStream.Publish.Start".equals(code)) {
							if (microphone != null) {
								stream.attachAudio(microphone);
							}
							if (camera != null) {
								stream.attachCamera(camera, -1);
							}
							listener.onPublishStart(info);

						} else if ("NetStream.Unpublish.Success".equals(code)) {
							listener.onPublishStop(info);

						} else if ("NetStream.Publish.BadName".equals(code)) {
							listener.onPublishFailure(info);

						}
					}

				} );
				stream.publish(streamName, "live");
				
				// The field is assigned after publish is requested, so sendStreamMessage and the
				// buffer getters see the stream.
				this.stream = stream;
				so = new SharedObject("screenShareInfos");
				so.addEventListener(new ISharedObject.ListenerAdapter() {
					public void onSync(ISharedObject source, List<ISharedObject.Change> changeList) {
						for(ISharedObject.Change change : changeList) {
							switch (change.code) { 
							default:
								break;
							}
						}
						
					}
				});
				so.connect(connection, "screenShareInfos");
				// The shared object is joined and tagged with this user. The server is then called
				// with the id from setClientID and the user id.
				so.setProperty("userID", ConnectionBean.userid);
				
				sendMessage("registerAScreenShare", myId, ConnectionBean.userid);
			}
	
			while (!disconnected && published) {
				try { Thread.sleep(100); } catch (Exception e1) {}
			}
			// Only stop() tears down the stream; on a disconnect the stream is left and the outer
			// loop ends.
			if (!published && this.stream != null) {
				this.stream.close();
				this.stream = null;
				so.close();
			}
		}
		connection.close();
		
		// Reports the status map that ended the session, or null if close() ended it, and then
		// clears connection so isConnected returns false.
		listener.onDisconnect(disconnectInfo);

		connection = null;
	}

	/**
	 * Does not publish by itself: it stores the arguments for the connect thread, which acts
	 * within about 100 ms.
	 */
	public void publish(final String streamName, final ICamera camera,
			final IMicrophone microphone) {
		this.streamName = streamName;
		this.camera = camera;
		this.microphone = microphone;
		published = true;	

	}

	public void sendMessage(final String handler, final Object... arguments) {
		// A null response handler makes this fire-and-forget, and it needs connect to be running
		// so connection is set.
		connection.call(handler, null, arguments);
	}

	public boolean sendStreamMessage(final String handler,
			final Object... arguments) {
		// Returns false while no stream is active, such as before publish or after stop.
		if (stream == null) {
			return false;
		}
		stream.send(handler, arguments);
		return true;
	}

	/**
	 * Writes the array [mouseX, mouseY, averageBandwidth], for example [10, 20, 300], and needs
	 * the shared object created by a publish cycle.
	 */
	public void updateScreenShareInfo(int mouseX, int mouseY, int averageBandwidth){
		int[] values = new int[3];
		values[0] = mouseX;
		values[1] =	mouseY;
		values[2] = averageBandwidth;
		so.setProperty("infos", values);
		
		updateScreenSize();
	}
	 
	private int screenWidth = 0;
	public void updateScreenSize(){
		// Sends width and height only when the width differs from the last value sent. A change
		// from 1024 to 1280 sends both, while a change of height alone sends nothing.
		if(screenWidth != VirtualScreenBean.Width){
			screenWidth = VirtualScreenBean.Width;
			so.setProperty("width", VirtualScreenBean.Width);
			so.setProperty("height", VirtualScreenBean.Height);
		}
	}
	
	public void setMaxUploadBandwidth(final int bandwidth) {
		// Before connecting, the value is kept for the next connect's configuration; once
		// connected, it is applied to the live connection.
		if ((connection == null) || !connection.connected()) {
			maxUploadBandwidth = bandwidth;
		} else {
			connection.setMaxUploadBandwidth(bandwidth);
		}
	}

	public void stop() {
		published = false;
	}

	public void close() {
		disconnected = true;
	}
}
