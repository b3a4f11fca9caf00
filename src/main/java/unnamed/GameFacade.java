package unnamed;

import game.Main;

/**
 * Entry point handed to ActorList, Pet and the stadium games; each call goes to the part of the
 * game that does the work (current pet, world map, board, screens and sound).
 */
public class GameFacade {
	public ActorList actorList;
	public ResourceLoader resources;

	public void setContext(ActorList actorList, ResourceLoader resources) {
		this.actorList = actorList;
		this.resources = resources;
	}

	public void setTarget(Pet pet) {
		// Every later call through this facade sees this pet as current.
		GameSession.level.currentPet = pet;
	}

	public Pet getCurrentTarget() {
		return GameSession.level.currentPet;
	}

	/**
	 * Puts the pet's house on the town map: in place of the block at the house's saved tile when
	 * loaded, else in place of a free lot (type 0).
	 */
	public void placeHouse(SaveableEntity house, boolean loaded) {
		GameSession.level.moveBlock(GameSession.levelCache.getCachedLevel(), house, 0, loaded);
	}

	/**
	 * Takes the pet's house off the town map; a lot comes back in its place.
	 */
	public void removeHouse(SaveableEntity house) {
		BoardManager board = GameSession.level;
		MapLayer town = GameSession.levelCache.getCachedLevel();
		// Away from the town the blocks in hand are another map's: as moveBlock does, they are set
		// aside while the town's tiles change.
		Block[] held = board.blocks;
		int count = board.blockCount;
		// The same test runs before and after dropBlock; both must agree, or the held blocks are
		// not put back.
		if (GameSession.levelCache.level != town) {
			// An empty list with room for 100, so dropBlock edits only the town's blocks.
			board.blocks = new Block[100];
			board.blockCount = 0;
		}
		board.dropBlock(town, house, 0);
		if (GameSession.levelCache.level != town) {
			board.blocks = held;
			board.blockCount = count;
		}
	}

	public int countType(int mode) {
		return GameSession.actorList.countType(mode);
	}

	/**
	 * Index of the map now shown, which is also the mode of the pets on it; -1 before any map.
	 */
	public int getMapIndex() {
		// levelCache may still be null here; that and a missing level both give -1.
		MapLayer layer = GameSession.levelCache == null ? null : GameSession.levelCache.level;
		return layer == null ? -1 : layer.mapIndex;
	}

	public int getScreenId() {
		return GameSession.screenManager.screenId;
	}

	public void playSound(int id) {
		GameSession.soundPlayer.playSound(id);
	}

	public SaveableEntity createHouse(Pet pet) {
		return new SaveableEntity(pet);
	}

	public void setCollision(int x, int y, boolean set) {
		MapLayer.setCollision(x, y, set);
	}

	public boolean isPassable(int x, int y, int mode, boolean isPlayer) {
		return MapLayer.isFree(x, y, mode, isPlayer);
	}

	public void spawnParticles(int type, int gfx, Pet source, Pet target) {
		GameSession.level.spawnParticles(type, gfx, source, target);
	}

	public Actor findActor(int x, int y, int mode) {
		return GameSession.level.findActor(x, y, mode);
	}

	public int getActorCount() {
		return GameSession.level.actorCount;
	}

	/**
	 * The board's own array, not a copy; read it together with getActorCount().
	 */
	public Actor[] getActors() {
		return GameSession.level.actors;
	}

	public int getBlockCount() {
		return GameSession.level.blockCount;
	}

	/**
	 * The board's live array as well; read it together with getBlockCount().
	 */
	public Block[] getBlocks() {
		return GameSession.level.blocks;
	}

	/**
	 * Drops a state-0 actor where the pet stands.
	 */
	public void spawnPoo(Pet pet) {
		GameSession.level.addActor(new Actor(0, 0, pet.getScreenX(), pet.getSortY()));
	}

	/**
	 * Breeding: remembers both pets and opens hint 11, whose close leads to naming the baby. The
	 * first pet's house becomes the focus, which NameEntryScreen reads for the baby's house.
	 */
	public void startBreeding(Pet a, Pet b) {
		// Set before the hint opens, so it is in place when the hint closes.
		GameSession.levelCache.focus = a.house;
		Main.canvas.hints.setPets(a, b);
		Main.canvas.hints.openHint(11);
	}
}
