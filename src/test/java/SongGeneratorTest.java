/*
 * Checks SongGenerator's rendering and listener events by decoding the song bytes in the test.
 * There is a 4-byte header, then 8 instrument blocks. Each block holds 46 setting bytes, 48
 * pattern entries that each pick a note column, and columns of 32 notes. getSamples returns one
 * row per call and -1 when the song ends.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

public class SongGeneratorTest
{
	/**
	 * 46 setting bytes, 48 pattern entries, 10 columns of 32 notes and 2 more bytes per
	 * instrument.
	 */
	static final int INSTRUMENT_BYTES = 46 + 48 + 10 * 32 + 2;

	/**
	 * The returned list is filled by the listener as the song plays.
	 */
	static List<String> record(SongGenerator song)
	{
		List<String> events = new ArrayList<String>();
		song.SetListener(new SongGenerator.SongListener()
		{
			public void started() { events.add("started"); }
			public void finished() { events.add("finished"); }
			public void newbar() { events.add("bar"); }
			public void newnote(int tone, int instrument) { events.add("note " + tone + " " + instrument); }
		});
		return events;
	}

	@Test
	void rendersEachRowOfTheExampleAndReportsItsEvents() throws Exception
	{
		byte[] bytes = Files.readAllBytes(Paths.get("songs/example.bin"));
		SongGenerator song = new SongGenerator(new BStream(bytes));
		List<String> events = record(song);
		List<String> expected = new ArrayList<String>();
		byte[] buffer = new byte[song.bufferSize()];
		for(int row = 0; row < 64; ++row)
		{
			assertEquals(song.bufferSize(), song.getSamples(buffer));
			if(row == 0) expected.add("started");
			// the notes of a row are reported with the next row
			for(int i = 0; i < 8 && row > 0; ++i)
			{
				// Row r reports the notes of row r - 1. The pattern is (r - 1) / 32, and the slot
				// in the column is (r - 1) % 32. For example, row 33 reads pattern 1, slot 0, and
				// entry 0 means no column.
				int at = 4 + i * INSTRUMENT_BYTES, entry = bytes[at + 46 + (row - 1) / 32];
				int note = entry == 0 ? 0 : bytes[at + 94 + (entry - 1) * 32 + (row - 1) % 32] & 0xff;
				if(note != 0) expected.add("note " + note + " " + i);
			}
			// Rows 0 and 32 each start a bar.
			if(row % 32 == 0) expected.add("bar");
		}
		assertEquals(-1, song.getSamples(buffer));
		expected.add("finished");
		assertEquals(expected, events);
		// started, finished, two bars and 32 notes.
		assertEquals(36, events.size());
	}

	@Test
	void endByteBeyond48StopsAfter48PatternsAndEntry0LeavesTheInstrumentSilent()
	{
		// A 4-byte header, 8 instruments and a final end byte.
		byte[] bytes = new byte[4 + 8 * INSTRUMENT_BYTES + 1];
		bytes[0] = 10;                       // rowLen
		bytes[4 + 0] = 8;                    // osc1 oct
		bytes[4 + 4] = (byte)255;            // osc1 vol
		bytes[4 + 5] = 1;                    // osc1 square
		bytes[4 + 20] = 10;                  // sustain
		bytes[4 + 28] = (byte)255;           // master
		bytes[4 + 94] = (byte)128;           // first column, row 0
		bytes[bytes.length - 1] = 100;       // end byte

		SongGenerator song = new SongGenerator(new BStream(bytes));
		List<String> events = record(song);
		byte[] buffer = new byte[song.bufferSize()];
		int rows = 0;
		while(song.getSamples(buffer) != -1)
		{
			// Every pattern entry is 0, so no column plays and each row stays silent.
			assertArrayEquals(new byte[buffer.length], buffer);
			++rows;
		}
		// The end byte of 100 is capped at 48 patterns of 32 rows.
		assertEquals(48 * 32, rows);
		assertFalse(events.stream().anyMatch(event -> event.startsWith("note")));

		// Entry 1 selects column 1, whose first note is set above.
		bytes[4 + 46] = 1;                   // the first pattern plays the first column
		song = new SongGenerator(new BStream(bytes));
		song.getSamples(buffer);
		assertFalse(Arrays.equals(new byte[buffer.length], buffer));
	}

} // end of class SongGeneratorTest
