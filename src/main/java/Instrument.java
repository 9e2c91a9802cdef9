/**
 * Parses one synthesizer instrument from a BStream in a fixed field order: two oscillators, a
 * noise level, three skipped bytes, an envelope, a filter block and an LFO. It renders notes
 * additively into an interleaved stereo float buffer. The two oscillators and the LFO read from
 * four single-cycle wave tables built once in the static block. A state variable filter and
 * panning are applied per sample. ApplyDelay then runs over the finished buffer and feeds each
 * channel into the opposite one.
 */
public class Instrument 
{
	
	/**
	 * A power of two, so AND with TABLE_MASK wraps any non-negative index into range, e.g. 16385 &
	 * 16383 = 1.
	 */
	final static int TABLE_SIZE =  16384;
	final static int TABLE_MASK =  TABLE_SIZE-1;
	
	static float [][]oscillatorTables = null;
	
	static {
		
		 // Row t holds one cycle of waveform t: 0 sine, 1 square, 2 sawtooth, 3 triangle.
		 oscillatorTables = new float [4][TABLE_SIZE]; 
		 
	     for (int i=0; i < TABLE_SIZE; i++) {
	        for(int t =0; t < 4; t++) {
	            // sample each waveform at the centre of its table slot
	            oscillatorTables[t] [i] = oscillate (t, (i + 0.5f) / TABLE_SIZE);
	        }
	     }
	}
	
	/**
	 * Phase is in cycles. The sawtooth ramps from -0.5 to 0.5. The triangle maps phase to t in
	 * [0,4), rising from -1 to 1 and then falling back.
	 */
	static float oscillate ( int waveform, float phase) 
	{
	       switch (waveform)
	       {
	           case 0 : return (float) Math.sin (phase * 6.283184f);       
	           case 1 : return (float) Math.sin (phase * 6.283184f) < 0.0f ? -1.0f : 1.0f;
	           case 2 : return  phase % 1.0f - 0.5f;
	           case 3 : {float t = phase % 1.0f * 4.0f; return t < 2.0f ? t - 1 : 3f - t;} 
	       }
	   return 0;
	}
	
	class Oscillator {
	    int oct,   det;
	    float detune;
	    boolean xenv;
	    float vol;
	    int waveform;
		
		/**
		 * The six bytes are read in this order, so the field order here is the stream layout.
		 */
		Oscillator(BStream stream) {

	        oct=      stream.getUByte();
	        det=      stream.getUByte();
	        detune=   stream.getUByte();
	        
	        xenv= 	  stream.getUByte() != 0;
	        vol=      stream.getUByte() / 255.0f;
	        waveform= stream.getUByte();

	    }
		
	    /**
	     * Returns cycles per sample: n=128 gives 1/256, and each step of n multiplies by the
	     * semitone ratio 2^(1/12).
	     */
	    double getnotefreq(int n) { return 0.00390625 * Math.pow (1.059463094, n - 128); }
	    float getfreq(	int n) { 
	    	// oct 8 means no octave shift and det adds semitones. Example: n=128, oct=8, det=0,
	    	// detune=0 gives 1/256 cycle per sample, about 172 Hz at 44100 Hz.
	    	return (float)(getnotefreq(n+(oct-8)*12+det)*(1.0+0.0008*detune)); }

	} // end of class Oscillator
	
	
	class Envelope {
		int attack, sustain, release;
	    float master;
	    
	    /**
	     * The level ramps linearly from 0 to 1 over attack samples, holds 1 through sustain, then
	     * falls by 1/release per sample. Example: attack 100 gives 0.5 at t=50.
	     */
	    float get(int t) {
	    	float e = 1.0f;
	    	float a = 1.0f/ attack, r = 1.0f/ release;
	    	if (t < attack) e = t*a;
	    	else if (t >= attack+sustain) e -= (t-attack-sustain)*r;
	    	return e;
	    } // end of method get()

	    Envelope(BStream stream) {
	        // Three 32-bit lengths, counted in samples.
	        attack= stream.getULong();
	        sustain= stream.getULong();
	        release= stream.getULong();
	        master= stream.getUByte() * 39.0f / 32767.0f;
	    }
	    /**
	     * The number of samples playNote renders for one note.
	     */
	    int getSize() { return attack+sustain+release; }
	} // end of inner class Envelope
	
	
	class Filter {
	    int filter;
	    float freq;
	    float resonance;
	    float delay_time;
	    float delay_amt;
	    int pan_freq;
	    float pan_amt;
		
		Filter(BStream stream){
	        filter=     stream.getUByte();

	        // Skipping these bytes keeps the fields that follow aligned with the stream layout.
	        stream.getUByte();           // unused
	        stream.getUByte();           // unused
	        
	        freq=       stream.getFloat();
	        resonance= stream.getUByte()/255.0f;
			
	        delay_time= stream.getUByte();
	        delay_amt= stream.getUByte()/255.0f;
			
	        pan_freq=   stream.getUByte();
	        pan_amt=    stream.getUByte()/512.0f;
	    } // end of constructor
		
		int delayTime(int rowLen) { 
			// Delay length in stereo frames, delay_time*rowLen/2. Example: delay_time 4 with
			// rowLen 5000 gives 10000.
			return (int)delay_time * rowLen >> 1; }
	       
	} // end of class Filter

	
	class LFO {
	    boolean osc1_freq;
	    boolean fx_freq;
	    float freq;
	    float amt;
	    int waveform;

		LFO(BStream stream) {
	        osc1_freq= stream.getUByte() != 0;
	        fx_freq=   stream.getUByte() != 0;
	        freq=      stream.getUByte();
	        amt=       stream.getUByte() / 512.0f;
	        waveform=  stream.getUByte();
	    }
		
	} // end of class LFO
	
	
	Oscillator osc1;
	Oscillator osc2;
	float noise_fader;
	Envelope env;
	Filter fx;
	LFO lfo;
	
	/**
	 * Reads the instrument fields in stream order, so the oscillators must come first.
	 */
	Instrument (BStream stream) {
	        osc1=new Oscillator (stream);
	        osc2=new Oscillator (stream);
	        noise_fader=stream.getUByte()/ 255.0f;

	        stream.getUByte();        // unused
	        stream.getUByte();  
	        stream.getUByte();  
	        
	        
	        env=new Envelope (stream);
	        fx=new Filter (stream);
	        lfo=new LFO (stream);
	}
	
	
	/**
	 * Adds into samples rather than overwriting, so notes mix. start is a frame index and samples
	 * is interleaved left/right, so the buffer needs 2*(start+env.getSize()) floats.
	 */
	public void playNote(float[] samples, int start, int end, int n, int rowLen) {
		
		float c1 = 0, c2 = 0;	
	    float o1f = osc1.getfreq(n), o2f =  osc2.getfreq(n);
	    float d = fx.resonance, low = 0, band = 0;
	    // Pan rate in cycles per sample; pan_freq 8 gives one cycle per rowLen samples.
	    float fpf = (float)Math.pow (2.0f, fx.pan_freq - 8.0f) / rowLen;
	    float lfor = (float)Math.pow (2.0f, lfo.freq - 8.0f) / rowLen, fxs; 
	    // Filter coefficient derived from the cutoff value in freq and the sample rate.
	    float fxCoef = 1.5f * (float)Math.sin (fx.freq * 3.141592f / SamplePlayer.SAMPLE_RATE);
	    int use_lfo = (lfo.osc1_freq | lfo.fx_freq) ? 1 : 0, nf = (noise_fader != 0) ? 1 : 0,  fx_on = (fx.filter != 0) ? 1 : 0;
	    float a = 1f/ env.attack, r = 1f/ env.release;
	    float oa, lfo_amt, o1, o2;
	    // Frame offsets where the attack ends and where the release begins. The per-sample
	    // envelope below repeats Envelope.get inline.
	    int e_a = this.env.attack, esa = this.env.attack + this.env.sustain;
	    float e_e = 1;

	    
	    float[] sintab = oscillatorTables[0];
	    float[] o1t = oscillatorTables[osc1.waveform];
	    float[] o2t = oscillatorTables[osc2.waveform];
	    float[] lfot = oscillatorTables[lfo.waveform];

	    int frame;
	    // The seed is fixed, so each call produces the same noise sequence.
	    long noiseState = 2463534242L;

	    // (state & 0xffff) * nFade - 1 spans -1 up to about 2*noise_fader - 1.
	    float nFade = noise_fader / 32768.0f;
	    
	    assert fpf < 32;
	    // Fixed point with 30 fraction bits, and the assert keeps it within int. (frame*fpi)>>16
	    // then equals frame*fpf*2^14, the pan phase in table slots.
	    int fpi = (int)(fpf * (1<<30));
	    float fxIndexScale = 0.185759639f;
	    
	    // LFO phase advance per frame, measured in table slots.
	    float lfoStep = lfor * TABLE_SIZE;
	    
	    // Renders from the first sample of the note to the last.
	    for(int i = 0; i < this.env.getSize(); ++i){
	    
            // LFO
            frame = start + i;
            lfo_amt=0;
            if (use_lfo != 0)
                lfo_amt=lfot[ (int)(lfoStep*frame) &TABLE_MASK] * lfo.amt + 0.5f;
            
            // Envelope
            
            e_e=1;
            if (i < e_a)
            	e_e = i * a;
            else if (i >= esa) 
            	e_e -= (i-esa)*r;

            
            // Oscillator 1
            
            o1 = o1f;
            if (lfo.osc1_freq)
            	o1 += lfo_amt;
            // xenv sweeps the pitch with the squared envelope.
            if (osc1.xenv)
            	o1 *= e_e*e_e;
            // c1 is the phase in cycles. Multiplying by TABLE_SIZE and masking wraps it onto the
            // table.
            c1 += o1;            
            
            // Oscillator 2
            
            o2 = o2f;
            if (osc2.xenv)
            	o2 *= e_e*e_e;
            c2 += o2;
            // Oscillator 1
            oa =  (o1t[ (int)(c1 * TABLE_SIZE)&TABLE_MASK]) * osc1.vol;
            
            // Oscillator 2
            oa += (o2t[ (int)(c2 * TABLE_SIZE)&TABLE_MASK]) * osc2.vol;

            // Noise oscillator (xorshift)
            if (nf != 0) {
            	// Xorshift steps that advance the noise state on each sample.
            	noiseState=(noiseState^(noiseState<<13))>>17;
            	noiseState^=noiseState<<5;
            	oa += (noiseState &0xffffL) * nFade - 1;
            }
            
            oa *= e_e;
            
            // State variable filter
            if(fx_on != 0){
            	fxs=fxCoef;
            	                
                if (lfo.fx_freq)
                	fxs=1.5f* sintab[ (int)(fx.freq*lfo_amt*fxIndexScale)&TABLE_MASK];

                // Chamberlin state variable filter: low and band integrate, d damps the feedback,
                // and high is the remainder.
                low+=fxs*band;
                float high=d*(oa-band)-low;
                band+=fxs*high;
                
                // Type 1 outputs high-pass, 2 low-pass, 3 band-pass and 4 notch (low+high). Any
                // other nonzero type updates the filter state but leaves oa unchanged.
                switch(fx.filter){
                    case 1:
                        oa=high;
                        break;
                    case 2:
                        oa=low;
                        break;
                    case 3:
                        oa=band;
                        break;
                    case 4:
                        oa=low+high;
                }
            }
            
            // Panning
            
            float t = sintab[ (( frame * fpi ) >> 16)&TABLE_MASK] * fx.pan_amt + 0.5f;
            
            int ti = (start + i) * 2;
            // t=0.5 is centre. A larger t moves the sound right and takes it from the left.
            samples[+0 + ti] += oa * env.master * (1-t);
            samples[+1 + ti] += oa * env.master * t;
	    }
        
	}
	/**
	 * Works in place in ascending order. A value written at frame t+s is read again at that frame,
	 * so echoes repeat and alternate channels, each time scaled again by delay_amt.
	 */
	void ApplyDelay(float[] samples, int rowLen)
	{
		int 	numSamples = samples.length/2;
		
		int s = fx.delayTime(rowLen);
	    float d =   fx.delay_amt;
	    
	    // feed each channel into the opposite channel after the delay
	    for(int t = 0; t < numSamples - s; t++)
	    {
	    	samples  [t + s << 1 ] += d *  samples[ (t<<1) + 1]  ;
	    	samples [(s + t<<1) +1] +=   d *  samples[ t<<1] ;
	    }
	}

} // end of class Instrument
