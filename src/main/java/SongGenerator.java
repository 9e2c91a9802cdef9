/**
 * Parses a song: the row length, then for each of eight instruments its parameters, 48 pattern
 * numbers, ten 32-row note columns and two skipped bytes, and finally the end pattern. Each
 * getSamples call renders one row of every active instrument into a float mix. The part of the mix
 * past the row carries over to the next call, so notes can ring across rows. The row is then
 * clipped to 16-bit little-endian PCM. The listener is told of start, finish, bars and notes.
 */
public class SongGenerator implements SamplePlayer.SampleProvider
{

	
	public static interface SongListener
	{
		void started();
		void finished();
		void newbar();
		void newnote(int tone, int instrument);
	}

	
    Instrument[] insts;
    int [][] patterns;
    int [][][] columns;
    int rowLen;
    int endPattern;
    
    int patternPos=0;
    int row=0;
    int numSamplesGenerated;
    int maxNoteRange;
    
    final int NOTESTEP = 1;
    float[] worksamples = null;
    float[] mixsamples = null;
    SongListener m_listener = null;
    
    public void SetListener(SongListener listener)
    {
    	m_listener = listener;
    }
    
    SongGenerator(BStream stream)
    {
    	
        // Frames per row.
        rowLen = stream.getULong();
        insts = new Instrument [8];
        patterns = new int [8] [48];
        columns = new int [8] [10] [32];
        
        for (int i=0; i<8; i++)
        {
            insts[i]=new Instrument (stream);
            for( int p=0; p<48; p++)
                patterns[i][p] = stream.getUByte();
            
            for (int c=0; c<10; c++)
                for (int r=0; r<32; r++)
                    columns[i][c][r] = stream.getUByte();
            stream.getUByte();
            stream.getUByte();

        }
        
        // Playback stops when patternPos reaches this value or 48. Example: a byte of 5 plays
        // patterns 0 to 6.
        endPattern = stream.getUByte()+2;
        
        setup();
   
    } // end of constructor
    
    void setup()
    {
        int maxRange = 0;
    	for(int j = 0; j < insts.length; ++j)
    	{
    		// Frames by which a note plus its delay can outlast its row.
    		maxRange = Math.max(maxRange, insts[j].env.getSize()-rowLen + insts[j].fx.delayTime(rowLen));
    	}
    	// Floats per row: rowLen frames times two channels.
    	numSamplesGenerated = rowLen * NOTESTEP * 2;

    	maxNoteRange = maxRange * 2;
    	// interleaved stereo; the tail holds notes that ring past the current row
    	worksamples =	new float[numSamplesGenerated+maxNoteRange];
    	mixsamples = new float[numSamplesGenerated+maxNoteRange];
     	for(int j = 0; j < mixsamples.length; ++j)
    	{
    		mixsamples[j] = 0;
    	}
    	
    }
    
    /**
     * Holds (note, instrument) pairs, at most eight instruments times NOTESTEP, so 16 entries.
     */
    int [] prevNotes = new int [20];
    int prevAmt = 0;
	public int getSamples(byte[] buffer) 
	{

		
		if(patternPos == endPattern || patternPos == 48)
		{
			if(m_listener != null) m_listener.finished();
			return -1;
		}	       
		
		if(patternPos == 0 && row == 0 && m_listener != null) m_listener.started();
		
		if(m_listener != null)
		{
			// Notes collected in the previous call are reported here, at the start of the next
			// call.
			for(int k = 0; k < prevAmt; k+=2)
			{
				m_listener.newnote(prevNotes[k+0], prevNotes[k+1]);
			}
			prevAmt = 0;
		}
		
		// Moves the tail that rang past the last row to the front, then clears the rest for new
		// notes.
		for(int k = 0; k < maxNoteRange; ++k)
			mixsamples[k] = mixsamples[k + numSamplesGenerated];
		
		for(int k = maxNoteRange; k < mixsamples.length; ++k)
		{
			mixsamples[k] = 0;
		}		
		
		for(int  instIndex = 0; instIndex < insts.length; instIndex++)
        {
        	Instrument instrument = insts[instIndex];
            int[][] instColumns = columns[instIndex];
            
            // Zero means this instrument is silent in the pattern. Otherwise the value is a
            // 1-based column index.
            int patternNum = patterns[instIndex][patternPos]  ;
            if (patternNum != 0)
            {
                int[] column = instColumns[patternNum-1];
                
                boolean empty = true;
                for(int j = 0; j < NOTESTEP; ++j)
                {
                    empty &= column[row+j] == 0;
                }
                
                if(!empty)
                {
                	// Cleared for each instrument because playNote and ApplyDelay add into it.
                	for(int k = 0; k < worksamples.length; ++k)
                	{
                		worksamples[k] = 0;
                	}

                
                	for(int j = 0; j < NOTESTEP; ++j)
                	{
                		if (column[row+j] != 0)
                		{
                			instrument.playNote(worksamples,j*rowLen,(j+1)*rowLen, column[row + j],rowLen);
                			if(m_listener != null) 
                			{
                				prevNotes[prevAmt++] = column[row + j];
                				prevNotes[prevAmt++] = instIndex;
                			}
                		}
                	}
                	// The delay acts on this instrument's buffer only, before it is mixed.
                	if(instrument.fx.delay_amt != 0)
                    	instrument.ApplyDelay(worksamples,rowLen);
                	
                    for(int j = 0; j < mixsamples.length; ++j)
                    {
                    	mixsamples[j] += worksamples[j];
                    }

                }
            } // end if
        } // end for instIndex
   
        
        
        // Convert the mix to 16-bit little-endian PCM
        for (int p=0; p<numSamplesGenerated; p++)
        {
        	float sample = mixsamples[p];
        	// Gain of 4 before clamping to [-1,1].
        	sample*= 4;
            short val;

            // clip samples to min / max
            val = (short)(Math.max(Math.min(sample,1.0f),-1.0f) * 32767.0f);
            
            // Low byte first, matching the little-endian format SamplePlayer opens.
            buffer[p*2]   = (byte)(val & 0xff);
            buffer[p*2+1] = (byte)(val >> 8);

        }

        row++;
        // A pattern has 32 rows.
        if(row>=32)
        {
        	patternPos++;
        	row=0;
        }
        // Fires once per pattern, after its first row has been rendered.
        if(row == 1 && m_listener != null)
        {
        	m_listener.newbar();
        }
        
        // Two bytes per float sample.
        return numSamplesGenerated*2;
		
	}

	@Override
	public int bufferSize() {
		return numSamplesGenerated*2;
	}
}
