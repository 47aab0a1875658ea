package dream;

/** MIDI tracks in the jar. tracks[0] is the title tune (plays once); the others loop. */
public final class SoundBank {
	public static String[] tracks = {"/sound1.mid", "/sound2.mid", "/sound3.mid"};

	private SoundBank() {
	}
}
