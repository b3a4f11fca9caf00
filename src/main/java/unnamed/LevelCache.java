package unnamed;

public class LevelCache {
	private MapLayer cachedLevel;
	public Widget widget;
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

	public void clearFocus() {
		widget = null;
	}

	/**
	 * Also makes the new cached layer the current level.
	 */
	public void resetLevel() {
		cachedLevel = new MapLayer(0);
		level = cachedLevel;
	}
}
