package unnamed;

public class LevelCache {
	private MapLayer cachedLevel;
	public Widget focus;
	public MapLayer level;

	/**
	 * Each call replaces level; the cached level is untouched.
	 */
	public MapLayer createLevel(int id, Block[] blocks) {
		level = null;
		level = new MapLayer(id, blocks);
		return level;
	}

	public MapLayer createLevelById(int id) {
		level = null;
		// Only id 1 builds a layer; any other id leaves level null.
		switch (id) {
			case 1:
				level = new MapLayer(1);
				break;
		}

		return level;
	}

	public MapLayer getCachedLevel() {
		if (cachedLevel == null) {
			cachedLevel = new MapLayer(0);
		}

		return cachedLevel;
	}

	/**
	 * Called as a screen is left for the map. The focused building stays: each way into a building
	 * sets it anew, and the home's door reads it again after the wardrobe, whose exit enters the
	 * house while screen 7 is still current (so Block.activate does not set it).
	 */
	public void clearFocus() {
	}

	/**
	 * Also makes the new cached layer the current level.
	 */
	public void resetLevel() {
		cachedLevel = new MapLayer(0);
		level = cachedLevel;
	}
}
