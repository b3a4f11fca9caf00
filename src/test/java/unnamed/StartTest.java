package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
	@Test
	public void newGameEndsInTheHome() throws Exception {
		Emu.newGame();
		assertEquals(2, GameSession.screenManager.screenId);
	}
}
