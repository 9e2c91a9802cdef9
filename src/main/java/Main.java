import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import javax.imageio.ImageIO;

/**
 * Renders a noise texture to a PNG on a WorkQueue, then plays a song file through a SamplePlayer.
 */
public class Main
{
	static final int SIZE = 256;

	public static void main(String[] args) throws Exception
	{
		if(args.length < 2)
		{
			System.out.println("usage: java -jar demo.jar SONG PNG");
			return;
		}

		// Noise texture: one work item per row, each worker with its own vfbm buffer.
		final BufferedImage image = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_RGB);
		final WorkQueue queue = new WorkQueue(Runtime.getRuntime().availableProcessors());
		final float[][] buffers = new float[queue.nThreads][3];
		for(int y = 0; y < SIZE; ++y)
		{
			final int row = y;
			queue.execute(threadId -> {
				float[] v = buffers[threadId];
				for(int x = 0; x < SIZE; ++x)
				{
					LatticeNoise.vfbm(v, x / 32.0f, row / 32.0f, 0.5f, 4, 0.5f);
					image.setRGB(x, row, channel(v[0]) << 16 | channel(v[1]) << 8 | channel(v[2]));
				}
			});
		}
		queue.Wait();
		ImageIO.write(image, "png", new File(args[1]));

		// Song: every event the generator reports is printed on a line of its own.
		SongGenerator song = new SongGenerator(new BStream(Files.readAllBytes(Paths.get(args[0]))));
		song.SetListener(new SongGenerator.SongListener()
		{
			public void started() { System.out.println("started"); }
			public void finished() { System.out.println("finished"); }
			public void newbar() { System.out.println("bar"); }
			public void newnote(int tone, int instrument) { System.out.println("note " + tone + " instrument " + instrument); }
		});
		SamplePlayer player = new SamplePlayer(song);
		player.start();
		player.join();
		// The WorkQueue's workers never end.
		System.exit(0);
	}

	/**
	 * Maps a noise value of about -1 to 1 onto 0 to 255.
	 */
	static int channel(float value)
	{
		return Math.max(0, Math.min(255, (int)((value + 1) * 127.5f)));
	}

} // end of class Main
