package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
	@Test
	public void titleMenuComesUp() throws Exception {
		Emu.start();
		Emu.waitFor(() -> GameSession.screenManager.currentScreen instanceof SplashScreen, 10000);
		Emu.pause(3000);
		System.out.println("screen " + GameSession.screenManager.screenId);
	}
}
