/*
 * Runs a small state machine for picking and loading a pack. State 0 shows the entry menu, 1 lists
 * the packs that PackLoader reads, 3 loads the chosen pack on a background thread, 4 reports
 * success and 5 failure, and -1 leaves to screen 0. The state field is only assigned in setState,
 * which sets the message from MESSAGE_IDS, builds the list or panel and rebuilds the commands.
 * Back and OK follow NEXT_STATE, and tick polls the loader thread to move from state 3 to 4 or 5.
 */
package unnamed;

import game.Main;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public class LevelSelectScreen implements Screen {
    
    private int state = -1;
    private int lastIndex;
    private Menu list;
    /**
     * Read by tick and cleared by the loading thread, hence volatile.
     */
    private volatile Thread loader;
    private PackLoader packLoader;
    private int[] packSlots;
    private MessageBox panel;
    /**
     * Both arrays are indexed by state, so states run from 0 to 5. NEXT_STATE gives the state that
     * Back or OK leads to; for example, 3 goes back to 1 and 5 goes to 0.
     */
    public static final int[] MESSAGE_IDS = {1, 2, 3, 6, 8, 9};
    public static final int[] NEXT_STATE = {-1, 0, 0, 1, 1, 0};

    public LevelSelectScreen(int initialState){
        this.panel = new MessageBox(GameView.rawWidth >> 1, 0, GameView.viewWidth - 8, GameView.viewHeight - 8, 0, false, true, false, true);
        this.packLoader = new PackLoader();
        GameView.phase = 1;
        this.setState(initialState);
    }

    /**
     * States 4 and 5 reset the bar and show only OK; every other state adds Back.
     */
    public void addCommands(CommandBar commands){
        switch (this.state) {
            case 4:
            case 5:
                commands.reset();
                commands.addCommand(CommandBar.okCommand);
                return;
            default:
            	commands.addCommand(CommandBar.backCommand);
        }
    }
    public void addMenuItems(Menu menu) {}
    public void onCommand(Command command) {
        // Clearing loader on Back leaves a running load to finish without clearing it again. tick
        // stops polling once the state has left 3.
        if(command == CommandBar.backCommand || command == CommandBar.okCommand){
            if(this.loader != null){
                this.loader = null;
            }
            this.setState(NEXT_STATE[this.state]);
        }
    }
    /**
     * Key 1000 acts as Back. In states 0 and 1 any item advances, to state 1 and state 3; on
     * entering state 3 the selected row is read from the list, not from key.
     */
    public void onMenuItem(int key) {
        if (key == 1000) {
			this.onCommand(CommandBar.backCommand);
			return;
		}
        switch (this.state) {
            case 0:
                this.setState(1);
                break;
            case 1:
                this.setState(3);
                break;
            case 2:
                // For state 2 the key is used directly as an index into packSlots.
                GameSession.screenManager.changeScreen(15, new int[]{2, this.packSlots[key]});
                break;
        }
    }
    public void tick(int delta){
        // While loading, each tick polls the loader. Once the thread has cleared loader,
        // status set to 1 leads to state 4 and status set to 2 to state 5.
        if (this.state != 3) return;
        this.panel.setText(Texts.getText(15, MESSAGE_IDS[this.state]));
        if (this.loader != null) return;
        switch (this.packLoader.status) {
            case 1:
                this.setState(4);
                break;
            case 2:
                this.setState(5);
                break;
        }
    }
    public void paint(Graphics g){
        this.panel.paint(g);
        if (this.state == 3) RenderUtil.drawProgressBar(g, GameView.centerX, GameView.centerY, 0, this.packLoader.progress);
    }
    public void onExit(){}
    /**
     * Returning while in state 0 rebuilds its menu by setting the same state again.
     */
    public void onResume(){
        if (this.state == 0) this.setState(this.state);
    }
    public void buildList(){
        // Example: viewHeight 200 and contentHeight 40 give a list height of 200 - 56 - 16 = 128.
        list = Main.canvas.createPanel(GameView.centerY, GameView.viewHeight - (this.panel.contentHeight + 8 * 2) - 16);
    }
    public void clearList(){
        list = null;
        Main.canvas.closeMenu();
        Main.canvas.commands.reset();
    }
    public void setState(int newState){
    	Main.canvas.clearAndFlush();
        this.state = newState;
        // State 3 maps to message 6 and state 5 to message 9, by position in MESSAGE_IDS.
        if(newState != -1) this.panel.setText(Texts.getText(15, MESSAGE_IDS[newState]));
        
        switch (newState) {
            case -1:
                clearList();
                GameSession.screenManager.changeScreen(0);
                return;
            case 0:
                buildList();
                list.addTextItem(0, Texts.getText(15, 4));
                list.addLabeledItem(4);
                placePanel(false);
                break;
            case 1:
                buildList();
                // A null index counts as a failure and goes straight to state 5. Returning skips
                // this state's commands, since setState(5) has already added its own.
                this.packSlots = this.packLoader.readIndex();
                if(this.packSlots == null){
                    setState(5);
                    return;
                }else if(this.packSlots.length == 0){
                    clearList();
                    this.panel.setText(Texts.getText(15, 10));
                    Main.canvas.closeMenu();
                    placePanel(true);
                }else{
	                buildList();
	                for (int i = 0; i < this.packSlots.length; i++) {
	                	// Item ids are positions in packSlots, matching how state 2 and lastIndex
	                	// look slots up.
	                	String label = this.packLoader.getPackName(this.packSlots[i]) + " - " + this.packLoader.getPackPath(this.packSlots[i]);
	                    list.addTextItem(i, label);
	                }
	                placePanel(false);
                }
                break;
            case 3:
                // The selection must be read before clearList drops the list.
                this.lastIndex = list.selected;
                clearList();
                synchronized (Main.instance) {
                    // loader is assigned before start, so the thread's check against itself sees
                    // the new value.
                    this.loader = new Thread(){
                        public void run () {
                            try {
                            	packLoader.loadPack(packSlots[lastIndex]);
                            } catch (Exception e) {
                            	e.printStackTrace();
                            	// Any failure while loading reports status 2, so the next poll
                            	// goes to state 5.
                            	packLoader.status = 2;
                            }
                            // The thread clears loader itself, unless a later load has taken
                            // its place; tick waits for this before reading status.
                            if (loader == this) {
                                loader = null;
                            }
                        }
                    };
                }
                this.loader.start();
                placePanel(true);
                break;
            case 4:
                // After a successful load the tile catalogue is parsed again and queued sound is
                // stopped before the definitions are reloaded.
                if (GameSession.level != null) {
                	GameSession.level.loadTileTable();
                    if (GameSession.soundPlayer != null) {
                    	GameSession.soundPlayer.queueStop(true);
                    }
                }
                GameUtil.loadDefs();
                placePanel(true);
                break;
            case 5:
                placePanel(true);
                break;
        }
        addCommands(Main.canvas.commands);
    }
    public void placePanel(boolean blocking){
        if(blocking){
            this.panel.centerVertically = true;
            this.panel.setPosition(GameView.rawWidth >> 1, GameView.rawHeight >> 1);
            this.panel.showBorder = true;
        }else{
        	if (list != null) {
				this.panel.centerVertically = false;
				// Example: a list top of 100 and content height of 40 put the panel at 100 - 16 -
				// 40 = 44. A negative result is clamped to 0.
				int panelY = list.topY - 8 * 2 - this.panel.contentHeight;
				if (panelY < 0) {
					panelY = 0;
				}
				this.panel.setPosition(GameView.rawWidth >> 1, panelY);
				this.panel.showBorder = false;
			}
        }
    }
}
