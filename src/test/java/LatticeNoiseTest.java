/*
 * Checks LatticeNoise against its own lattice. The 2D and 3D noise interpolate IntNoise values.
 * Whole coordinates hit lattice points and the pattern repeats every 256 units. fbm sums octaves
 * at doubled coordinates and halved weight, and vfbm fills three channels from three tables.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

public class LatticeNoiseTest
{
	@Test
	void noiseCallsInterpolateAndSumTheLattice()
	{
		// halfway between lattice points: the mean of the four corners
		assertEquals((LatticeNoise.IntNoise(3, 5) + LatticeNoise.IntNoise(4, 5) + LatticeNoise.IntNoise(3, 6) + LatticeNoise.IntNoise(4, 6)) / 4,
			LatticeNoise.noise(5.5f, 3.5f), 1e-6);
		// halfway between two slices, each offset by (13, 107)
		assertEquals((LatticeNoise.noise(0.3f, 0.7f, 0) + LatticeNoise.noise(13.3f, 107.7f, 0)) / 2, LatticeNoise.noise(0.3f, 0.7f, 0.5f), 1e-4);
		// Three octaves: the coordinates double and the weight halves each time.
		assertEquals(LatticeNoise.noise(0.3f, 0.7f, 0.2f) + 0.5f * LatticeNoise.noise(0.6f, 1.4f, 0.4f) + 0.25f * LatticeNoise.noise(1.2f, 2.8f, 0.8f),
			LatticeNoise.fbm(0.3f, 0.7f, 0.2f, 3, 0.5f), 1e-6);

		float[] result = {9, 9, 9};
		// vfbm overwrites and returns the caller's array instead of allocating one.
		assertSame(result, LatticeNoise.vfbm(result, 0.3f, 0.7f, 0.2f, 2, 0.5f));
		float[][] tables = {LatticeNoise.table, LatticeNoise.table2, LatticeNoise.table3};
		for(int i = 0; i < 3; ++i)
		{
			// vfbm scales coordinates by 1.97 per octave, not 2.
			float expected = LatticeNoise.noiseImp(0.3f, 0.7f, 0.2f, tables[i]) + 0.5f * LatticeNoise.noiseImp(0.3f * 1.97f, 0.7f * 1.97f, 0.2f * 1.97f, tables[i]);
			assertEquals(expected, result[i], 1e-6);
		}
		// Different tables give different channels.
		assertNotEquals(result[0], result[1]);
	}

	@Test
	void noiseMeetsTheLatticeAtWholeCoordinatesAndTilesEvery256()
	{
		// the 2D lookup takes x as the lattice row
		assertEquals(LatticeNoise.IntNoise(9, 4), LatticeNoise.noise(4, 9));
		// A whole z of 2 shifts the lattice lookup by 2 * 107 and 2 * 13.
		assertEquals(LatticeNoise.IntNoise(9 + 2 * 107, 4 + 2 * 13), LatticeNoise.noise(4, 9, 2));
		assertEquals(LatticeNoise.noise(4.25f, 9.75f), LatticeNoise.noise(260.25f, 265.75f), 1e-4);
		assertEquals(LatticeNoise.noise(4.25f, 9.75f, 2.5f), LatticeNoise.noise(260.25f, 265.75f, 2.5f), 1e-4);
		// Zero octaves sum nothing, so the result is 0.
		assertEquals(0, LatticeNoise.fbm(4.25f, 9.75f, 2.5f, 0, 0.5f));
	}

} // end of class LatticeNoiseTest
