/*
 * Shows the map around the current pet and passes touch and action input to it. The constructor
 * centres the cached MapLayer on the pet, spawns the level's actors and enables the HUD. Each tick
 * advances the camera, may send the pet somewhere and activates any released widget. paint draws
 * tiles, sorted actors and overlays, shifted below the HUD separator.
 */
package unnamed;

import game.Main;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.LayerManager;

public class MapScreen
implements Screen {
	/**
	 * Refilled on every paint; only the first spriteCount entries belong to the current frame.
	 */
	public Widget[] sprites = new Widget[100];
	public int spriteCount;
	public LayerManager layers = new LayerManager();
	public MapLayer camera;

	public MapScreen() {
		camera = GameSession.levelCache.getCachedLevel();

		GameSession.levelCache.level = camera;

		// Centres the camera on the pet, shifted into 16.16 fixed point.
		camera.setCameraPosition((GameSession.level.currentPet.getCenterX() - GameView.centerX) << 16, (GameSession.level.currentPet.getCenterY() - GameView.halfPlayHeight) << 16);

		layers.append(camera.tileLayer);
		layers.setViewWindow(0, 0, GameView.viewWidth, GameView.playHeight);
		GameSession.level.refreshActors();

		GameSession.level.spawnFromGrid(camera);

		GameSession.hud.setActive(true);

		Block sign = GameSession.level.findBlockOfType(9);

		if (sign != null) {
			sign.isEnabled = false;
		} else {
			// This branch dereferences the lookup directly, so a level without a type 9 block must
			// hold a type 47 block.
			GameSession.level.findBlockOfType(47).isEnabled = false;
		}

		camera.spawnActor(0);

		// Puts the selector 16 pixels left of and above the play area's centre; with viewWidth 240
		// its x is 104.
		GameSession.level.selector.setBounds((GameView.viewWidth >> 1) - 16, (GameView.playHeight >> 1) - 16, GameView.viewWidth, GameView.playHeight);

		if (GameSession.screenManager.screenId == 2) {
			GameSession.soundPlayer.playSound(2);
		}
	}
	public void onExit() {
	}
	public void addCommands(CommandBar bar) {
		bar.addCommand(CommandBar.menuCommand);
	}
	public void addMenuItems(Menu menu) {
	}
	public void onCommand(Command command) {
		Widget hovered = GameSession.level.selector.hovered;
		if (hovered != null && hovered.getCommand() == command) {
			GameSession.level.selector.tryPress(camera);
		}
	}
	public void onMenuItem(int keyCode) {
	}
	public void onResume() {
		camera.resetVelocity();
	}
	public void tick(int delta) {
		camera.update(delta);
		TouchHandler touch = GameSession.level.selector;
		// Camera coordinates are 16.16, so the shift gives map pixels, and adding half the view
		// moves from the top-left corner to the centre.
		if (camera.cameraState == 1 && GameView.actionPressed && !touch.isActive()) {
			// interact with the free cell nearest to the centre of the view
			Vec2 searchStart = new Vec2((camera.cameraX >> 16) + GameView.centerX, (camera.cameraY >> 16) + GameView.halfPlayHeight);
			Vec2 walkable = MapLayer.findFreeCell(searchStart, camera.mapIndex);

			GameSession.level.currentPet.sendTo(walkable.posX, walkable.posY);
		}

		Widget released = touch.takePrevious();
		if (released != null) {
			released.activate();
		}
		GameSession.level.selector.poll();
	}
	public void paint(Graphics g) {
		// Unary minus binds before the shift, so a camera at 100 << 16 gives a draw offset of
		// -100.
		int x = -camera.cameraX >> 16,
			y = -camera.cameraY >> 16;

		g.translate(0, Hud.separatorY);

		layers.paint(g, 0, 0);
		g.setClip(0, 0, camera.viewWidth, camera.viewHeight);

		// blink the health bar
		if ((Main.elapsedMillis % 500) > 250) {
			GameSession.level.currentPet.paintHealthBar(g, x, y);
		}
		GameSession.actorList.paint(g, camera.mapIndex, x, y);

		spriteCount = 0;

		spriteCount = GameSession.actorList.collect(camera.mapIndex, sprites, spriteCount);
		spriteCount = GameSession.level.collectActors(camera.mapIndex, sprites, spriteCount);
		GameSession.level.selector.sort(sprites, 0, spriteCount - 1);

		for (int count = 0; count < spriteCount; ++count) {
			sprites[count].paint(g, x, y);
		}

		GameSession.level.drawOverlayActors(g, 0, x, y);

		camera.paint(g);
		GameSession.level.selector.draw(g, x, y, camera);

		g.translate(0, -Hud.separatorY);
	}
}
