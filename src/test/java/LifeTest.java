/*
 * Checks that pausing the MIDlet holds the game loop and starting it again lets it run, then holds
 * the loop again for later tests.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class LifeTest {
	@Test
	public void pauseAppHoldsTheLoopAndStartAppResumesIt() throws Exception {
		Game.start();
		MV midlet = (MV) MIDletBridge.getCurrentMIDlet();
		midlet.pauseApp();
		assertTrue(GameCanvas.isPaused());
		midlet.startApp();
		Thread.sleep(200L);
		assertFalse(GameCanvas.isPaused());
		GameCanvas.pauseIfActive();
		Thread.sleep(100L);
	}
}
