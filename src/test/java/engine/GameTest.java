/*
 * Plays the game end to end from JUnit. Each test calls bank0.main, spots the frame it opened, and
 * takes the bank0 instance held in the content pane's this$0 field. It then reads and writes that
 * instance's fields while the game thread keeps running. Keys go straight to the pane's first key
 * listener, and the current state is read by reflection from the pane's modes object. Every wait
 * is a poll that repeats an action every 20 ms for up to 20 seconds. stop runs after each test, so
 * a test that starts the game twice must call stop between the starts.
 */
package engine;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.Clip;
import javax.swing.JFrame;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the game as the jar does, under Xvfb, and plays it through its own key listener. */
class GameTest {

	/**
	 * Resource paths that data copies into a temporary folder. The leading slash is dropped there,
	 * so each copy keeps the same relative layout under that folder.
	 */
	static final String[] DATA = {"/gfxdata/GFX.png", "/gfxdata/gfx0.png", "/gfxdata/gfx1.png", "/gfxdata/gfx32.png",
			"/gfxdata/load.png", "/gfxdata/map16.m16", "/level/level105.sml", "/level/level106.sml"};

	/**
	 * Set by start; it stays null if no new frame appeared, and stop checks for that.
	 */
	bank0 game;

	@AfterEach
	void stop() throws Exception {
		if (game != null) {
			set(game.window.getContentPane(), "power", false);
			game.window.dispose();
		}
	}

	@Test
	void startOpensTheWindow() throws Exception {
		// stdout is captured while main runs so its message can be checked, and it is restored in
		// finally even if start throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			start();
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("No data to inject"));
		JFrame window = game.window;
		assertEquals(256, window.getContentPane().getWidth());
		assertEquals(224, window.getContentPane().getHeight());
		assertFalse(window.isResizable());
		assertEquals(JFrame.EXIT_ON_CLOSE, window.getDefaultCloseOperation());
		assertFalse(window.getTitle().isBlank());
	}

	@Test
	void logoPlaysItsSoundThenFadesToTheLevelLoad() throws Exception {
		start();
		await(() -> state() == 1);
		assertEquals(1, (short) game.stack.peek());
		assertTrue(game.logotimer > 0);
		await(() -> state() == 2);
		assertEquals(0, game.logotimer);
		assertEquals(1f, game.darkness);
	}

	@Test
	void levelLoadReachesPlayAtTheStart() throws Exception {
		play();
		assertEquals(105, game.levelnumber);
		assertEquals(2, game.screens);
		assertEquals(106, game.door1);
		assertEquals(3, game.spritedata.size());
		assertEquals(35f, game.soapmanx);
		assertEquals(432f, game.soapmany);
		assertEquals(4096, game.tiles.length);
	}

	@Test
	void keysMoveAndJumpThePlayer() throws Exception {
		play();
		key(KeyEvent.VK_RIGHT, true);
		await(() -> game.soapmanx > 45);
		key(KeyEvent.VK_RIGHT, false);
		key(KeyEvent.VK_SPACE, true);
		// y shrinks as the player rises: from the start at 432, dropping below 400 shows a jump of
		// more than 32 pixels.
		await(() -> game.soapmany < 400);
		key(KeyEvent.VK_SPACE, false);
		await(() -> game.ground);
		moveTo(400, 432);
		// After the player is put at x 400, the layer has scrolled one 256-pixel screen to the
		// left.
		await(() -> game.layer1x == -256);
	}

	@Test
	void playerInsideAStepOnTheSecondScreenCanWalkOut() throws Exception {
		play();
		// A large invincible count keeps a hit from sending the player back during the walk.
		game.invincible = 600;
		moveTo(440, 432);
		key(KeyEvent.VK_RIGHT, true);
		await(() -> game.soapmanx > 450);
	}

	@Test
	void fallingIntoThePitPutsThePlayerBackAtTheStart() throws Exception {
		play();
		moveTo(275, 432);
		await(() -> game.soapmanx == game.soapmaninitx && game.soapmany == game.soapmaninity);
	}

	@Test
	void coinVanishesAndCounts() throws Exception {
		play();
		key(KeyEvent.VK_RIGHT, true);
		await(() -> HUD.HP > 0);
		key(KeyEvent.VK_RIGHT, false);
		assertEquals(0, game.layer1data[0][0][27][4]);
		assertEquals(1, (short) game.stack.peek());
	}

	@Test
	void breakableBlocksTurnIntoTile12() throws Exception {
		play();
		// Each pair is a tile column and the value expected on the stack. The player stands at
		// column × 16, so column 5 puts the player at x 80.
		int[][] blocks = {{5, 3}, {8, 4}};
		for (int[] block : blocks) {
			moveTo(block[0] * 16, 432);
			key(KeyEvent.VK_SPACE, true);
			await(() -> game.layer1data[0][0][22][block[0]] == 0x12);
			key(KeyEvent.VK_SPACE, false);
			// contains rather than peek, since more values may be pushed after the block's.
			assertTrue(game.stack.contains((short) block[1]));
		}
	}

	@Test
	void doorsLeadToTheirLevels() throws Exception {
		play();
		throughDoor(478, 106);
		assertEquals(5, (short) game.stack.peek());
		throughDoor(78, 105);
	}

	@Test
	void hitsTakeCoinsOrSendThePlayerBack() throws Exception {
		play();
		bank0.Sprite walker = game.spritedata.get(1);
		HUD.HP = 30;
		// The walker keeps moving, so the player is put beside it again on every poll until HP
		// falls from 30 to 5.
		until(() -> HUD.HP == 5, () -> put(walker.xPos + 6, 432));
		assertTrue(game.invincible > 0);
		await(() -> game.invincible == 0);
		// Clearing the stack means contains(6) can only see values pushed by the second hit, which
		// leaves HP at 5.
		game.stack.clear();
		until(() -> game.stack.contains((short) 6), () -> put(walker.xPos + 6, 432));
		assertEquals(5, HUD.HP);
		await(() -> game.soapmanx == game.soapmaninitx);
	}

	@Test
	void walkerTurnsAndFlierChasesThenReturns() throws Exception {
		play();
		bank0.Sprite walker = game.spritedata.get(1);
		bank0.Sprite flier = game.spritedata.get(2);
		int start = walker.xPos;
		// Moving more than 16 px left of its start and then past the start shows the walker turned
		// around.
		await(() -> walker.xPos < start - 16);
		await(() -> walker.xPos > start);
		assertEquals(432, walker.yPos);
		moveTo(444, 384);
		await(() -> flier.yPos > 64 && flier.xPos < 480);
		until(() -> game.soapmanx == game.soapmaninitx, () -> put(flier.xPos + 6, flier.yPos));
		// The hit puts it back at its start, then it moves once more in the same frame.
		assertTrue(Math.abs(flier.xPos - 480) <= 2 && Math.abs(flier.yPos - 32) <= 2);
	}

	@Test
	void winBlockShowsTheWinScreen() throws Exception {
		play();
		throughDoor(478, 106);
		until(() -> state() == 4, () -> put(198, 432));
		assertEquals(2, (short) game.stack.peek());
	}

	@Test
	void escapeReturnsToTheLogoWithTheStateCleared() throws Exception {
		play();
		HUD.HP = 7;
		key(KeyEvent.VK_ESCAPE, true);
		await(() -> state() == 1);
		assertEquals(0, HUD.HP);
		assertEquals(0f, game.soapmanx);
	}

	@Test
	void outsideDataFolderIsRead(@TempDir Path dir) throws Exception {
		// Sprite 0 is the first of the level's three 4-byte sprites: move it to column 4.
		start(data(dir, -12 + 1, 2).toString());
		await(() -> state() == 3);
		assertEquals(67f, game.soapmanx);
	}

	@Test
	void tileWithALowByteOf0x80KeepsItsNumber(@TempDir Path dir) throws Exception {
		// Screen 0, row 0, column 5: the low byte of its tile.
		start(data(dir, 32 + 5 * 2 + 1, 0x80).toString());
		await(() -> state() == 3);
		assertEquals(0x80, game.layer1data[0][0][0][5]);
	}

	@Test
	void levelWithAWrongSignatureOrANewerVersionIsNotStarted(@TempDir Path dir) throws Exception {
		// Each pair is a byte offset and the value written there. Each run copies into its own
		// subfolder, because Files.copy throws if a target file already exists.
		int[][] faults = {{0, 'x'}, {16, 3}};
		for (int[] fault : faults) {
			start(data(dir.resolve("" + fault[0]), fault[0], fault[1]).toString());
			await(() -> game.loadfailed);
			int frame = game.framecounter;
			// Sixty frames after the failed load the state is still 2, so play never began.
			await(() -> game.framecounter > frame + 60);
			assertEquals(2, state());
			// @AfterEach only cleans up the last game, so each earlier one is stopped here.
			stop();
		}
	}

	@Test
	void everySoundIdOpensAClipThatClosesWhenPlayed() throws Exception {
		play();
		Clip last = null;
		// Each sendaudio call replaces the audio object's clip field, so consecutive clips must
		// differ.
		for (short id = 1; id <= 6; id++) {
			game.audio.sendaudio(id);
			Clip clip = (Clip) get(game.audio, "clip");
			assertNotSame(last, clip);
			assertTrue(clip.getFrameLength() > 0);
			await(() -> !clip.isOpen());
			last = clip;
		}
	}

	/** Starts the game through main and takes the bank0 behind the window it opens. */
	void start(String... args) throws Exception {
		// Frames are listed before main runs so the new one can be found; if several appear, the
		// last one found is kept.
		List<Frame> before = Arrays.asList(Frame.getFrames());
		bank0.main(args);
		for (Frame frame : Frame.getFrames()) {
			if (!before.contains(frame)) {
				game = (bank0) get(((JFrame) frame).getContentPane(), "this$0");
			}
		}
	}

	void play() throws Exception {
		start();
		await(() -> state() == 3 && game.fadeout);
	}

	/** Copies the game's data to dir with one byte of level 105 changed (a negative offset counts from the end). */
	static Path data(Path dir, int offset, int value) throws Exception {
		for (String name : DATA) {
			// Without the leading slash, resolve stays inside dir; an absolute path would replace
			// dir.
			Path file = dir.resolve(name.substring(1));
			Files.createDirectories(file.getParent());
			try (InputStream in = GameTest.class.getResourceAsStream(name)) {
				Files.copy(in, file);
			}
		}
		Path level = dir.resolve("level/level105.sml");
		byte[] bytes = Files.readAllBytes(level);
		// A negative offset counts back from the end of the file.
		bytes[offset < 0 ? bytes.length + offset : offset] = (byte) value;
		Files.write(level, bytes);
		return dir;
	}

	void throughDoor(int x, int level) throws Exception {
		// The player is put at the door and the key is pressed again on each poll, because the
		// game thread may move the player between polls.
		until(() -> game.levelnumber == level, () -> {
			put(x, 432);
			key(KeyEvent.VK_UP, true);
		});
		key(KeyEvent.VK_UP, false);
		await(() -> state() == 3 && game.fadeout);
	}

	/** Puts the player at x, y; the game thread may undo a move made mid-frame, so it is retried. */
	void moveTo(float x, float y) {
		until(() -> game.soapmanx == x, () -> put(x, y));
	}

	void put(float x, float y) {
		// Zeroing both speeds stops leftover motion from carrying the player away from the new
		// spot.
		game.soapmanxspeed = game.soapmanyspeed = 0;
		game.soapmanx = x;
		game.soapmany = y;
	}

	void key(int code, boolean down) {
		Component ui = game.window.getContentPane();
		// Calling the listener directly skips focus handling, so keys arrive even if the window
		// never gains focus.
		KeyEvent e = new KeyEvent(ui, down ? KeyEvent.KEY_PRESSED : KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, code,
				KeyEvent.CHAR_UNDEFINED);
		if (down) {
			ui.getKeyListeners()[0].keyPressed(e);
		} else {
			ui.getKeyListeners()[0].keyReleased(e);
		}
	}

	int state() {
		try {
			Object modes = get(game.window.getContentPane(), "modes");
			// Returns -1 while modes is still null, so a wait on state() keeps polling instead of
			// failing.
			return modes == null ? -1 : (int) get(modes, "currentState");
		} catch (Exception e) {
			// Wrapped unchecked because state() is called inside BooleanSupplier lambdas.
			throw new IllegalStateException(e);
		}
	}

	static void await(BooleanSupplier condition) {
		until(condition, () -> {});
	}

	static void until(BooleanSupplier condition, Runnable action) {
		// The condition is checked before each action, so nothing runs if it already holds. After
		// 20 s the assertion fails with "timed out".
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			action.run();
			sleep(20);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	static Object get(Object o, String name) throws Exception {
		return field(o, name).get(o);
	}

	static void set(Object o, String name, Object value) throws Exception {
		field(o, name).set(o, value);
	}

	static Field field(Object o, String name) throws Exception {
		// getDeclaredField searches only the object's own runtime class, not its superclasses. It
		// throws NoSuchFieldException if the name is absent.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
