/*
 * Holds two soft-key slots, each showing one command label at a bottom corner of the screen.
 * setCommand puts a command in a slot chosen by its type and useSwappedKeys, and can start a
 * slide. A slide moves the label up from 16 pixels below its resting place as advanceSlides is fed
 * elapsed time. paint draws each label with a one-pixel shadow. The shared Command instances below
 * are built from Texts when the class initializes.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public class CommandBar {
	/**
	 * Picks which command type goes to slot 0: BACK when true, CANCEL when false; every other
	 * type goes to slot 1.
	 */
	public static boolean useSwappedKeys = true;
	/**
	 * These statics read Texts while the class initializes, so Texts.load must have run before
	 * CommandBar is first used.
	 */
	public static final Command menuCommand = new Command(Texts.getText(9, 0), Command.CANCEL, 0);
	public static final Command menuAltCommand = new Command(Texts.getText(9, 0), Command.CANCEL, 0);
	public static final Command exitCommand = new Command(Texts.getText(9, 1), Command.CANCEL, 0);
	public static final Command quitCommand = new Command(Texts.getText(9, 2), Command.CANCEL, 0);
	public static final Command doneCommand = new Command(Texts.getText(9, 3), Command.CANCEL, 0);
	public static final Command noCommand = new Command(Texts.getText(9, 21), Command.CANCEL, 0);
	public static final Command backCommand = new Command(Texts.getText(9, 17), Command.CANCEL, 0);
	public static final Command prevCommand = new Command(Texts.getText(9, 28), Command.CANCEL, 0);
	public static final Command wearCommand = new Command(Texts.getText(9, 7), Command.BACK, 2);
	public static final Command takeOffCommand = new Command(Texts.getText(9, 35), Command.BACK, 2);
	public static final Command separatorCommand = new Command(" - ", Command.CANCEL, 1);
	public static final Command pauseCommand = new Command(Texts.getText(9, 4), Command.CANCEL, 1);
	public static final Command selectCommand = new Command(Texts.getText(9, 4), Command.BACK, 0);
	public static final Command selectAltCommand = new Command(Texts.getText(9, 4), Command.BACK, 0);
	public static final Command helpCommand = new Command(Texts.getText(9, 5), Command.BACK, 0);
	public static final Command againCommand = new Command(Texts.getText(9, 6), Command.BACK, 0);
	public static final Command buyCommand = new Command(Texts.getText(9, 8), Command.BACK, 0);
	public static final Command playCommand = new Command(Texts.getText(9, 9), Command.BACK, 0);
	public static final Command enterCommand = new Command(Texts.getText(9, 10), Command.BACK, 0);
	public static final Command itemCommand = new Command(Texts.getText(9, 11), Command.BACK, 0);
	public static final Command eatCommand = new Command(Texts.getText(9, 12), Command.BACK, 0);
	public static final Command takeCommand = new Command(Texts.getText(9, 13), Command.BACK, 0);
	public static final Command turnOnCommand = new Command(Texts.getText(9, 14), Command.BACK, 0);
	public static final Command turnOffCommand = new Command(Texts.getText(9, 15), Command.BACK, 0);
	public static final Command openCommand = new Command(Texts.getText(9, 29), Command.BACK, 0);
	public static final Command closeCommand = new Command(Texts.getText(9, 30), Command.BACK, 0);
	public static final Command watchCommand = new Command(Texts.getText(9, 31), Command.BACK, 0);
	public static final Command stopCommand = new Command(Texts.getText(9, 32), Command.BACK, 0);
	public static final Command lightCommand = new Command(Texts.getText(9, 33), Command.BACK, 0);
	public static final Command darkCommand = new Command(Texts.getText(9, 34), Command.BACK, 0);
	public static final Command startCommand = new Command(Texts.getText(9, 16), Command.BACK, 0);
	public static final Command exitAltCommand = new Command(Texts.getText(9, 1), Command.BACK, 0);
	public static final Command continueCommand = new Command(Texts.getText(9, 18), Command.BACK, 0);
	public static final Command yesCommand = new Command(Texts.getText(9, 20), Command.BACK, 0);
	public static final Command okCommand = new Command(Texts.getText(9, 19), Command.BACK, 0);
	public static final Command adoptCommand = new Command(Texts.getText(9, 22), Command.BACK, 0);
	public static final Command wakeUpCommand = new Command(Texts.getText(9, 23), Command.BACK, 0);
	public static final Command useCommand = new Command(Texts.getText(9, 24), Command.BACK, 0);
	public static final Command pickCommand = new Command(Texts.getText(9, 25), Command.BACK, 0);
	public static final Command questCommand = new Command(Texts.getText(9, 26), Command.BACK, 0);
	public static final Command nextCommand = new Command(Texts.getText(9, 27), Command.BACK, 0);
	/**
	 * commands, labels and the two slide arrays are all indexed by slot: 0 is drawn at the left, 1
	 * at the right.
	 */
	public Command[] commands;
	public int[] slideOffsets;
	public int[] slideFractions;
	public String[] labels;
	public boolean dirty;

	public CommandBar() {
		reset();
	}

	/**
	 * New arrays empty both slots and stop any slide in progress.
	 */
	public void reset() {
		dirty = false;
		commands = new Command[2];
		labels = new String[2];
		slideOffsets = new int[2];
		slideFractions = new int[2];
	}

	public void clearSlot(int slot) {
		commands[slot] = null;
		labels[slot] = null;
	}

	public void clearCommand(Command command) {
		// Empties the slot that this command type maps to, even when another command of that type
		// sits there.
		clearSlot(command.getCommandType() == (useSwappedKeys ? Command.BACK : Command.CANCEL) ? 0 : 1);
	}

	public void setCommand(Command command, boolean animate) {
		// With useSwappedKeys true, a BACK command such as selectCommand goes to slot 0 (left),
		// and a CANCEL command such as menuCommand goes to slot 1 (right).
		int slot = command.getCommandType() == (useSwappedKeys ? Command.BACK : Command.CANCEL) ? 0 : 1;
		// Setting the same instance again returns early, so its slide does not restart.
		if (commands[slot] == command) {
			return;
		}

		commands[slot] = command;
		labels[slot] = command.getLabel();
		if (animate) {
			startSlide(slot);
		}

	}

	public void addCommand(Command command) {
		setCommand(command, true);
	}

	/**
	 * Reads only indexes 0 and 1, so the array needs at least two entries; a null entry leaves its
	 * slot as it is.
	 */
	public void setCommands(Command[] commands) {
		for (int i = 0; i < 2; ++i) {
			if (commands[i] != null) {
				setCommand(commands[i], true);
			}
		}

	}

	public void startSlide(int slot) {
		// Offset is in pixels below the resting line; fraction collects time until the next
		// 1-pixel step.
		slideOffsets[slot] = 16;
		slideFractions[slot] = 0;
	}

	public void startAllSlides() {
		for (int i = 0; i < 2; ++i) {
			startSlide(i);
		}

	}

	public void setSlideAll(int value) {
		for (int i = 0; i < 2; ++i) {
			slideOffsets[i] = value;
			slideFractions[i] = 0;
		}

	}

	/**
	 * Each 12 units of delta raise a sliding label by one pixel; the remainder carries over.
	 * Example: offset 16, fraction 0, delta 30 gives fraction 30, then two steps, leaving offset
	 * 14 and fraction 6. Offsets stop at 0.
	 */
	public void advanceSlides(int delta) {
		for (int i = 0; i < 2; ++i) {
			if (slideOffsets[i] > 0) {
				for (slideFractions[i] += delta; slideOffsets[i] > 0 && slideFractions[i] >= 12; --slideOffsets[i]) {
					slideFractions[i] -= 12;
				}
			}
		}

	}

	public void paint(Graphics graphics) {
		for (int i = 0; i < 2; ++i) {
			if (commands[i] != null) {
				graphics.setFont(GameSession.smallFont);
				String label = labels[i];
				if (label != null) {
					graphics.setColor(0);
					// Slot 0 is anchored bottom-left near x 2 and slot 1 bottom-right near
					// viewWidth - 2; adding the slide offset to rawHeight pushes a sliding label
					// below the bottom edge.
					if (i == 0) {
						// Each label is drawn twice: a black copy offset down-right by 1 pixel as
						// a shadow, then white on top.
						graphics.drawString(label, 3, GameView.rawHeight + slideOffsets[i], Graphics.BOTTOM | Graphics.LEFT);
						graphics.setColor(16777215);
						graphics.drawString(label, 2, GameView.rawHeight + slideOffsets[i] - 1, Graphics.BOTTOM | Graphics.LEFT);
					} else {
						graphics.drawString(label, GameView.viewWidth - 1, GameView.rawHeight + slideOffsets[i], Graphics.BOTTOM | Graphics.RIGHT);
						graphics.setColor(16777215);
						graphics.drawString(label, GameView.viewWidth - 2, GameView.rawHeight + slideOffsets[i] - 1,
								Graphics.BOTTOM | Graphics.RIGHT);
					}
				}
			}
		}

	}
}
