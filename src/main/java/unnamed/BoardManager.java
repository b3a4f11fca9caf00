/*
 * Keeps a level's live blocks and actors in two fixed 100-slot arrays, and loads a sortable tile
 * catalogue from resource records. Blocks come in through spawnFromGrid, which matches every map
 * cell against TILE_TABLE, and through addBlock, attachBlock, moveBlock and dropBlock. Actors come
 * in through addActor and the spawn methods. Removal takes two steps: removeActor,
 * removeActorsOfKind, refreshActors and placeBlock only set a finished or removed flag, and
 * removeDead later compacts the arrays and runs each object's cleanup. Most search and draw loops
 * skip flagged objects, so these stay inert until removeDead runs.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class BoardManager {
	/**
	 * Rows are looked up by position, and each row's first value equals its index. Null rows are
	 * types that no grid cell creates. spawnFromGrid reads value 1 as the map index the row
	 * belongs to, value 4 as flags (the 4 bit demands the same value in the other cell layer) and
	 * value 6 as the cell value to match. In the rows shown, values 2 and 3 multiply to the count
	 * of values from index 6 on; row 7, for example, has 3 by 3 and nine values.
	 */
	public static final int[][] TILE_TABLE = {
        {0, 0, 2, 2, 1, 0, 55, 56, 115, 116},
        {1, 0, 2, 2, 1, 0, 69, 70, 105, 106},
        {2, 0, 2, 2, 1, 0, 61, 62, 97, 98},
        {3, 0, 2, 2, 1, 0, 63, 64, 99, 100},
        {4, 0, 2, 2, 1, 0, 65, 66, 101, 102},
        {5, 0, 2, 2, 1, 0, 67, 68, 103, 104},
        {6, 0, 2, 2, 1, 0, 81, 82, 93, 94},
        {7, 0, 3, 3, 1, 0, 141, 142, 142, 142, 142, 142, 142, 142, 142},
        {8, 0, 2, 3, 1, 0, 144, 114, 113, 114, 113, 114},
        {9, 0, 1, 1, 1, 0, 143},
        {10, 0, 3, 2, 1, 0, 78, 79, 80, 90, 91, 92},
        null,
        null,
        {13, 5, 2, 2, 11, 0, -1, -1, -1, -1},
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        {22, 1, 3, 5, 137, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1},
        {23, 1, 5, 3, 8, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1},
        {24, 1, 4, 2, 137, 0, -1, -1, -1, -1, -1, -1, -1, -1},
        {25, 1, 3, 4, 393, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1},
        {26, 1, 2, 2, 9, 0, -1, -1, -1, -1},
        {27, 1, 2, 2, 9, 0, 1, 1, 1, 1},
        {28, 1, 3, 1, 24, 0, -1, -1, -1},
        {29, 1, 3, 3, 153, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1},
        {30, 1, 3, 2, 24, 0, -1, -1, -1, -1, -1, -1},
        {31, 1, 2, 2, 137, 0, -1, -1, -1, -1},
        {32, 1, 2, 3, 73, 0, -1, -1, -1, -1, -1, -1},
        {33, 1, 2, 3, 73, 0, -1, -1, -1, -1, -1, -1},
        {34, 1, 2, 3, 73, 0, -1, -1, -1, -1, -1, -1},
        {35, 1, 2, 5, 137, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1},
        {36, 1, 3, 3, 137, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1},
        {37, 0, 2, 2, 0, 0, 111, 112, 109, 110},
        {38, 0, 2, 2, 0, 0, 84, 1, 1, 1},
        {39, 4, 2, 2, 9, 0, -1, -1, -1, -1},
        {40, 4, 2, 2, 9, 0, -1, -1, -1, -1},
        {41, 4, 2, 2, 9, 0, -1, -1, -1, -1},
        {42, 4, 2, 2, 9, 0, -1, -1, -1, -1},
        {43, 4, 2, 2, 9, 0, -1, -1, -1, -1},
        {44, 0, 2, 2, 1, 0, 145, 146, 147, 148},
        {45, 0, 3, 3, 1, 0, 152, 153, 153, 153, 153, 153, 153, 153, 153},
        {46, 0, 2, 3, 1, 0, 149, 151, 150, 151, 150, 151},
        {47, 0, 1, 1, 1, 0, 154}
	};
	/**
	 * sortedTiles holds the parsed records ordered by field 8, and tileNames[i] names
	 * sortedTiles[i]. The sort in loadTileTable swaps both arrays together to keep that pairing.
	 */
	public int[][] sortedTiles; public String[] tileNames;
    public int tileCount;
	/**
	 * blockCount marks the used prefix of the 100 slots. addBlock does not check the bound, so
	 * callers must keep the count below 100 between removeDead calls.
	 */
	public Block[] blocks;
    public int blockCount;
    public TouchHandler selector = new TouchHandler();

    public Pet currentPet;
    /**
     * Order matters here: drawing runs from the end, and removeDead keeps the order except on
     * screen 1.
     */
    public Actor[] actors;
    public int actorCount;

    public BoardManager(){
        this.loadTileTable();
    }

    /**
     * Drops every block and flags each actor of nonzero level as finished, so only level 0 actors
     * survive the next removeDead.
     */
    public void refreshActors(){
        this.blockCount = 0;
        this.blocks = new Block[100];
        for (int i = 0; i < this.actorCount; i++){
            if (this.actors[i].level != 0) this.actors[i].finished = true;
        }
    }
    /**
     * Unlike refreshActors, this discards actors at once without calling their onCleanup, then
     * releases the shared Actor images.
     */
    public void reset(){
        this.blockCount = 0;
        this.blocks = new Block[100];
        this.actorCount = 0;
        this.actors = new Actor[100];
        Actor.releaseImages();
    }
    /**
     * Blocks are removed by moving the last block into the gap, so block order is not kept; the
     * i-- makes the loop test the moved block. Example: with blocks A, B, C and B removed, the
     * array becomes A, C, and C is tested at index 1.
     */
    public void removeDead(){
    	int i;
        Block block;
        for (i = 0; i < this.blockCount; i++){
            block = this.blocks[i];
            if (block != null && block.removed){
                if (i == this.blockCount - 1) this.blocks[i] = null;
                else {
                    this.blocks[i] = this.blocks[this.blockCount - 1];
                    this.blocks[this.blockCount - 1] = null;
                    i--;
                }
                this.blockCount--;
                block.onReset();
            }
        }

        for (i = 0; i < this.actorCount; i++){
            Actor actor = this.actors[i];
            if (actor != null && actor.finished) {
                // A parent finished here is removed in this same pass only if it sits later in the
                // array. One the loop has already passed stays until the next call.
                if (actor.parent != null) {
                    actor.parent.finished = true;
                }
                if (i == this.actorCount - 1){
                    this.actors[i] = null;
                }
                else {
                    // Off screen 1 the remaining actors shift down one slot, which keeps their
                    // order and so the draw order. On screen 1 the last actor is swapped into the
                    // gap instead.
                    if (GameSession.screenManager.screenId != 1){
                        int end = this.actorCount-1;
                        for (int j = i; j < end; j++){
                            this.actors[j] = this.actors[j+1];
                        }
                        this.actors[this.actorCount-1] = null;
                    }else{
                        this.actors[i] = this.actors[this.actorCount-1];
                        this.actors[this.actorCount-1] = null;
                    }
                    i--;
                }
                this.actorCount--;
                // Cleanup runs after the slot has been freed and the count lowered.
                actor.onCleanup();
            }
        }
    }

    /**
     * Tests every cell against every row of TILE_TABLE. A cell can match several rows and then
     * yields several blocks. The row index i becomes the block type.
     */
    public void spawnFromGrid(MapLayer layer){
        int width = layer.mapWidth;
        int height = layer.mapHeight;
        int length = TILE_TABLE.length;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int cell = layer.getCell(x, y, false);
                for (int i = 0; i < length; i++) {
                    int[] entry = TILE_TABLE[i];
                    // When the 4 flag is set in entry[4], the cell of the other layer (third
                    // argument true) must also equal entry[6]. Rows without the flag test only the
                    // plain cell.
                    if (entry != null && ((entry[4]&4)==0 || layer.getCell(x, y, true) == entry[6])) {
                        if (entry[1] == layer.mapIndex && cell == entry[6]) {
                            // Row 1 reuses an existing pet house instead of creating a new Block,
                            // so the pet list is searched for a house at this tile.
                            if (i == 1) {
                            	int petCount = GameSession.actorList.size();
                                SaveableEntity anchor = null;
                                for (int j = 0; j < petCount; j++) {
                                    anchor = GameSession.actorList.get(j).house;
                                    if (anchor.tileX == x && anchor.tileY == y) {
                                        break;
                                    }
                                }
                                // If no house sits at this tile, anchor still holds the last pet's
                                // house from the loop. Only an empty pet list leaves it null, and
                                // then nothing is added.
                                if (anchor != null) {
                                    this.addBlock(anchor);
                                }
                            } else {
                                this.addBlock(new Block(i, x, y));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Passing -1 as the state makes the search accept any state.
     */
    public Actor findActor(int posx, int posy, int type){
        return findActor(posx, posy, type, -1);
    }

    /**
     * Searches from the newest actor back, so when several actors match at one tile, the latest
     * added wins. type is compared with the actor's level.
     */
    public Actor findActor(int posx, int posy, int type, int state){
    	Actor actor = null;
        for (int i = this.actorCount-1; i >= 0; i--){
            actor = this.actors[i];
            if (actor.tileX == posx && actor.tileY == posy){
                if (actor.level == type && (state == -1 || actor.state == state) && !actor.finished) {
                    return actor;
                }
            }
        }
        return null;
    }
    /**
     * Runs in array order, skips finished actors and passes the ticket through unchanged.
     */
    public void updateActors(int ticket){
        for (int i = 0; i < this.actorCount; i++){
            Actor actor = this.actors[i];
            if (!actor.finished) actor.update(ticket);
        }
    }
    public int collectActors(int level, Widget[] out, int count){
        for (int i = this.actorCount-1; i >= 0; i--){
            Actor actor = this.actors[i];
            // Writes from index count onward and returns the next free index; out must have
            // room for every match.
            if (actor.level == level && !actor.finished && !actor.hasAnchor) out[count++] = actor;
        }
        return count;
    }

    /**
     * Walks from the last actor to the first, so earlier-added actors are painted later and end up
     * on top. Only actors without an anchor are drawn here; drawOverlayActors draws the anchored
     * ones in the same order.
     */
    public void drawActors(Graphics g, int level, int paramX, int paramY){
        for (int i = this.actorCount-1; i >= 0; i--){
            Actor actor = this.actors[i];
            if (actor.level == level && !actor.finished && !actor.hasAnchor) actor.paint(g, paramX, paramY);
        }
    }

    public void drawOverlayActors(Graphics g, int level, int paramX, int paramY){
        for (int i = this.actorCount-1; i >= 0; i--){
            Actor actor = this.actors[i];
            if (actor.level == level && !actor.finished && actor.hasAnchor) actor.paint(g, paramX, paramY);
        }
    }
    /**
     * Past 100 actors, the new actor is dropped without notice.
     */
    public void addActor(Actor actor){
        if (this.actorCount >= 100) return;
        this.actors[this.actorCount++] = actor;
    }
    /**
     * Only flags the actor. It stays in the array, ignored by the draw and search loops, until
     * removeDead.
     */
    public void removeActor(Actor actor){
        actor.finished = true;
    }
    public void removeActorsOfKind(int level){
        for (int i = 0; i < this.actorCount; i++){
            Actor actor = actors[i];
            if (actor.level == level) actor.finished = true;
        }
    }
    
    public void addBlock(Block block) {
        this.blocks[this.blockCount++] = block;
    }

    /**
     * The position is a free cell found from the block's pixel position, but the sprite comes from
     * parent. The actor is registered through GameSession.level rather than written straight into
     * this.actors.
     */
    public Actor spawnActorAt(Block block, Block parent, int state){
    	Vec2 p1 = MapLayer.findFreeCell(new Vec2(block.pixelX, block.pixelY), 0);
        Actor actor = parent.createSprite(p1.posX, p1.posY, state);
        GameSession.level.addActor(actor);
        return actor;
    }

    /**
     * On map 0 the old block is only flagged removed; on other maps its tiles are also restored.
     * In both cases a new block of the given type takes its position and is drawn.
     */
    public void dropBlock(MapLayer layer, Block block, int type){
        if (layer.mapIndex != 0) this.placeBlock(layer, block);
        else block.removed = true;
        Block local = new Block(type);
        local.copyPositionFrom(block);
        this.attachBlock(layer, local);
    }

    public void placeBlock(MapLayer layer, Block block){
        block.removed = true;
        layer.restoreTiles(block);
    }

    /**
     * Picks a random live block of the given type. The loop walks the blocks and returns a match
     * only when randomUpTo(1000) exceeds 950, wrapping to index 0 to go round again. If a first
     * pass finds no match, it returns null. Blocks earlier in the array get the first chance in
     * each round.
     */
    public Block pickBlock(int type){
        if (this.blockCount == 0) return null;
        int index = 0;
        boolean found = false;

        while (true) {
            if(this.blocks[index].removed || this.blocks[index].type != type){
                index++;
                if (index == this.blockCount){
                    if (found) index = 0;
                    else return null;
                }
            }else{
            	found = true;
                if (RenderUtil.randomUpTo(1000) > 950) return this.blocks[index];
                index++;
                if (index == this.blockCount) index = 0;
            }
        }
    }
    
    /**
     * Returns the first actor in array order that is not finished and has the given state. Unless
     * index is -1, its sourceBlock frame must also equal index.
     */
    public Actor findActorAt(int state, int index){
    	int i;
        for (i = 0; i < this.actorCount && (actors[i].finished || ((actors[i].state != state)
                        || (index != -1 && actors[i].sourceBlock.getFrame() != index))); i++);
        if (i == this.actorCount) return null;
        return this.actors[i];
    }
    
    /**
     * Returns the first live block of the type in array order, or null if there is none.
     */
    public Block findBlockOfType(int type) {
    	int index;
        for (index = 0; index < this.blockCount && (this.blocks[index].removed || this.blocks[index].type != type); index++);
        if (index == this.blockCount) return null;
        return this.blocks[index];
    }

    /**
     * needBackup comes down to this: the layer is not the cached level, or screen 14 is showing.
     */
    public void moveBlock(MapLayer layer, Block block, int targetType, boolean atSameTile){
        Block[] blocks = null;
        int count = 0;
        boolean needBackup = false;

        if (GameSession.levelCache.level == layer && (GameSession.levelCache.level != layer || GameSession.screenManager.screenId != 14)){
            needBackup = false;
        }else{
        	needBackup = true;
        }

        // The block list is saved and then rebuilt from the layer's grid, so the target is
        // searched among that layer's blocks.
        if (needBackup){
            count = this.blockCount;
            blocks = new Block[count];
            System.arraycopy(this.blocks, 0, blocks, 0, count);
            this.blockCount = 0;
            this.spawnFromGrid(layer);
        }
        
        Block target = null;
        
        if (atSameTile){
            for (int i = 0; i < this.blockCount; i++){
                Block candidate = this.blocks[i];
                if (candidate.tileX == block.tileX){
                    // With atSameTile set, the last block at the same x and y is taken. target must
                    // exist, or the next line fails.
                    if (candidate.tileY == block.tileY) target = this.blocks[i];
                }
            }
        }else{
            // Without atSameTile, the target is the first live block of targetType.
            target = findBlockOfType(targetType);
        }

        // The target gives up its tile, and the moved block is added and drawn at the target's
        // position.
        target.removed = true;
        block.setPosition(target.tileX, target.tileY);
        this.addBlock(block);
        layer.drawObjectTiles(block);

        // Restoring the saved list drops the temporary blocks, including the one just added. The
        // tiles drawn on the layer are all that remains of the move.
        if (needBackup){
            this.blockCount = count;
            System.arraycopy(blocks, 0, this.blocks, 0, count);
        }
    }

    public void attachBlock(MapLayer layer, Block block){
        this.addBlock(block);
        layer.drawObjectTiles(block);
    }

    /**
     * Example: a block at tileX 5 with width 2 and margin 1, against an obstacle at tileX 7 with
     * width 1, gives 4 < 8 and 8 > 7, which is a hit. With margin 0 the test 7 > 7 fails, and
     * there is no overlap. Null slots and flagged blocks are skipped.
     */
    public boolean collidesWithBlock(MapLayer layer, Block block, int margin, boolean columnsOnly){
        // A hit is a live block whose columns overlap, widened by margin; unless columnsOnly, rows too.
        for (int i = 0; i < this.blockCount; i++){
            Block obs = this.blocks[i];
            if (obs != null && !obs.removed
                && ((columnsOnly && block.tileX - margin < obs.tileX + obs.tileWidth && block.tileX + block.tileWidth + margin > obs.tileX) || (
                        !columnsOnly && block.tileX - margin < obs.tileX + obs.tileWidth && block.tileX + block.tileWidth + margin > obs.tileX 
                        && block.tileY - margin < obs.tileY + obs.tileHeight && block.tileY + block.tileHeight + margin > obs.tileY))){
                return true;
            }
        }
        return false;
    }
    
    public void redraw() {
    	this.redrawWith(false, this.currentPet);
    }
    
    public void redraw(boolean useHouse) {
    	this.redrawWith(useHouse, this.currentPet);
    }

    /**
     * The pet is moved to a free cell found from 8 units right of the block's centre, after the
     * cached focus has been cleared. A null block returns only after any screen change has already
     * been made.
     */
    public void redrawWith(boolean useHouse, Pet actor){
        Block block;
        // Leaving another screen switches to screen 1 and, unless useHouse is set, moves to
        // the player's focus block instead of the pet's house.
        if (GameSession.screenManager.screenId != 1) {
            GameSession.screenManager.changeScreen(1);
            if (!useHouse) {
                block = (Block) GameSession.levelCache.focus;
            } else {
                block = actor.house;
            }
        } else {
            block = actor.house;
        }
        if (block == null) return;
        
        Vec2 cell = new Vec2(block.getCenterX() + 8, block.getCenterY());
        GameSession.levelCache.clearFocus();
        cell = MapLayer.findFreeCell(cell, 0);
        actor.teleportTo(0, cell.posX, cell.posY);
    }
    
    /**
     * The given array is used as is. When redrawTiles is set, objs is copied into the layer's
     * tileIds just before block 2 is drawn, so blocks 0 and 1 are drawn over the old tile ids. If
     * slot 2 is null, no copy happens.
     */
    public void restoreBlocks(Block[] blocks, int count, MapLayer layer, boolean redrawTiles, int[] objs){
        this.blocks = blocks;
        this.blockCount = count;
        if (!redrawTiles) return;
        for (int i = 0; i < count; i++){
            Block block = blocks[i];
            if (block != null){
                if (i == 2) System.arraycopy(objs, 0, layer.tileIds, 0, objs.length);
                layer.drawObjectTiles(block);
            }
        }
    }
    
    /**
     * Parses every record listed for resource index 0 into at most 500 rows, trims the arrays to
     * tileCount, then bubble-sorts rows and names by field 8. Each pass moves the largest
     * remaining key to the end, so end shrinks by one, and a pass without swaps stops the loop
     * early. Equal keys are never swapped, so equal rows keep their load order. With zero rows,
     * end is -1, no pass body runs, and the first check returns.
     */
    public void loadTileTable(){
        int[][] rows = new int[500][];
        String[] names = new String[500];
        
        this.tileCount = 0;
        int resourceIndex = 0;
        int[] resources;
        resources = GameSession.resources.getRecordIds(resourceIndex);
        int resourceCount = resources.length;
        for (int i = 0; i < resourceCount; i++){
            parseTileLine(resources[i], rows, names);
        }
        this.sortedTiles = new int[this.tileCount][];
        this.tileNames = new String[this.tileCount];
        System.arraycopy(rows, 0, this.sortedTiles, 0, this.tileCount);
        System.arraycopy(names, 0, this.tileNames, 0, this.tileCount);
        
        if (this.tileCount == 1) return;
        
        int end = this.tileCount - 1;
        while(true){
        	boolean sorted = true;
        	for (int i = 0; i < end; i++){
        		if (this.sortedTiles[i][8] > this.sortedTiles[i+1][8]){
        			int[] temp2 = this.sortedTiles[i];
        			this.sortedTiles[i] = this.sortedTiles[i+1];
        			this.sortedTiles[i+1] = temp2;
        			String tempStr = this.tileNames[i];
        			this.tileNames[i] = this.tileNames[i+1];
        			this.tileNames[i+1] = tempStr;
        			sorted = false;
        		}
        	}
        	end--;
            if (end == 0 || sorted) return;
        }
    }
    /**
     * Splits the record on CR bytes and skips two bytes after each one, which fits CR LF line
     * ends. Each non-empty line needs at least eight commas: the first eight tokens become fields
     * 1 to 8 (hex when the token contains "0x"), field 0 is the record id and the rest of the line
     * is the name. Example: "5,0,1,2,3,4,5,6,Tree" gives {recordId,5,0,1,2,3,4,5,6} and "Tree".
     * With fewer commas, indexOf returns -1 and substring throws.
     */
    private boolean parseTileLine(int recordId, int[][] outData, String[] outNames){
    	byte[] data = GameSession.resources.readRecord(0, recordId);
        if (data == null) return false;
        int i = 0;
        while (true){
        	int lineEnd = i;
            while (lineEnd < data.length && data[lineEnd] != 13) lineEnd++;
            int comma = 0;
            if (lineEnd != i) {
                String recordString = new String(data, i, lineEnd - i);
                int[] fields = new int[9];
                fields[0] = recordId;
                int fieldStart = 0;
                for (int field = 1; field < 9; field++){
                	comma = recordString.indexOf(",", fieldStart);
                    String token = recordString.substring(fieldStart, comma);
                    if (token.indexOf("0x") != -1){
                        fields[field] = RenderUtil.parseHex(token);
                    }else{
                        fields[field] = Integer.valueOf(token);
                    }
                    fieldStart = (comma + 1);
                }
                outData[this.tileCount] = fields;
                outNames[this.tileCount++] = recordString.substring(comma + 1);
                i = lineEnd + 2;
            }else{
                i = lineEnd + 2;
            }
            if (i >= data.length) return true;
        }
    }

    /**
     * Collects the rows whose field 1 equals level, in sorted order. The OR sets the top eight
     * bits of fields 3 to 7 in the sortedTiles rows themselves, since matches holds the same
     * arrays, so calling again changes nothing further.
     */
    public int[][] tilesForLevel(int level){
        int[][] matches = new int[this.tileCount][];
        
        int index = 0;
        for (int i = 0; i < this.tileCount; i++){
            if (this.sortedTiles[i][1] == level){
                matches[index] = this.sortedTiles[i];
                for (int j = 3; j <= 7; j++) matches[index][j] |= -16777216;
                index++;
            }
        }
        int[][] result = new int[index][];
        System.arraycopy(matches, 0, result, 0, index);
        return result;
    }

    /**
     * Uses the same filter and order as tilesForLevel, so the two results line up index by index.
     */
    public String[] namesForLevel(int level){
        String[] names = new String[this.tileCount];

        int index = 0;
        for (int i = 0; i < this.tileCount; i++){
            if (this.sortedTiles[i][1] == level) names[index++] = this.tileNames[i];
        }
        String[] result = new String[index];
        System.arraycopy(names, 0, result, 0, index);
        return result;
    }

    /**
     * Blocks the calling thread for 100 ms after registering the actor, and swallows any
     * interrupt.
     */
    public Actor spawnActor(Block block, int state, int x, int y) {
        Actor actor = block.createSprite(x, y, state);
        GameSession.level.addActor(actor);
        try {
            Thread.sleep(100);
        } catch (Exception e) {}
        return actor;
    }

    /**
     * Plants the seed of the given store cell on a free 'S' spot near the pet's house: a growing
     * plant actor in states 38 to 41, by the seed's variant. Null when there is no spot.
     */
    public Actor craft(Pet pet, Block cell) {
        // The spawn point is multiplied by tileSizes[0] to give the position passed on. A seed
        // whose frame is 6, for example, yields state 38 + 2 = 40.
        Vec2 p = GameSession.levelCache.getCachedLevel().findSpawnPoint(pet.house);
        if (p == null) return null;
        return spawnActor(cell, 38 + cell.getFrame() % 4, p.posX * MapLayer.tileSizes[0], p.posY * MapLayer.tileSizes[0]);
    }

    /**
     * Adds count particles around source. Each is placed at a random offset within width by
     * height, centred on baseX and baseY, and starts later than the previous one by offset plus up
     * to duration. Example: type 37 makes 20 particles with offset 0, each delayed by a further
     * randomUpTo(25) and spread over the source's height. A nonzero gfx widens the default spread
     * to 40, but type 35 sets its own width of 8.
     */
    public void spawnParticles(int type, int gfx, Pet source, Pet actor){
        int offset = 250;
        int duration = 250;
        int height = 16;
        int width = 32;
        int baseX = 0;
        int baseY = 0;
        int count;
        if (gfx != 0){
            width = 40;
        }
        switch (type) {
            case 35:
                count = 3;
                baseX = -4;
                baseY = 32;
                offset = 750;
                duration = 0;
                width = 8;
                height = 6;
                break;
            case 36:
                count = 4;
                baseY = (source.height >> 1);
                break;
            case 37:
                count = 20;
                offset = 0;
                duration = 25;
                height = source.height;
                break;
            default:
            	count = 4;
            	break;
        }
        int widthHalf = width >> 1;
        int heightHalf = height >> 1;
        int delay = 0;
        for (int i = 0; i < count; i++) {
            Actor particle = new Actor(type, gfx, RenderUtil.randomUpTo(width) - widthHalf + baseX, RenderUtil.randomUpTo(height) - heightHalf + baseY);
            particle.delay = delay;
            delay += offset + RenderUtil.randomUpTo(duration);
            particle.attachTo(source, actor);
            GameSession.level.addActor(particle);
        }
    }
}
