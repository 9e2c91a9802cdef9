/*
 * Checks Instrument's oscillator pitch, note timing, attack-sustain-release envelope, panning,
 * delay and filter selection. Each test builds a square-wave instrument from an all-zero BStream,
 * sets fields directly and renders a note into an interleaved stereo buffer. Even indices are the
 * left channel and odd indices are the right.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import org.junit.jupiter.api.Test;

public class InstrumentTest
{
	/**
	 * A square wave of amplitude 1 on the first oscillator, unpanned and unfiltered.
	 */
	static Instrument square(int attack, int sustain, int release)
	{
		// 46 zero bytes fill every setting, so only the fields set below differ from zero.
		Instrument instrument = new Instrument(new BStream(new byte[46]));
		instrument.osc1.oct = 8;
		instrument.osc1.vol = 1;
		instrument.osc1.waveform = 1;
		instrument.env.attack = attack;
		instrument.env.sustain = sustain;
		instrument.env.release = release;
		instrument.env.master = 1;
		return instrument;
	}

	static float[] play(Instrument instrument, int frames)
	{
		float[] samples = new float[frames * 2];
		// Starts the note at frame 0, renders the given frame count, and plays note 128.
		instrument.playNote(samples, 0, frames, 128, 1000);
		return samples;
	}

	@Test
	void pitchFollowsTheNoteOctaveAndDetune()
	{
		Instrument instrument = square(0, 0, 0);
		// note 128 is 44100 / 256 Hz: 1/256 cycles a frame
		assertEquals(1 / 256.0, instrument.osc1.getfreq(128), 1e-9);
		instrument.osc1.oct = 9;
		// Raising oct by one gives the same frequency as a note twelve steps higher.
		assertEquals(instrument.osc1.getnotefreq(140), instrument.osc1.getfreq(128), 1e-9);
		instrument.osc1.oct = 8;
		instrument.osc1.det = 1;
		assertEquals(instrument.osc1.getnotefreq(129), instrument.osc1.getfreq(128), 1e-9);
	}

	@Test
	void notesRunForwardInTime()
	{
		Instrument ramp = square(0, 100, 0);
		ramp.osc1.waveform = 2;
		float[] samples = play(ramp, 100);
		// The sawtooth-like waveform 2 rises during a cycle, so a later frame holds a larger
		// value.
		assertTrue(samples[2 * 10] < samples[2 * 50]);
		Instrument lowpass = square(0, 100, 0);
		lowpass.fx.filter = 2;
		lowpass.fx.freq = 1000;
		// the filter starts at rest when the note starts
		assertEquals(0, play(lowpass, 100)[0]);
	}

	@Test
	void envelopeRisesHoldsAndFalls()
	{
		// With 100 frames each of attack, sustain and release, frame 50 is at half level and frame
		// 150 is at full level. Frame 250 is halfway down, and frame 300 is silent.
		float[] samples = play(square(100, 100, 100), 301);
		// each channel carries half of the unpanned sound
		assertEquals(0.25f, Math.abs(samples[2 * 50]), 1e-5);
		assertEquals(0.5f, Math.abs(samples[2 * 150]), 1e-5);
		assertEquals(0.25f, Math.abs(samples[2 * 250 + 1]), 1e-5);
		assertEquals(0, samples[2 * 300]);
	}

	@Test
	void panningMovesTheSoundBetweenTheChannels()
	{
		Instrument instrument = square(0, 1000, 0);
		instrument.fx.pan_freq = 8;   // one cycle a row
		instrument.fx.pan_amt = 0.25f;
		float[] samples = play(instrument, 1000);
		// At a quarter of the pan cycle the channels sit at 0.5 minus and plus 0.25. At three
		// quarters the two sides swap.
		assertEquals(0.25f, Math.abs(samples[2 * 250]), 1e-3);
		assertEquals(0.75f, Math.abs(samples[2 * 250 + 1]), 1e-3);
		assertEquals(0.75f, Math.abs(samples[2 * 750]), 1e-3);
		assertEquals(0.25f, Math.abs(samples[2 * 750 + 1]), 1e-3);
	}

	@Test
	void delayEchoesEachChannelInTheOtherAfterDelayTime()
	{
		Instrument instrument = square(0, 0, 0);
		instrument.fx.delay_time = 3;
		instrument.fx.delay_amt = 0.5f;
		float[] samples = new float[2 * 50];
		samples[0] = 1;
		instrument.ApplyDelay(samples, 10);   // 3 * 10 / 2 = 15 frames
		// The first echo lands in the other channel at half strength. The second echo comes back
		// to the left channel at a quarter.
		assertEquals(0.5f, samples[2 * 15 + 1]);
		assertEquals(0.25f, samples[2 * 30]);
		// At the first echo the left channel stays empty, and nothing appears on the right at
		// frame 0 or at frame 30.
		assertEquals(0, samples[2 * 15] + samples[1] + samples[2 * 30 + 1]);
	}

	@Test
	void eachFilterTypeChangesTheSoundAndOthersLeaveIt()
	{
		float[][] sounds = new float[6][];
		for(int type = 0; type < 6; ++type)
		{
			Instrument instrument = square(0, 500, 0);
			instrument.fx.filter = type;
			instrument.fx.freq = 1000;
			instrument.fx.resonance = 0.5f;
			sounds[type] = play(instrument, 500);
		}
		// Filter types 0 to 4 each give a different sound, and type 5 sounds the same as type 0.
		for(int a = 0; a < 5; ++a)
			for(int b = a + 1; b < 5; ++b)
				assertFalse(Arrays.equals(sounds[a], sounds[b]), a + " and " + b);
		assertArrayEquals(sounds[0], sounds[5]);
	}

} // end of class InstrumentTest
