package com.drarivex.android;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Starts the app as a phone would, against the server stand-in, and runs the steps file named by
 * -Dsteps (one step a line; see Host). Run: mvn test -Dtest=RunApp -Dsteps=FILE
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Host.CameraWithPicture.class)
public class RunApp {
	@Test
	public void run() throws Exception {
		String steps = System.getProperty("steps", "src/test/resources/steps/start.txt");
		Host host = new Host().launch();
		host.steps(Files.readAllLines(Paths.get(steps), StandardCharsets.UTF_8));
	}
}
