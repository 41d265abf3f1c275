/*
 * Checks the static AudioPlayer through its public calls, then reads its private static fields
 * "sfx", "music", "sfxClip" and "currentTrack" by reflection to see the result. Before each test,
 * load initialises the player, unmutes it and loads one clip into the SFXBANK bank and two into
 * MUSBANK. After each test, stop halts playback. Waits go through GameTest.await and until, which
 * poll every 20 ms and fail after 20 seconds, because clips start on their own line thread rather
 * than at once.
 */
package engine;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Needs the sound stand-in (ALSA_CONFIG_PATH=stubs/asound.conf) where there is no sound card. */
class AudioPlayerTest {

	@BeforeEach
	void load() {
		AudioPlayer.init();
		// The player's state is static and shared across tests, so this undoes the mute left
		// behind by mutedPlayMusicStillStopsTheCurrentTrack.
		AudioPlayer.unmute();
		AudioPlayer.loadAudio("/audiores/coin.wav", "coin", AudioPlayer.SFXBANK);
		AudioPlayer.loadAudio("/audiores/win.wav", "theme", AudioPlayer.MUSBANK);
		AudioPlayer.loadAudio("/audiores/door.wav", "other", AudioPlayer.MUSBANK);
	}

	@AfterEach
	void stop() {
		AudioPlayer.stop();
	}

	@Test
	void readmeExampleLoadsAndPlays() throws Exception {
		assertNotNull(bank("sfx").get("coin"));
		assertNotNull(bank("music").get("theme"));
		AudioPlayer.loop("theme");
		GameTest.await(AudioPlayer::running);
		AudioPlayer.playSFX("coin");
		// playSFX records the clip it played in sfxClip, so equality with the bank entry shows
		// that the named effect was the one played.
		assertEquals(bank("sfx").get("coin"), field("sfxClip").get(null));
	}

	@Test
	void unknownBankStoresNothing() throws Exception {
		// Bank number 7 matches neither bank constant, so the clip must be stored under no key at
		// all.
		AudioPlayer.loadAudio("/audiores/hit.wav", "hit", 7);
		assertFalse(bank("sfx").containsKey("hit"));
		assertFalse(bank("music").containsKey("hit"));
	}

	@Test
	void stopAndResume() throws Exception {
		Clip theme = bank("music").get("theme");
		AudioPlayer.loop("theme");
		GameTest.await(AudioPlayer::running);
		AudioPlayer.stop();
		assertFalse(AudioPlayer.running());
		// The stand-in plays what is left of a stopped clip out at once, too fast to be seen
		// running, so the test rewinds it and watches for the START event.
		AtomicBoolean started = new AtomicBoolean();
		theme.addLineListener(e -> started.compareAndSet(false, e.getType() == LineEvent.Type.START));
		// The rewind and resume are repeated every 20 ms until a START event arrives, because a
		// single try may finish before it is observed.
		GameTest.until(started::get, () -> {
			AudioPlayer.setPosition(0);
			AudioPlayer.resume();
		});
	}

	@Test
	void mutedPlayMusicStillStopsTheCurrentTrack() throws Exception {
		AudioPlayer.loop("theme");
		GameTest.await(AudioPlayer::running);
		AudioPlayer.mute();
		AudioPlayer.playMusic("other");
		// Muting must not stop playMusic from halting "theme", and the new track must stay silent.
		assertFalse(AudioPlayer.running());
		assertFalse(bank("music").get("other").isRunning());
	}

	@Test
	void closedTrackPlaysNothing() throws Exception {
		AudioPlayer.closeTrack("theme");
		AudioPlayer.playMusic("theme");
		assertFalse(AudioPlayer.running());
		assertNull(bank("music").get("theme"));
	}

	@Test
	void closeAndLoopWithoutATrackDoNothing() throws Exception {
		// With currentTrack cleared by reflection, each call below has to cope with no track and
		// must not start anything.
		field("currentTrack").set(null, null);
		AudioPlayer.close();
		AudioPlayer.closeTrack("theme");
		AudioPlayer.loop("theme");
		AudioPlayer.loop("never", 0);
		assertFalse(AudioPlayer.running());
	}

	@SuppressWarnings("unchecked")
	static Map<String, Clip> bank(String name) throws Exception {
		// Unchecked cast: the field is read as a raw Object and assumed to map names to clips.
		return (Map<String, Clip>) field(name).get(null);
	}

	static Field field(String name) throws Exception {
		Field f = AudioPlayer.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
