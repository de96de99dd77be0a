/*
 * Checks on the real display with a Robot that VirtualScreen shows red just outside the region
 * 40,30 200x100 and not inside it, and that destroy removes the red. It also checks that destroy
 * and disconnected report STOPPED and then DISCONNECTED to a listener. The test needs a screen to
 * run on.
 */
package com.melbetec.zenlive.screenshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.awt.Color;
import java.awt.Robot;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class VirtualScreenTest {
	@Test
	public void framesTheRegionFromOutsideUntilStoppedAndTellsTheListeners() throws Exception {
		VirtualScreenBean.X = 40;
		VirtualScreenBean.Y = 30;
		VirtualScreenBean.Width = 200;
		VirtualScreenBean.Height = 100;
		final List<ExitCode> stops = new ArrayList<ExitCode>();
		final VirtualScreen screen = new VirtualScreen();
		screen.addClientListener(new ClientListener() {
			@Override
			public void onClientStop(ExitCode result) {
				stops.add(result);
			}
		});
		final Robot robot = new Robot();

		screen.start();
		robot.waitForIdle();
		// waitForIdle plus a 500 ms delay gives the windows time to be painted before pixels are
		// read.
		robot.delay(500);
		// (38,28) is the outer top-left corner of a 2-pixel frame, and (241,131) is the outer
		// bottom-right corner: 40+200+1 and 30+100+1.
		assertEquals(Color.RED, robot.getPixelColor(38, 28));
		assertEquals(Color.RED, robot.getPixelColor(241, 131));
		// (40,30) and (239,129) are the first and last pixels inside the region, which must stay
		// uncovered.
		assertNotEquals(Color.RED, robot.getPixelColor(40, 30));
		assertNotEquals(Color.RED, robot.getPixelColor(239, 129));

		screen.destroy();
		robot.waitForIdle();
		robot.delay(500);
		assertNotEquals(Color.RED, robot.getPixelColor(38, 28));

		screen.start();
		// disconnected is called with the frame still shown, so the listener gets DISCONNECTED
		// without a destroy first.
		screen.disconnected();
		assertEquals(Arrays.asList(ExitCode.STOPPED, ExitCode.DISCONNECTED), stops);
	}
}
