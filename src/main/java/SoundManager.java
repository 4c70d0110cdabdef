/*
 * Holds sound settings and MIDI playback. init turns platform hints into capability bits, restores
 * a stored volume and loads the sound table from sound.dat. playMidi and stopMusic then share
 * currentPlayer and the GameLevel.soundOn flag, and stopMusic also releases any per-sound players.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager {
	public static int soundFlags;
	private static Player[] players;
	private static Player currentPlayer;
	private static String[] soundPaths;
	private static String[] soundCodes;
	private static String[] soundKeys;
	private static int currentIndex;
	private static int soundCount;
	/**
	 * Bit 1 is always set by init, bit 2 comes from two platform matches, bit 4 marks an empty
	 * sound table, and bit 512 makes hasVolumeControl return false.
	 */
	private static int capabilities;
	private static int maxVolume;
	private static int volume;

	public static void init() throws Exception {
		String platform;
		capabilities = 1;
		maxVolume = 100;
		volume = 100;
		if ((platform = System.getProperty("microedition.platform")) == null)
			platform = "";
		else if ((platform = platform.toLowerCase()).endsWith("j2me"))
			platform = "nokia";
		if (platform.indexOf("nokia") >= 0)
			volume = 50;
		if (platform.indexOf("nokia6230i") >= 0)
			capabilities |= 2;
		if (platform.indexOf("j2me") >= 0)
			capabilities |= 512 | 2;
		byte[] data;
		// A stored volume entry overrides the platform default; only its first byte is used.
		if ((data = RecordStorage.getEntry("volume")) != null)
			volume = data[0];
		ResourceReader.openResource("sound.dat");
		int count = soundCount = ResourceReader.readUnsignedByte();
		if (soundCount == 0) {
			capabilities |= 4;
			return;
		}
		soundPaths = new String[count];
		soundCodes = new String[count];
		soundKeys = new String[count];
		// Each record is a length-prefixed key, a length-prefixed path and a 4-byte code, filled
		// from the last slot down.
		while (--count >= 0) {
			byte[] buf;
			int len;
			ResourceReader.readFully(buf = new byte[len = ResourceReader.readUnsignedByte()], 0, len);
			soundKeys[count] = new String(buf);
			ResourceReader.readFully(buf = new byte[len = ResourceReader.readUnsignedByte()], 0, len);
			soundPaths[count] = new String(buf);
			ResourceReader.readFully(buf = new byte[4], 0, 4);
			soundCodes[count] = new String(buf);
		}
		ResourceReader.closeResource();
	}

	public static int getVolumePercent() {
		return volume * 100 / maxVolume;
	}

	public static void setVolumePercent(int percent) {
		volume = maxVolume * percent / 100;
	}

	public static boolean hasVolumeControl() {
		boolean hasVolumeControl = (capabilities & 512) == 0;
		try {
			Class.forName("javax.microedition.media.control.VolumeControl");
		} catch (Exception ex) {
			hasVolumeControl = false;
		}
		return hasVolumeControl;
	}

	public static void playMidi(String track, int loops) {
		// Plays only while bit 2 of soundFlags is set, loading /track.mid from the application's
		// resources.
		if ((soundFlags & 2) != 0)
			try {
				stopMusic();
				GameMidlet.collectGarbage();
				currentPlayer = Manager.createPlayer(GameMidlet.instance.getClass()
						.getResourceAsStream(new StringBuffer("/").append(track).append(".mid").toString()),
						"audio/midi");
				try {
					currentPlayer.realize();
					currentPlayer.setLoopCount(loops);
					currentPlayer.setMediaTime(0L);
				} catch (Exception ex) {
				}
				try {
					((VolumeControl) currentPlayer.getControl("javax.microedition.media.control.VolumeControl"))
							.setLevel(getVolumePercent());
				} catch (Exception ex) {
				}
				GameLevel.soundOn = true;
				currentPlayer.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
	}

	public static void stopMusic() {
		GameLevel.soundOn = false;
		if (currentPlayer != null) {
			try {
				currentPlayer.stop();
				currentPlayer.deallocate();
				currentPlayer.close();
			} catch (Exception ex) {
			}
			currentPlayer = null;
		}
		if (players != null) {
			// One 5-second deadline covers the whole loop, polling every 30 ms while the player at
			// currentIndex is started. Exceptions are swallowed, and each slot is still cleared.
			long timeout = System.currentTimeMillis() + 5000L;
			int i = soundCount;
			while (--i >= 0) {
				try {
					while (players[currentIndex].getState() == Player.STARTED
							&& timeout > System.currentTimeMillis())
						Thread.sleep(30L);
					players[i].deallocate();
					players[i].close();
				} catch (Exception ex) {
				}
				players[i] = null;
			}
			players = null;
		}
	}
}
