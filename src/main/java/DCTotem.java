/*
 * Runs a menu-driven game shell as a state machine whose states are read from one binary resource.
 * Each frame, update either advances a startup loading step or carries out a pending move to
 * targetState. A move's resource work is split into single steps, one per frame, while paint shows
 * a progress bar. Once a state is entered, events from the GameScreen and the active Menu are
 * mapped through nextStates to the next target. A history stack supports back navigation. Keys are
 * ignored and painting switches to the progress screen while busy is set.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DCTotem extends GameMidlet {

	// === Runtime ===
	private boolean ready;
	/**
	 * Receives state hooks, menu callbacks and loading work; set by loadStateTree, so it is null
	 * until startup step 4 has run.
	 */
	private GameScreen board;
	/**
	 * Resource id of the state tree; buildNode, loadChoices and loadBranches reload the bytes from
	 * it and seek with offsets.
	 */
	private int resourceId;

	// === Linear state flow ===
	private int currentState = -1;
	/**
	 * Pending destination, or -1 for none; loadStateTree seeds it with the initial state so the
	 * first ready frame enters it.
	 */
	private int targetState = -1;
	/**
	 * Menu of the current state when that state is a node, otherwise null; cleared on every state
	 * change by clearNode.
	 */
	private Menu activeNode;

	// === Menu node data ===
	private int[] choices, branches;
	/**
	 * Menus built so far, indexed by state minus firstNode; a null slot is built again by
	 * buildNode when needed.
	 */
	private Menu[] nodes;
	/**
	 * Per node, a flat array of (key code, event) pairs from the node's select and back keys, or
	 * null if it has neither.
	 */
	private int[][] nodeLinks;

	// === Per-index lookups ===
	private int firstNode;
	/**
	 * States are numbered in three ranges: nodes [0, nodeCount), then choices, then branches; e.g.
	 * 40 nodes, 10 choices and 15 branches give 0–39, 40–49 and 50–64.
	 */
	private int nodeCount;
	private int choiceStart, choiceCount;
	private int branchStart, branchCount;
	/**
	 * Event index to state index; -1 means the event causes no move.
	 */
	private int[] nextStates;
	/**
	 * Resource group per state, or -1 for none; states that share a group share loaded art.
	 */
	private int[] groups;
	/**
	 * Byte position of each state's record in the state-tree data.
	 */
	private int[] offsets;
	private int[][] choiceTable;
	private int[][] branchTable;

	// === History stack of visited states ===
	private int[] history;
	/**
	 * Number of used entries in history; the array is sized to the total state count.
	 */
	private int historyDepth;
	/**
	 * Whether leaving the current state by a forward event should record it in history; set on
	 * entry from GameScreen.keepsHistory, and always false for branches.
	 */
	private boolean pushHistory;
	/**
	 * Set by a forward event and cleared by back; when set, a newly entered node selects its first
	 * item instead of keeping its old selection.
	 */
	private boolean jumpPending;

	// === Backdrop image for the loading overlay ===
	public static Image backdrop;

	// === Progress-bar loading engine ===
	private boolean busy;
	/**
	 * Total steps of the current load; with stepIndex it gives the progress percentage.
	 */
	private int stepCount;
	private int stepIndex;
	/**
	 * Steps spent loading the new group's art, done first, followed by reloadSteps state steps and
	 * then one step per pending node.
	 */
	private int swapSteps;
	private int reloadSteps;
	/**
	 * Node states to build during the current load, in ascending state order.
	 */
	private int[] pendingNodes;

	/** Per-frame update */
	public final void update(int dt) {
		try {
			if (!ready) {
				runLoadStep();
				return;
			} else {
				// A finished game overrides whatever target is pending: states 0 and 1 go to a
				// per-level screen, 2 to state 15 and 3 to state 30.
				if (board.getGameState() != GameState.STATE_NONE) {
					switch (board.getGameState()) {
						case 0:
						case 1:
							// the list may be another world's than the one played from: back goes to the map
							for (int i = historyDepth; --i >= 0; ) {
								if (history[i] == 15) {
									historyDepth = i + 1;
									break;
								}
							}
							// Levels map to descending states: level 0 goes to 16, level 1 to 25
							// and so on down to level 9 at 17.
							switch (board.getCurrentLevel()) {
							case 0:
								targetState = 16;
								break;
							case 1:
								targetState = 25;
								break;
							case 2:
								targetState = 24;
								break;
							case 3:
								targetState = 23;
								break;
							case 4:
								targetState = 22;
								break;
							case 5:
								targetState = 21;
								break;
							case 6:
								targetState = 20;
								break;
							case 7:
								targetState = 19;
								break;
							case 8:
								targetState = 18;
								break;
							case 9:
								targetState = 17;
								break;
							}
							break;
						case 2:
							targetState = 15;
							break;
						case 3:
							targetState = 30;
							break;
					}
				}
				// Loops so that a state that sets a new target on entry, such as a branch, is
				// followed in the same frame unless it needs loading steps.
				while (targetState != -1) {
					Display2.cleanup();
					if (!busy) {
						// every state change: the next screen shows its own soft keys
						Display2.clearSoftKeys();
					}

					if (currentState == 0 && targetState == 15) {
						Menu.restoreRequested = true;
					}
					// Entering one of states 55–64 from state 15 stores the matching level 0–9 for
					// the menu to pick up.
					if (currentState == 15 && (targetState == 55 || targetState == 56 || targetState == 57 ||
							targetState == 58 ||
							targetState == 59 || targetState == 60 || targetState == 61 || targetState == 62 ||
							targetState == 63 ||
							targetState == 64)) {
						switch (targetState) {
							case 55:
								Menu.pendingLevel = 0;
								break;
							case 56:
								Menu.pendingLevel = 1;
								break;
							case 57:
								Menu.pendingLevel = 2;
								break;
							case 58:
								Menu.pendingLevel = 3;
								break;
							case 59:
								Menu.pendingLevel = 4;
								break;
							case 60:
								Menu.pendingLevel = 5;
								break;
							case 61:
								Menu.pendingLevel = 6;
								break;
							case 62:
								Menu.pendingLevel = 7;
								break;
							case 63:
								Menu.pendingLevel = 8;
								break;
							case 64:
								Menu.pendingLevel = 9;
								break;
						}
					}
					if (!busy) {
						// Setup happens only once per move; afterwards busy stays true and each
						// frame falls into the else branch below.
						int oldGroup = currentState != -1 ? groups[currentState] : -1;
						int newGroup = groups[targetState];
						if (currentState != -1) {
							if (oldGroup != -1) {
								// Leaving a group whose art isn't shared with the new one unloads
								// it and drops every built menu of that group, so they are rebuilt
								// when next needed.
								if (oldGroup != newGroup && !GameScreen.sharesMenuArt(oldGroup, newGroup)) {
									board.unloadGroup(oldGroup, newGroup);
									for (int i = 0; i < groups.length; i++) {
										if (groups[i] == oldGroup && isNodeIndex(i)) {
											nodes[i - firstNode] = null;
										}
									}
								}
							} else if (isNodeIndex(currentState)) {
								nodes[currentState - firstNode] = null;
							}
							board.leaveState(currentState);
							clearNode();
						}
						stepCount = 0;
						swapSteps = 0;
						// Switching to a new group queues its unbuilt nodes that are either the
						// target or keep history; two passes are used because the array must be
						// sized before it is filled.
						if (newGroup != -1 && newGroup != oldGroup) {
							if (!GameScreen.sharesMenuArt(newGroup, oldGroup)) {
								swapSteps = board.getGroupLoadSteps(newGroup);
							}
							int needed = 0;
							for (int i = 0; i < groups.length; i++) {
								if (groups[i] == newGroup && isNodeIndex(i) && nodes[i - firstNode] == null && (i == targetState || GameScreen.keepsHistory(i))) {
									needed++;
								}
							}
							pendingNodes = new int[needed];
							int idx = 0;
							for (int i = 0; i < groups.length; i++) {
								if (groups[i] == newGroup && isNodeIndex(i) && nodes[i - firstNode] == null && (i == targetState || GameScreen.keepsHistory(i))) {
									pendingNodes[idx++] = i;
								}
							}
						} else {
							if (isNodeIndex(targetState) && nodes[targetState - firstNode] == null) {
								pendingNodes = new int[]{targetState};
							} else {
								pendingNodes = new int[0];
							}
						}
						reloadSteps = board.getStateLoadSteps(targetState);
						// Example: 3 group steps, 1 state step and 2 pending nodes give 6 steps.
						// Indexes 0–2 load the group, 3 enters the state, and 4–5 build the nodes.
						// If the total is 0, the move completes in this same frame.
						stepCount = swapSteps + reloadSteps + pendingNodes.length;
						if (stepCount > 0) {
							Display2.beginLoading();
							GameScreen.currentMusic = -1;
							stepIndex = 0;
							busy = true;
							// The overlay from state 54 is switched off, while states 31, 40 and
							// 11 paint their load on top of the backdrop.
							if (currentState == 54) {
								GameState.instance.setOverlay(false, null);
							}
							if (currentState == 31 || currentState == 40 || currentState == 11) {
								GameState.instance.setOverlay(true, backdrop);
							} else if (currentState == 0 && targetState == 2) {
								Display2.beginLoading();
								GameScreen.currentMusic = -1;
							}
							Display2.cleanup();
							return;
						}
					} else {
						if (stepIndex < stepCount) {

							// On the first step toward state 15 or any level screen 16–25, the
							// game state is prepared before anything is loaded.
							if ((targetState == 15 || targetState == 16 || targetState == 25 || targetState == 24 || targetState == 23 || targetState == 22 || targetState == 21 || targetState == 20 || targetState == 19 || targetState == 18 || targetState == 17) && stepIndex == 0) {
								GameState.instance.prepare();
							}
							if (stepIndex < swapSteps) {
								board.loadGroupStep(groups[targetState], stepIndex);
							} else if (stepIndex < swapSteps + reloadSteps) {
								board.enterState(targetState);
							} else {
								int ni = stepIndex - swapSteps - reloadSteps;
								buildNode(pendingNodes[ni]);
							}
							// Returning after each step spreads the load over frames so paint can
							// show the bar between steps.
							stepIndex++;
							return;
						}
						busy = false;
					}
					int prev = currentState;
					currentState = targetState;
					targetState = -1;
					// Entering a state already in history cuts the stack back to below it, so
					// going back through a state never leaves duplicates.
					for (int i = historyDepth; --i >= 0; ) {
						if (history[i] == currentState) {
							historyDepth = i;
							break;
						}
					}
					enterState(currentState);
					board.switchScreen(prev, currentState, activeNode);
					// A branch state decides at once, which sets targetState so the while loop
					// moves on again.
					if (branches != null) {
						applyBranch(currentState);
					}
				}
				dispatchTarget(board.update(currentState, dt));
				int[] action;
				if (activeNode != null && (action = activeNode.update(dt)) != null) {
					// A menu action is either [1, event], sent straight to dispatchTarget, or [0,
					// key code], matched against the node's key links before handleExit sees it.
					if (action[0] == 1) {
						dispatchTarget(action[1]);
					} else if (action[0] == 0) {
						int[] links = nodeLinks[currentState - firstNode];
						if (links != null) {
							for (int i = 0; i < links.length; i++) {
								// The condition's i++ steps over the key, so links[i] is its
								// paired event and the loop moves two slots per pair.
								if (links[i++] == action[1]) {
									dispatchTarget(links[i]);
								}
							}
						}
						handleExit(action[1]);
					}
				}
			}
		} catch (Exception ignored) {
		}
		// Paces frames to about 80 ms: dt 30 sleeps 50 ms. No sleep happens while loading, so
		// steps run back to back.
		int wait = 80 - dt;
		if (wait > 0 && !busy) {
			try {
				Thread.sleep(wait);
			} catch (Exception ignored) {
			}
		}
	}

	/** Steps through initialization: sprites -> soft keys -> styles -> scroll arrows -> state tree */
	private void runLoadStep() {
		// The first call only arms six steps. Calls at indexes 0–4 do the work, index 5 only
		// advances the bar, and the call after index 6 sets ready.
		if (!busy) {
			stepCount = 6;
			stepIndex = 0;
			busy = true;
		} else if (stepIndex < stepCount) {
			switch (stepIndex) {
				case 0:
					loadSprites();
					break;
				case 1:
					loadSoftKeys();
					break;
				case 2:
					loadStyles();
					break;
				case 3:
					loadArrows();
					break;
				case 4:
					// Creates the GameScreen and reads the tree, which also sets the initial
					// targetState.
					loadStateTree(65566, new GameScreen(this));
					break;
			}
			stepIndex++;
		} else {
			ready = true;
			busy = false;
		}
	}

	/** Loads base sprite data */
	private static void loadSprites() {
		Sprite.initialize();
		menuSprites = new Sprite(Sprite.load(851987), true);
		cursorSprites = new Sprite(Sprite.load(851985), true);
	}

	/** Loads background image */
	private static void loadBackdrop() {
		backdrop = Display2.loadImage(65549);
	}

	/** Builds the menus' scroll arrows, up and down */
	private static void loadArrows() {
		short[][] up = Sprite.fromIds(new int[]{1179688, 1179684, 1179686});
		short[][] down = Sprite.fromIds(new int[]{1179683, 1179679, 1179681});
		Menu.setArrows(new Sprite(up, true), new Sprite(down, true));
	}

	/** Shared sprite sets loaded at startup */
	public static Sprite menuSprites, cursorSprites;

	/** Style objects for menu text rendering */
	private Label titleStyle, textStyle;
	/** Default style fallback */
	public static Label defaultStyle;

	/** Creates and registers text/title styles */
	private void loadStyles() {
		try {
			Font titleFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			Font textFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
			// If either resource fails to load, the IOException is swallowed and the styles and
			// the menu defaults stay unset.
			titleStyle = new Label(Display2.loadImage(65540), Display2.loadResource(65541), titleFont, 0, -1);
			textStyle = new Label(Display2.loadImage(65538), Display2.loadResource(65539), textFont, 16777215, 0);
			defaultStyle = textStyle;
			Menu.setDefaultLabels(defaultStyle, titleStyle, textStyle);
		} catch (IOException ignored) {
		}
	}

	/** Per-frame paint */
	public final void paint(Graphics g) {
		try {
			// A single-step load skips the progress screen. The percentage is
			// stepIndex*100/stepCount, so step 3 of 6 paints 50.
			if (busy && stepCount > 1) {
				paintLoading(g, stepIndex * 100 / stepCount);
			} else {
				board.paintScreen(currentState, g);
				if (activeNode != null) {
					board.paintMenu(currentState, g, activeNode);
				}
			}
		} catch (Exception ignored) {
		}
	}

	/** Dispatches key event */
	public final void handleKey(int key, int type) {
		// While a load is running, keys reach neither the menu nor the board.
		if (busy) {
			return;
		}
		if (activeNode != null) {
			activeNode.keyEvent(key, type);
		}
		if (board != null) {
			board.keyEvent(currentState, key, type);
		}
	}

	/** Handles app state changes */
	public final void onStateChanged(int state) {
		if (board == null) {
			return;
		}
		// State 0 suspends the board and resets the menu while keeping its scroll position; state
		// 5 asks the board for a replay.
		if (state == 0) {
			board.onSuspend();
			if (activeNode != null) {
				activeNode.keepScrollPosition();
				activeNode.reset();
			}
		} else if (state == 5) {
			board.requestReplay();
		}
	}

	/** Loads the soft-key table: each key's label, icon and side */
	private static void loadSoftKeys() {
		// Layout: a count byte, then per key an id byte, a 4-byte label, a 4-byte icon and a side
		// byte, 10 bytes in all. A label of -1 (all bytes 0xFF) skips the entry.
		byte[] data = Display2.loadData(1179733);
		int count = data[0];
		int pos = 1;
		for (; count > 0; count--) {
			byte id = data[pos++];
			int label = (data[pos++] << 24) | (data[pos++] << 16) | ((data[pos++] << 8) + (data[pos++] & 255));
			int icon = (data[pos++] << 24) | (data[pos++] << 16) | ((data[pos++] << 8) + (data[pos++] & 255));
			byte side = data[pos++];
			if (label != -1) {
				Image img = null;
				// An icon is first tried as a sprite-rendered image and falls back to a plain
				// image; an icon of -1 leaves the key without one.
				if (icon != -1 && (img = Sprite.createImage(icon, 0, 1)) == null) {
					img = Display2.loadImage(icon);
				}
				Display2.registerSoftKey(id, label, img, side);
			}
		}
	}

	/** Loads the state tree and sets up its tables */
	private void loadStateTree(int resId, GameScreen screen) {
		resourceId = resId;
		board = screen;
		byte[] data = Display2.loadData(resId);
		int pos = 1;
		int i;
		int eventCount = data[0] & 255;
		nextStates = new int[eventCount];
		for (i = 0; i < eventCount; i++) {
			// Two bytes per event with a signed high byte, so 0xFFFF reads as -1, which means no
			// move.
			nextStates[i] = (data[pos++] << 8) | (data[pos++] & 255);
		}
		// One byte between the event table and the counts is skipped.
		pos++;
		firstNode = 0;
		nodeCount = data[pos++] & 255;
		choiceStart = firstNode + nodeCount;
		choiceCount = data[pos++] & 255;
		branchStart = choiceStart + choiceCount;
		branchCount = data[pos++] & 255;
		int total = nodeCount + choiceCount + branchCount;
		groups = new int[total];
		for (i = 0; i < total; i++) {
			// Group bytes are signed, so 0xFF gives -1, meaning no group.
			groups[i] = data[pos++];
		}
		offsets = new int[total];
		for (i = 0; i < total; i++) {
			offsets[i] = (data[pos++] << 8) | (data[pos++] & 255);
		}
		// The byte after the offsets is the initial state.
		targetState = data[pos] & 255;
		nodes = new Menu[nodeCount];
		nodeLinks = new int[nodeCount][];
		choiceTable = new int[choiceCount][];
		branchTable = new int[branchCount][];
		// Choice and branch tables are read now, while node menus are built later during loading
		// steps.
		for (i = 0; i < choiceCount; i++) {
			loadChoices(nodeCount + i);
		}
		for (i = 0; i < branchCount; i++) {
			loadBranches(nodeCount + choiceCount + i);
		}
		history = new int[nodeCount + branchCount + choiceCount];
		historyDepth = 0;
		pushHistory = false;
	}

	/** Clears current node data */
	private void clearNode() {
		activeNode = null;
		choices = branches = null;
		Display2.cleanup();
	}

	/** Enters state logic based on index type */
	private void enterState(int index) {
		// An index outside all three ranges is ignored.
		if (index < 0 || index >= nodeCount + branchCount + choiceCount) {
		} else if (index < nodeCount) {
			activateNode(index);
		} else if (index < nodeCount + choiceCount) {
			activateChoice(index);
		} else if (index < nodeCount + choiceCount + branchCount) {
			activateBranch(index);
		}
	}

	/** Checks if index is a node */
	private boolean isNodeIndex(int index) {
		int rel = index - firstNode;
		return rel >= 0 && rel < nodeCount;
	}

	/** Activates node and calls event hooks */
	private void activateNode(int index) {
		activeNode = nodes[index - firstNode];
		// After a forward move the node opens on its first item; after a back move it keeps its
		// previous selection.
		if (jumpPending) {
			activeNode.select(0);
		}
		// Phases 2 and 3 of applyMenuAction bracket the menu reset on each entry; phases 0 and 1
		// run once when the menu is built.
		board.applyMenuAction(index, activeNode, 2);
		activeNode.reset();
		board.applyMenuAction(index, activeNode, 3);
		pushHistory = GameScreen.keepsHistory(index);
	}

	/** Activates choice state */
	private void activateChoice(int index) {
		if (choiceTable[index - choiceStart] == null) {
			loadChoices(index);
		}
		choices = choiceTable[index - choiceStart];
		pushHistory = GameScreen.keepsHistory(index);
	}

	/** Activates branch index */
	private void activateBranch(int index) {
		// The table is normally filled by loadStateTree; this reload only covers a slot that was
		// left null.
		if (branchTable[index - branchStart] == null) {
			loadBranches(index);
		}
		branches = branchTable[index - branchStart];
		pushHistory = false;
	}

	/** Applies immediate branch decision */
	private void applyBranch(int index) {
		// Both entries are event indices; a stored 255 became -1, which dispatchTarget ignores.
		if (board.canProceed(index)) {
			dispatchTarget(branches[0]);
		} else {
			dispatchTarget(branches[1]);
		}
	}

	/** Builds and constructs a menu node */
	private void buildNode(int index) {
		// Record layout: entry count, a byte, a byte, a style byte, a title string id, one image
		// or sprite reference, a header flag, then select and back key/event pairs, followed by
		// the entries.
		byte[] data = Display2.loadData(resourceId);
		int pos = offsets[index - firstNode];
		Menu menu = new Menu();
		board.applyMenuAction(index, menu, 0);
		Vector linkList = new Vector();
		byte count = data[pos++];
		Image[][] iconOut = new Image[1][];
		Sprite[] spriteOut = new Sprite[1];
		boolean[] fmtOut = new boolean[1];
		GameScreen.initMenu(index, menu, data[pos++], count, data[pos++]);
		GameScreen.setStyle(index, menu, data[pos++]);
		String title = Display2.getString(((data[pos++] << 24) | (data[pos++] << 16) | ((data[pos++] << 8) + (data[pos++] & 255))));
		fmtOut[0] = false;
		pos = readSprites(data, pos, 1, iconOut, spriteOut, fmtOut);
		Image headerIcon = iconOut[0] == null ? null : iconOut[0][0];
		Sprite headerSprite = spriteOut[0];
		boolean hasSprites = fmtOut[0];
		byte headerFlag = data[pos++];
		if (hasSprites) {
			if (title != null || headerSprite != null) {
				GameScreen.setSpriteTitle(menu, title, headerSprite, headerFlag);
			}
		} else if (title != null || headerIcon != null) {
			GameScreen.setImageTitle(menu, title, headerIcon, headerFlag);
		}
		byte selectKey = data[pos++];
		int selectEvent = data[pos++] & 255;
		// An event byte of 255 means the key has no link, although its key code is still set on
		// the menu.
		if (selectEvent != 255) {
			linkList.addElement(new int[]{selectKey, selectEvent});
		}
		GameScreen.setKeyCode(menu, selectKey, 0);
		byte backKey = data[pos++];
		int backEvent = data[pos++] & 255;
		if (backEvent != 255) {
			linkList.addElement(new int[]{backKey, backEvent});
		}
		GameScreen.setKeyCode(menu, backKey, 1);
		for (int i = 0; i < count; i++) {
			byte type = data[pos++];
			switch (type) {
				case 0: {
					String text = Display2.getString(((data[pos++] << 24) | (data[pos++] << 16) | ((data[pos++] << 8) + (data[pos++] & 255))));
					fmtOut[0] = false;
					pos = readSprites(data, pos, 3, iconOut, spriteOut, fmtOut);
					Image[] icons = iconOut[0];
					Sprite sprites = spriteOut[0];
					boolean entryHasSprites = fmtOut[0];
					int code = data[pos++] & 255;
					if (code == 255) {
						code = -1;
					}
					if (entryHasSprites) {
						board.addSpriteEntry(index, menu, i, type, text, sprites, code);
					} else {
						board.addImageEntry(index, menu, i, type, text, icons, code);
					}
					break;
				}
				case 1: {
					String listTitle = Display2.getString(((data[pos++] << 24) | (data[pos++] << 16) | ((data[pos++] << 8) + (data[pos++] & 255))));
					fmtOut[0] = false;
					int labelPos = readSprites(data, pos, 4, iconOut, spriteOut, fmtOut);
					Image[] listIcons = iconOut[0];
					Sprite listSprites = spriteOut[0];
					boolean listHasSprites = fmtOut[0];
					int labelCount = data[labelPos++] & 255;
					String[] labels = new String[labelCount];
					for (int j = 0; j < labelCount; j++) {
						labels[j] = Display2.getString(((data[labelPos++] << 24) | (data[labelPos++] << 16) | ((data[labelPos++] << 8) + (data[labelPos++] & 255))));
					}
					// Starting from the first reference set's flag forces the value references
					// into sprite mode whenever the header references used sprites, because
					// readSprites only ORs the flag in.
					fmtOut[0] = listHasSprites;
					pos = readSprites(data, labelPos, labelCount, iconOut, spriteOut, fmtOut);
					Image[] valueIcons = iconOut[0];
					Sprite valueSprites = spriteOut[0];
					boolean valuesHaveSprites = fmtOut[0];
					int code = data[pos++] & 255;
					if (code == 255) {
						code = -1;
					}
					if (valuesHaveSprites) {
						board.addSpriteList(index, menu, i, listTitle, listSprites, labels, valueSprites, code);
					} else {
						board.addImageList(index, menu, i, listTitle, listIcons, labels, valueIcons, code);
					}
					break;
				}
				case 2: {
					String rangeTitle = Display2.getString(((data[pos++] << 24) | (data[pos++] << 16) | ((data[pos++] << 8) + (data[pos++] & 255))));
					fmtOut[0] = false;
					pos = readSprites(data, pos, 4, iconOut, spriteOut, fmtOut);
					Image[] rangeIcons = iconOut[0];
					Sprite rangeSprites = spriteOut[0];
					boolean rangeHasSprites = fmtOut[0];
					int value = data[pos++] & 255;
					int max = data[pos++] & 255;
					int code = data[pos++] & 255;
					if (code == 255) {
						code = -1;
					}
					if (rangeHasSprites) {
						board.addSpriteRange(index, menu, i, rangeTitle, rangeSprites, value, max, code);
					} else {
						board.addImageRange(index, menu, i, rangeTitle, rangeIcons, value, max, code);
					}
					break;
				}
				case 3: {
					// Entry is read past without being added to the menu
					pos++;
					Display2.getString(((data[pos++] << 24) | (data[pos++] << 16) | ((data[pos++] << 8) + (data[pos++] & 255))));
					Display2.getString(((data[pos++] << 24) | (data[pos++] << 16) | ((data[pos++] << 8) + (data[pos++] & 255))));
					fmtOut[0] = false;
					pos = readSprites(data, pos, 3, iconOut, spriteOut, fmtOut);
					pos += 2;
					break;
				}
				case 4: {
					String sprTitle = Display2.getString(((data[pos++] << 24) | (data[pos++] << 16) | ((data[pos++] << 8) + (data[pos++] & 255))));
					fmtOut[0] = false;
					pos = readSprites(data, pos, 1, iconOut, spriteOut, fmtOut);
					Image[] sprIcons = iconOut[0];
					Sprite sprSprite = spriteOut[0];
					if (fmtOut[0]) {
						// These entries are added as type 1 with no code.
						board.addSpriteEntry(index, menu, i, 1, sprTitle, sprSprite, -1);
					} else {
						board.addImageEntry(index, menu, i, 1, sprTitle, sprIcons, -1);
					}
					break;
				}
			}
		}
		board.applyMenuAction(index, menu, 1);
		GameScreen.layoutMenu(menu);
		menu.select(0);
		nodes[index - firstNode] = menu;
		int[] linkCache = null;
		if (linkList.size() > 0) {
			// Links are flattened to [key, event, key, event, ...] for the pair walk in update.
			linkCache = new int[linkList.size() * 2];
			for (int i = 0; i < linkList.size(); i++) {
				int[] link = (int[]) linkList.elementAt(i);
				linkCache[i * 2] = link[0];
				linkCache[i * 2 + 1] = link[1];
			}
		}
		nodeLinks[index - firstNode] = linkCache;
	}

	/**
	 * Reads optional array of image or sprite formats encoded in data stream
	 */
	private static int readSprites(byte[] data, int pos, int count, Image[][] icons, Sprite[] sprites, boolean[] flag) {
		icons[0] = null;
		sprites[0] = null;
		int[] ids = new int[count];
		int[] modes = new int[count];
		for (int i = 0; i < count; i++) {
			ids[i] = (data[pos++] << 24) | (data[pos++] << 16) | ((data[pos++] << 8) + (data[pos++] & 255));
			modes[i] = data[pos++];
			flag[0] |= (modes[i] == 2 || modes[i] == 3);
		}
		if (flag[0]) {
			short[][] defs = new short[count][];
			for (int i = 0; i < count; i++) {
				defs[i] = Sprite.load(ids[i]);
			}
			sprites[0] = new Sprite(defs, true);
		} else {
			for (int i = 0; i < count; i++) {
				Image img = null;
				if (modes[i] == 0) {
					img = Display2.loadImage(ids[i]);
				} else if (modes[i] == 1) {
					img = Sprite.createImage(ids[i], 0, 1);
				}
				if (img != null) {
					if (icons[0] == null) {
						icons[0] = new Image[count];
					}
					icons[0][i] = img;
				}
			}
		}
		return pos;
	}

	/** Loads a choice option set */
	private void loadChoices(int index) {
		byte[] data = Display2.loadData(resourceId);
		// Since firstNode is 0, choiceStart equals nodeCount, so this offset index equals index
		// itself.
		int pos = offsets[nodeCount + (index - choiceStart)];
		// A count byte followed by one event byte per choice, with 255 meaning none.
		int count = data[pos++] & 255;
		int[] table = new int[count];
		for (int i = 0; i < count; i++) {
			table[i] = data[pos++] & 255;
			if (table[i] == 255) {
				table[i] = -1;
			}
		}
		choiceTable[index - choiceStart] = table;
	}

	/** Loads a branch pair */
	private void loadBranches(int index) {
		byte[] data = Display2.loadData(resourceId);
		int pos = offsets[nodeCount + choiceCount + (index - branchStart)];
		int[] table = new int[2];
		table[0] = data[pos++] & 255;
		table[1] = data[pos] & 255;
		if (table[0] == 255) {
			table[0] = -1;
		}
		if (table[1] == 255) {
			table[1] = -1;
		}
		branchTable[index - branchStart] = table;
	}

	/** Dispatches resolved target action */
	private void dispatchTarget(int target) {
		// Codes: -1 does nothing, -2 sends the first choice of the current choice state, -3 goes
		// back, and any value from 0 up is an event index.
		if (target == -1) {
		} else if (target == -2) {
			if (choices != null && choices.length > 0) {
				dispatchTarget(choices[0]);
			}
		} else if (target == -3) {
			jumpPending = false;
			// Going back pops the top of history; this expects historyDepth to be above zero.
			targetState = history[--historyDepth];
		} else {
			if (target >= 0) {
				int next = nextStates[target];
				if (next != -1) {
					jumpPending = true;
					targetState = next;
					// Example: in state 3, which keeps history, event 7 mapping to state 12 pushes
					// 3 and targets 12. The board is told of the event even when it causes no
					// move.
					if (pushHistory) {
						history[historyDepth++] = currentState;
					}
				}
				board.onEvent(target);
			}
		}
	}

	/** Handles exit event codes */
	private void handleExit(int event) {
		// Event 5 always goes back, and event 1 goes back only in states 26 and 28. This runs
		// after the link lookup, so its target is the one that stands.
		if (event == 5 || (event == 1 && (currentState == 28 || currentState == 26))) {
			dispatchTarget(-3);
		}
	}

	/**
	 * Creates a new Menu option block.
	 *
	 * @return a fresh menu instance
	 */
	public final Menu createOptions() {
		return new Menu();
	}

	/** Deregisters all active menu nodes */
	public final void clearNodes() {
		// Dropped menus are rebuilt by buildNode on a later move, so they pick up the current
		// resources.
		for (int i = 0; i < nodes.length; i++) {
			nodes[i] = null;
		}
	}

	/**
	 * Switches the language and reloads the soft keys and backdrop
	 *
	 * @param language index into Display2.getChoices()
	 */
	public final void switchLanguage(int language) {
		// The nodes array exists only after loadStateTree, which has run once ready is set.
		if (ready) {
			clearNodes();
		}
		Display2.switchResources(language);
		loadSoftKeys();
		loadBackdrop();
	}

	/** Paints progress or transition overlay */
	public final void paintLoading(Graphics g, int pct) {
		// State 54 paints only its overlay, with no bar.
		if (currentState == 54) {
			GameState.instance.paintOverlay(g, false, null, true);
			return;
		}

		if (currentState == 31 || currentState == 40 ||
				currentState == 47 || currentState == 11) {
			g.setColor(5198312);
		} else {
			g.setColor(0xffffff);
		}

		g.fillRect(0, 0, Display2.getWidth(), Display2.getHeight());

		int progressWidth = Display2.getWidth() >> 1;
		int progressTotal = Display2.getWidth();
		int progressHeight = Display2.getHeight() >> 6;
		// Shift binds looser than minus, so this is (width - barWidth) / 2; e.g. a 240×320 screen
		// gives a 120×5 bar at (60, 157), and 50% fills 119*50/100 = 59 px.
		int progressX = Display2.getWidth() - progressWidth >> 1;
		int progressY = Display2.getHeight() - progressHeight >> 1;
		int progressFill = (progressWidth - 1) * pct / 100;
		int progressVal = progressTotal * pct / 100;

		// These states hand the progress to the overlay and paint it over the backdrop instead of
		// drawing the bar.
		if (currentState == 31 || currentState == 40 || currentState == 47 || currentState == 11) {
			GameState.instance.progressValue = progressVal;
			GameState.instance.progressMax = Display2.getWidth();
			GameState.instance.paintOverlay(g, true, backdrop, false);
		} else {
			g.setColor(0);
			// Bars under 4 px tall are drawn 3 px taller so they stay visible.
			if (progressHeight < 4) {
				g.drawRect(progressX, progressY, progressWidth, progressHeight + 3);
				g.setColor(13395456);
				g.fillRect(progressX + 1, progressY + 1, progressFill, progressHeight + 2);
			} else {
				g.drawRect(progressX, progressY, progressWidth, progressHeight);
				g.setColor(13395456);
				g.fillRect(progressX + 1, progressY + 1, progressFill, progressHeight - 1);
			}
		}
	}


}
