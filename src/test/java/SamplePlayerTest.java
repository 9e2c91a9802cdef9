/*
 * Drives SamplePlayer with a scripted SampleProvider. A finite provider must let the player thread
 * end on its own with the bytes written to sound.raw. An endless one keeps the thread alive until
 * stopPlayer is called.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Random;
import org.junit.jupiter.api.Test;

public class SamplePlayerTest
{
	/**
	 * Hands out data a chunk a call, then -1; without data it never ends.
	 */
	static SamplePlayer.SampleProvider provider(byte[] data, int chunk)
	{
		return new SamplePlayer.SampleProvider()
		{
			int given = 0;
			public int bufferSize() { return chunk; }
			public int getSamples(byte[] buffer)
			{
				// Without data, each call reports a full chunk, so playback never ends on its own.
				if(data == null) return chunk;
				if(given == data.length) return -1;
				// The data length must be a multiple of the chunk so that given reaches
				// data.length exactly.
				System.arraycopy(data, given, buffer, 0, chunk);
				given += chunk;
				return chunk;
			}
		};
	}

	@Test
	void playsUntilTheProviderEndsAndStopsWhenAsked() throws Exception
	{
		byte[] data = new byte[3 * 4000];
		new Random(7).nextBytes(data);
		SamplePlayer player = new SamplePlayer(provider(data, 4000));
		player.start();
		player.join(10000);
		assertFalse(player.isAlive());
		// The file holds exactly the provided bytes, in order.
		assertArrayEquals(data, Files.readAllBytes(Paths.get("sound.raw")));

		player = new SamplePlayer(provider(null, 4000));
		player.start();
		Thread.sleep(200);
		assertTrue(player.isAlive());
		player.stopPlayer();
		player.join(10000);
		assertFalse(player.isAlive());
	}

} // end of class SamplePlayerTest
