/*
 * Keeps up to four Pet objects in a fixed array with a live count, and registers itself as a
 * static singleton next to the facade and resource loader that setup stores. enter either starts a
 * fresh list with one pet of mode 0 and makes it the facade's target, or hands off to the game's
 * load. Each frame, update ticks pets under map, screen and target rules. paint, paintSelected and
 * collect act only on pets whose mode equals the given one. add and remove keep the facade's
 * houses in step with the array, and readState and writeState serialize the pets followed by the
 * current target's index.
 */
package unnamed;

import game.Main;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public class ActorList {
  public static GameFacade facade;
  public static ResourceLoader resources;
  public static ActorList instance;
  private Pet[] pets = new Pet[4];
  private int petCount;

  public ActorList() {
    instance = this;
  }

  /**
   * Must run before enter, add or readState, since they all go through the static facade.
   */
  public void setup(GameFacade facade, ResourceLoader resources) {
    ActorList.facade = facade;
    ActorList.resources = resources;
    GameUtil.loadDefs();
  }

  /**
   * A new game resets only the count, so old slots are overwritten by later adds rather than
   * cleared.
   */
  public void enter(boolean newGame) {
    if (newGame) {
      petCount = 0;
      int maxCount = 1;
      int x = 8 * facade.countType(0);
      int y = 8 * facade.countType(0);
      for (int i = 0; i < maxCount; i++) {
        add(new Pet(0));
        x += 16;
      }
      facade.setTarget(get(0));
    } else {
      Main.instance.loadGame();
    }
  }

  public void clear() {
    pets = new Pet[4];
    petCount = 0;
  }

  /**
   * The caller must keep petCount below four. The house is placed on the facade before the pet
   * positions itself beside it.
   */
  public void add(Pet pet) {
    pets[petCount] = pet;
    facade.placeHouse(pet.house, false);
    pet.placeBesideHouse();
    petCount++;
  }

  /**
   * A pet ticks when its mode equals the map index and the screen id is not 17. The current target
   * and any mode 1 pet tick regardless, so a mode 0 pet on map 2 that is not the target is
   * skipped.
   */
  public void update(long dt, int screenMode) {
    int count = size();
    for (int i = 0; i < count; i++) {
      Pet pet = get(i);
      boolean shouldTick = true;
      if (facade.getMapIndex() != pet.mode)
        shouldTick = false;
      if (facade.getScreenId() == 17)
        shouldTick = false;
      if (pet == facade.getCurrentTarget())
        shouldTick = true;
      if (pet.mode == 1)
        shouldTick = true;
      if (shouldTick)
        pet.update(dt, screenMode);
    }
  }

  public void paint(Graphics g, int mode, int camX, int camY) {
    int count = size();
    for (int i = 0; i < count; i++) {
      Pet pet = get(i);
      if (mode == pet.mode) {
        pet.paintSelection(g, camX, camY);
      }
    }
  }

  /**
   * Appends matching pets from offset and returns the next free index. With offset 3 and two
   * matches it returns 5. The caller sizes out.
   */
  public int collect(int mode, Widget[] out, int offset) {
    int count = size();
    for (int i = 0; i < count; i++) {
      Pet pet = get(i);
      if (mode == pet.mode)
        out[offset++] = pet;
    }
    return offset;
  }

  public void paintSelected(Graphics g, int mode, int camX, int camY) {
    int count = size();
    for (int i = 0; i < count; i++) {
      Pet pet = get(i);
      if (mode != pet.mode)
        continue;
      // In mode 1 only the current target is drawn. Other modes draw every matching pet, body
      // first and then selection.
      if (mode == 1 && pet != facade.getCurrentTarget())
        continue;
      pet.paint(g, camX, camY);
      pet.paintSelection(g, camX, camY);
    }
  }

  public int countType(int mode) {
    int count = 0;
    for (int i = 0; i < petCount; i++) {
      if (pets[i] == null)
        continue;
      if (pets[i].mode == mode)
        count++;
    }
    return count;
  }

  public int size() {
    return petCount;
  }

  public Pet get(int i) {
    return pets[i];
  }

  public Pet find(int mode) {
    for (int i = 0; i < petCount; i++) {
      if (pets[i] == null)
        continue;
      if (pets[i].mode == mode)
        return pets[i];
    }
    return null;
  }

  /**
   * Pets on the target's own tile (distance 0) are skipped. Ties keep the earlier pet because the
   * comparison is strict. If no pet qualifies, nothing moves.
   */
  public void sendNearestPet(Actor target) {
    Pet nearest = null;
    int nearestDist = 999999;
    for (int i = 0; i < petCount; i++) {
      Pet pet = get(i);
      int dist = Pet.chebyshevDistance(pet.tileX, pet.tileY, target.tileX, target.tileY);
      if (dist != 0 && dist < nearestDist) {
        nearest = pet;
        nearestDist = dist;
      }
    }
    if (nearest != null)
      nearest.goToObject(target);
  }

  /**
   * The read order mirrors writeState: a count byte, each pet's data, then the target index byte.
   */
  public void readState(DataInputStream in) throws Exception {
    petCount = in.readByte();
    for (int i = 0; i < petCount; i++) {
      Pet pet = new Pet();
      pet.loadAll(in);
      facade.placeHouse(pet.house, true);
      pets[i] = pet;
    }
    // index of the pet that was the current target when saved
    Pet target = get(in.readByte());
    facade.setTarget(target);
  }

  public void writeState(DataOutputStream out) throws Exception {
    out.writeByte(petCount);
    for (int i = 0; i < petCount; i++) {
      Pet pet = get(i);
      pet.saveAll(out);
    }
    Pet target = facade.getCurrentTarget();
    int i = 0;
    // Stops at the current target's slot, so the target must be one of the stored pets.
    for (;
         target != pets[i];
         i++)
      ;
    out.writeByte(i);
  }

  /**
   * Swap-with-last removal does not keep order: removing A from [A,B,C] leaves [C,B].
   */
  public void remove(Pet pet, boolean retarget) {
    int i = 0;
    for (;
         pets[i] != pet;
         i++)
      ;
    // fill the gap with the last entry
    pets[i] = pets[petCount - 1];
    pets[petCount - 1] = null;
    petCount--;
    facade.removeHouse(pet.house);
    if (retarget) {
      // Makes the new last pet the target, so with retarget true at least one pet must remain.
      facade.setTarget(pets[petCount - 1]);
      // When the level's current pet is in mode 1, its house is activated and focused behind a
      // spinner. Otherwise the previous screen is restored.
      Pet player = GameSession.level.currentPet;
      if (player.mode == 1) {
        Main.canvas.startSpinner();
        SaveableEntity house = player.house;
        house.activate();
        GameSession.levelCache.focus = house;
      } else {
        GameSession.screenManager.restoreScreen();
      }
    }
  }
}
