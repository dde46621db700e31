/*
 * Runs the game loop as a task that queues itself again. startApp queues run with
 * Display.callSerially, and each run does one frame and queues itself again unless the app is
 * destroyed, or paused with no resume pending. callQueued prevents a second copy from being
 * queued. Subclasses receive onStateChanged code 2 after first-run loading, 1 on resume, 0 on
 * pause and 3 on destroy, and update receives a smoothed frame time.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

// Abstract game MIDlet that manages the main loop, input, pause/resume, etc.
public abstract class GameMidlet extends MIDlet implements Runnable { 
	private static GameMidlet instance;
	private static Thread thread;
	private long lastTimestamp;
	private int frameTimesIndex;
	/**
	 * Ring of the last eight raw frame durations in ms, indexed by frameTimesIndex;
	 * averageFrameTime holds the sum of these values, each capped at 500.
	 */
	private int[] frameTimes;
	private boolean started;
	private boolean initialized;
	private boolean destroyRequested;
	private boolean paused;
	private boolean resumeRequested;
	/**
	 * True while a run call is queued or the loop is running; read and written under this object's
	 * lock.
	 */
	private boolean callQueued;
	private static boolean ignoreNextFrame;
	private int averageFrameTime;

	public boolean destroyed;

	public abstract void paint(Graphics g);
	public abstract void update(int deltaTime);
	public abstract void handleKey(int keyCode, int type);
	public abstract void onStateChanged(int state);

	public GameMidlet() {
		instance = this;
		Display2.init(this);
		Display2.setActive(true);
	}

	public static GameMidlet getInstance() {
		return instance;
	}

	public Menu createOptions() {
		return new Menu();
	}

	public void run() {
		try {
			if (!initialized) {
				frameTimes = new int[8];
				resetFrameTimer();
				Display2.load();
				onStateChanged(2);
				initialized = true;
			}
			if (resumeRequested) {
				onStateChanged(1);
				Display2.setState(1);
				paused = false;
				resumeRequested = false;
				Display2.refresh();
			}
			// The subclass gets the eight-frame average, while the Display2 timer gets this
			// frame's raw duration unless skipNextFrameTiming asked to leave it out.
			if (!paused && !destroyed) {
				int averageTime = computeAverageFrameTime();
				if (!ignoreNextFrame) {
					Display2.getTimer().tick(getLastFrameTime());
				}
				
				ignoreNextFrame = false;
				update(averageTime);
				Display2.setState(2);
				Display2.refresh();
			}
			Thread.sleep(1L);
		}catch (Exception ex) {
		}finally {
			// decided under the lock: a resume that came during this frame keeps the loop going
			synchronized(this) {
				if (destroyed || paused && !resumeRequested) {
					callQueued = false;
				} else {
					Display.getDisplay(this).callSerially(this);
				}
			}
		}
            // Reached after destroyApp(false), for example through openUrl, so the MIDlet releases
            // its resources and notifies the platform itself.
            if (destroyed && !destroyRequested) {
				Display2.stopSounds();
				Display2.release();
				onStateChanged(3);
				notifyDestroyed();
			}
	}

	public void destroyApp(boolean requested) throws MIDletStateChangeException {
		Display2.stopSounds();
		Display2.release();
		destroyRequested = requested;
		destroyed = true;
		
		// Only a destroy requested by the platform reports state 3 here; otherwise run reports it.
		if (requested) {
			onStateChanged(3);
			try {
				if (thread != null) {
					thread.join();
					thread = null;
				}
			} catch (Exception ex) {
			}
		}
	}

	public void pauseApp() {
		if (!paused) {
			Display2.pause();
			Display2.stopSounds();
			onStateChanged(0);
			Display2.setState(0);
			paused = true;
		}
	}

	public void startApp() throws MIDletStateChangeException {
		if (!started) {
			synchronized(this) {
				if (!callQueued) {
					callQueued = true;
					Display.getDisplay(this).callSerially(this);
				}
			}
                        started = true;
		} else {
			// Resetting the timestamp keeps the paused interval out of the next frame's delta.
			lastTimestamp = System.currentTimeMillis();
			resumeRequested = true;
			synchronized(this) {
				// Queues only if the loop has stopped; a running loop picks up resumeRequested on
				// its next frame.
				if (paused && !callQueued) {
					callQueued = true;
					Display.getDisplay(this).callSerially(this);
				}
			}
		}
	}

	public final void resetFrameTimer() {
		lastTimestamp = System.currentTimeMillis();
		frameTimesIndex = 0;
		for (int i = 0; i < 8; i++) {
			frameTimes[i] = 40;
		}
		// Eight slots of 40 sum to 320, so the first average is 40 ms.
		averageFrameTime = 320;
	}

	// Sum of the last 8 frame times (each capped at 500 ms), divided by 8
	public final int computeAverageFrameTime() {
		long now = System.currentTimeMillis();
		int delta = (int) (now - lastTimestamp);
		lastTimestamp = now;
		// After a reset, a 100 ms frame gives 320 - 40 + 100 = 380 and returns 47; a 2000 ms frame
		// counts as 500, giving 780 and 97. The uncapped delta is still stored.
		averageFrameTime -= Math.min(frameTimes[frameTimesIndex], 500);
		averageFrameTime += Math.min(delta, 500);
		frameTimes[frameTimesIndex] = delta;
		frameTimesIndex = (frameTimesIndex + 1) & 7;
		return averageFrameTime >> 3;
	}

	public final int getLastFrameTime() {
		// The most recently written slot, wrapping from 0 back to 7; its value is uncapped.
		int index = frameTimesIndex - 1;
		if (index < 0) {
			index = 7;
		}
		return frameTimes[index];
	}

	public static void showScreen(Displayable screen) {
		Display.getDisplay(instance).setCurrent(screen);
	}

	public static boolean openUrl(String url) {
		boolean request = true;
		try {
			// A true result means the MIDlet must exit before the request is handled, so it
			// destroys itself; the method returns false only when an exception is thrown.
			if (instance.platformRequest(url)) {
				instance.destroyApp(false);
			}
		} catch (Exception ex) {
			request = false;
		}
		return request;
	}

	public static void skipNextFrameTiming() {
		// Only the Display2 timer tick of the next frame is skipped; the frame average is still
		// updated.
		ignoreNextFrame = true;
	}
}
