/*
 * Runs Main as a child JVM from the compiled classes, with the example song and a PNG path in a
 * temporary directory. It then checks the printed event lines, the noise image and the raw sound
 * file. Output and errors go to one file, which is read only after the process has ended or been
 * killed.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class MainTest
{
	@Test
	void playsTheExampleSongAndWritesTheNoiseTexture(@TempDir Path dir) throws Exception
	{
		File png = dir.resolve("noise.png").toFile();
		ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
			new File("target/classes").getAbsolutePath(), "Main", new File("songs/example.bin").getAbsolutePath(), png.getPath());
		Path out = dir.resolve("out.txt");
		builder.directory(dir.toFile()).redirectErrorStream(true).redirectOutput(out.toFile());
		builder.environment().put("XDG_CONFIG_HOME", new File("stubs").getAbsolutePath());
		Process process = builder.start();
		boolean ended = process.waitFor(60, TimeUnit.SECONDS);
		// Kills a child that is still running, so reading the output file and the exit value below
		// cannot block.
		process.destroyForcibly();
		List<String> lines = Files.readAllLines(out);
		assertTrue(ended, "still running");
		assertEquals(0, process.exitValue(), String.join("\n", lines));

		assertEquals("started", lines.get(0));
		assertEquals("finished", lines.get(lines.size() - 1));
		assertEquals(2, lines.stream().filter("bar"::equals).count());
		// Apart from started, finished and the two bars, every line is a note of instrument 0, 1
		// or 2.
		assertEquals(lines.size() - 4, lines.stream().filter(line -> line.matches("note \\d+ instrument [0-2]")).count());
		assertTrue(lines.size() > 10);

		BufferedImage image = ImageIO.read(png);
		assertEquals(256, image.getWidth());
		assertEquals(256, image.getHeight());
		// More than one distinct colour shows that the texture is not flat.
		assertTrue(Arrays.stream(image.getRGB(0, 0, 256, 256, null, 0, 256)).distinct().count() > 1);

		// sound.raw lands in the child's working directory, which the builder set to the temporary
		// directory.
		byte[] sound = Files.readAllBytes(dir.resolve("sound.raw"));
		// The 64 factor matches the 64 rows that SongGeneratorTest renders from the same song.
		assertEquals(64 * 5500 * 4, sound.length);
		assertFalse(Arrays.equals(new byte[sound.length], sound));
	}

} // end of class MainTest
