/*
 * Feeds a synthetic 160x120 picture through Camera after loading the encoder's native libraries
 * with ZenShareApplet.loadX264NativeLibraries, then checks the FLV video payloads the camera hands
 * its listener. The first payload must be an AVC decoder configuration record. Key frames must
 * appear only at the start and about 4 s after forceKeyFrameIn4seconds. The first picture, decoded
 * by an external ffmpeg, must keep the grey levels that were put in. A second test expects loading
 * from a folder without the libraries to throw.
 */
package com.melbetec.zenlive.screenshare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.smaxe.uv.client.camera.AbstractCamera;
import com.smaxe.uv.stream.support.MediaDataByteArray;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Camera -> H264VideoEncoder -> BridJH264_120 through the x264 stand-in that the loader installs. */
public class EncoderTest {
	/**
	 * The picture array, the luma buffer and the amount of ffmpeg output read all depend on this
	 * size.
	 */
	private static final int WIDTH = 160, HEIGHT = 120;

	@ClassRule
	public static final TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void loadTheEncoderFromTheCodebase() throws Exception {
		// The codebase system property must name a folder holding the libraries. They are unpacked
		// under a temporary home folder shared by the whole class.
		ZenShareApplet.loadX264NativeLibraries(new File(System.getProperty("codebase")).toURI().toURL(), folder.newFolder("home"));
	}

	@Test
	public void encodesFlvPayloadsWithKeyFramesWhenTheCameraRulesSay() throws Exception {
		final List<byte[]> payloads = new ArrayList<byte[]>();
		final List<Long> times = new ArrayList<Long>();
		final Camera camera = new Camera(5, 500, 300);
		camera.addListener(new AbstractCamera.IListener() {
			@Override
			public void onVideoData(MediaDataByteArray frame) {
				// Only the slice offset..offset+length belongs to this frame, so the slice is
				// copied rather than the whole backing array.
				payloads.add(Arrays.copyOfRange(frame.data.array, frame.data.offset, frame.data.offset + frame.data.length));
				// The wall-clock arrival time of each payload lets the test measure key-frame
				// timing against the forced request.
				times.add(System.currentTimeMillis());
			}
		});
		// left half grey 200, right half white
		final int[] picture = new int[WIDTH * HEIGHT];
		for (int i = 0; i < picture.length; i++)
			picture[i] = i % WIDTH < WIDTH / 2 ? 0xC8C8C8 : 0xFFFFFF;

		camera.start();
		for (int i = 0; i < 5; i++)
			frame(camera, picture);
		final long forced = System.currentTimeMillis();
		camera.forceKeyFrameIn4seconds();
		// 30 frames at 150 ms each take about 4.5 s, so the key frame asked for 4 s after the
		// request falls inside this run.
		for (int i = 0; i < 30; i++)
			frame(camera, picture);

		// In FLV video data, 0x17 means key frame (1) plus AVC codec (7). A second byte of 0 marks
		// the AVC sequence header, and 1 marks a NAL unit packet.
		assertArrayEquals(new byte[] { 0x17, 0 }, Arrays.copyOf(payloads.get(0), 2));
		// the decoder configuration record ends with its PPS: 5 + 8 header bytes, SPS, 3 bytes, PPS
		final byte[] avc = payloads.get(0);
		// Bytes 0-4 are the FLV video header and bytes 5-10 the record's six fixed fields, so the
		// SPS length sits in bytes 11-12. After the SPS come a PPS count byte and the 2-byte PPS
		// length at 14+sps. With sps = 20, the PPS length is read from bytes 34-35.
		final int sps = (avc[11] & 0xff) << 8 | avc[12] & 0xff;
		assertEquals(5 + 8 + sps + 3 + ((avc[14 + sps] & 0xff) << 8 | avc[15 + sps] & 0xff), avc.length);
		assertArrayEquals(new byte[] { 0x17, 1 }, Arrays.copyOf(payloads.get(1), 2));
		final List<Long> keyFrames = new ArrayList<Long>();
		// From the third payload on, every packet must be a NAL unit packet, either a key frame
		// (0x17) or an inter frame (0x27).
		for (int i = 2; i < payloads.size(); i++) {
			assertEquals(1, payloads.get(i)[1]);
			if (payloads.get(i)[0] == 0x17)
				keyFrames.add(times.get(i) - forced);
			else
				assertEquals(0x27, payloads.get(i)[0]);
		}
		// after the start's key frame, the next comes 4 s after the request
		assertEquals(1, keyFrames.size());
		// The one-second window allows the 150 ms frame period plus encoder and scheduling delay
		// after the 4 s mark.
		assertTrue(keyFrames.toString(), keyFrames.get(0) >= 4000 && keyFrames.get(0) < 5000);

		final byte[] luma = decodeFirstPicture(payloads);
		// Samples row 60 at column 40 (left half) and column 120 (right half). The tolerance of 3
		// absorbs lossy coding and RGB-to-YUV rounding.
		assertEquals(200, luma[HEIGHT / 2 * WIDTH + WIDTH / 4] & 0xff, 3);
		assertEquals(255, luma[HEIGHT / 2 * WIDTH + WIDTH * 3 / 4] & 0xff, 3);
	}

	@Test(expected = Exception.class)
	public void aCodebaseWithoutTheZipFailsAfterTryingItsDirectories() throws Exception {
		// Any exception type passes, as long as an empty codebase folder makes the loader throw.
		ZenShareApplet.loadX264NativeLibraries(folder.newFolder("empty").toURI().toURL(), folder.newFolder("home2"));
	}

	private static void frame(Camera camera, int[] picture) throws InterruptedException {
		camera.onVideoFrame(WIDTH, HEIGHT, picture);
		// The sleep spaces frames in wall time, which the key-frame timing assertions rely on.
		Thread.sleep(150);
	}

	/** Writes the payloads as an FLV file and has ffmpeg decode its first picture as a viewer sees it, in grey levels. */
	private static byte[] decodeFirstPicture(List<byte[]> payloads) throws Exception {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream flv = new DataOutputStream(bytes);
		// FLV header: signature, version 1, flags 1 (video only), header size 9, then a 4-byte
		// previous-tag-size of 0.
		flv.write(new byte[] { 'F', 'L', 'V', 1, 1, 0, 0, 0, 9, 0, 0, 0, 0 });
		for (int i = 0; i < payloads.size(); i++) {
			final int size = payloads.get(i).length;
			// The tag type 9 (video) goes in the top byte and the 24-bit payload size below it.
			flv.writeInt(0x09000000 | size);
			// The low 24 bits of the timestamp (i * 200 ms) are shifted up, leaving the
			// timestamp-extension byte at 0. The three zero bytes that follow are the stream id.
			flv.writeInt(i * 200 << 8);
			flv.write(new byte[3]);
			flv.write(payloads.get(i));
			// The previous-tag-size is the 11-byte tag header plus the payload.
			flv.writeInt(11 + size);
		}
		final File file = folder.newFile("frames.flv");
		Files.write(file.toPath(), bytes.toByteArray());
		// ffmpeg must be on the PATH. It writes the first frame as raw 8-bit grey, which is the
		// luma plane, WIDTH * HEIGHT bytes, to standard output.
		final Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-i", file.getPath(), "-frames:v", "1", "-f",
				"rawvideo", "-pix_fmt", "gray", "-").start();
		final InputStream out = ffmpeg.getInputStream();
		final byte[] luma = new byte[WIDTH * HEIGHT];
		// read may return fewer bytes than asked, so the loop keeps reading until the buffer is
		// full.
		for (int n = 0; n < luma.length;)
			n += out.read(luma, n, luma.length - n);
		return luma;
	}
}
