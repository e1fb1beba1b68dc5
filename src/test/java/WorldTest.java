import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest {
	@Before
	public void start() throws Exception {
		Game.start();
	}

	@Test
	public void a_tutorialEndsWhenItemZeroIsHome() {
		assertTrue(Progress.isTutorial());
		assertFalse(Menu.isUnlocked(0));
		Game.finishTutorial();
		assertFalse(Progress.isTutorial());
		assertEquals(0, Progress.step);
		assertTrue(Menu.isUnlocked(0));
		assertTrue(Progress.isCompleted(12));
	}
}
