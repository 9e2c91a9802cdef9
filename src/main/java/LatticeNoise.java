public final class LatticeNoise 
{
    /**
     * Folds a lattice point into one int for the hash.
     */
    static float IntNoise(int x, int y)
    {
        int n=x+y*57;
      	return IntNoise(n);
    } 
    
    static float IntNoise (int n)
    {
        n = (n<<13)^n;
        // Integer overflow wraps by design; the 16-bit result scales to a value from 1 down to
        // about -1.
        return (1 - ( (n*(n*n*19417+189851)+4967243)&0xffff ) * 0.00003051851f);
    }
    
    /**
     * Stores four bilinear coefficients per cell at (y * size + x) * 4; neighbours wrap with
     * wMask (0xff), so the table tiles only when size is 256.
     */
    static float [] genTab(int size, int oX, int oY)
    {
    		float[] result  = new   float[size*size*4];

    		
    		for (int y = 0; y < size; ++y) {
    			int r=y*size * 4;
                for (int x = 0; x < size; ++x) {

    				    float a = IntNoise( x + oX, y + oY);
    				    float b = IntNoise(((x+1)&wMask) + oX, y + oY);
    				    float c = IntNoise( x + oX, ((y+1)&wMask) + oY);
    				    float d = IntNoise( ((x+1)&wMask) + oX, ((y+1)&wMask) + oY);
    				    float a2 = b - a;
    				    float b2 = c - a;
    				    // a + a2 * u + b2 * v + c2 * u * v reproduces the four corner values at u,
    				    // v in {0, 1}.
    				    float c2 = a - b - c + d;
    				    
    				    result[r + 0]  = a;
    				    result[r + 1]  = a2;
    				    result[r + 2]  = b2;
    				    result[r + 3]  = c2;

    				    r += 4;
    				    
                } //end for
            } //end for
    		
    		
    		return result;
    } // end of method genTab()
  
    
    /**
     * The offsets give each table an independent noise field.
     */
    static final float[] table =  genTab(256,0,0);
    static final float[] table2 = genTab(256, 513, 578);
    static final float[] table3 = genTab(256, 1087, 1387);
    
    static final int wMask=0xff;
    static final int wShift= 8;
    static final int wid = 256;
    
    public static float noise(float x, float y)
    {
        // find unit square that contains point
    	int intX =( (int) x);
    	int intY =( (int) y);

        // find relative x,y of point in square
    	x-=intX;
    	y-=intY;
        // Smoothstep weight: 0 at 0, 1 at 1, 0.5 at 0.5, with flat ends so cells join smoothly.
        float X   = x*x*(3 - 2*x);
        float Y   = y*y*(3 - 2*y);
        // index of the square's precomputed coefficients in the table
       	int r = (((intX  &wMask) << wShift) + (intY &wMask))<<2;
        // The lookup uses intX as the row, so coefficient 1 pairs with Y and coefficient 2 with X.
        return getPre(r, Y, X);
    } // end of static method noise
    
    static float noiseImp(float x, float y, float z, float[] table)
    {
        // find unit square that contains point
    	int intX =( (int) x);
    	int intY =( (int) y);
    	int intZ =( (int) z);

        // find relative x,y of point in square
    	x-=intX;
    	y-=intY;
    	z-=intZ;
    	
        float X   = x*x*(3 - 2*x);
        float Y   = y*y*(3 - 2*y);
        float Z   = z*z*(3 - 2*z);
        
        // offset the 2D lattice per z slice, then blend two slices along z
        intX+=intZ*13;
        intY+=intZ*107;
        
       	int r = (((intX  &wMask) << wShift) + (intY &wMask))<<2;
        float A =  table[r+0] + table[r+1]*Y + table[r+2]*X + table[r+3]*X*Y;                    
        
        // Adding the per-slice offset again reaches the slice for intZ + 1.
        intX+=13;
        intY+=107;
        
       	r = (((intX  &wMask) << wShift) + (intY &wMask))<<2;
        float B= table[r+0] + table[r+1]*Y + table[r+2]*X + table[r+3]*X*Y;                    

        return A*(1-Z)+B*Z;
    }

    
    /**
     * Three independent values at one point, sharing the lattice index r across the three tables.
     */
    static final void vnoise(float[] result,float x, float y, float z)
    {
        // find unit square that contains point
    	int  intX =( (int) x);
    	int intY =( (int) y);
    	int intZ =( (int) z);

        // find relative x,y of point in square
    	x-=intX;
    	y-=intY;
    	z-=intZ;
    	
        float X   = x*x*(3 - 2*x);
        float Y   = y*y*(3 - 2*y);
        float Z   = z*z*(3 - 2*z);
        
        // offset the 2D lattice per z slice, then blend two slices along z
        intX+=intZ*13;
        intY+=intZ*107;
        
       	int r = (((intX  &wMask) << wShift) + (intY &wMask))<<2;
        float A0 =  table[r+0] + table[r+1]*Y + table[r+2]*X + table[r+3]*X*Y;                    
        float B0 =  table2[r+0] + table2[r+1]*Y + table2[r+2]*X + table2[r+3]*X*Y;                    
        float C0 =  table3[r+0] + table3[r+1]*Y + table3[r+2]*X + table3[r+3]*X*Y;                    
        
        intX+=13;
        intY+=107;
        
       	r = (((intX  &wMask) << wShift) + (intY &wMask))<<2;
        float A1= table[r+0] + table[r+1]*Y + table[r+2]*X + table[r+3]*X*Y;                    
        float B1 =  table2[r+0] + table2[r+1]*Y + table2[r+2]*X + table2[r+3]*X*Y;                    
        float C1 =  table3[r+0] + table3[r+1]*Y + table3[r+2]*X + table3[r+3]*X*Y;                    

        
        float invZ = 1-Z;
        
     
        result [0] = A0*invZ+A1*Z;        
        result [1] = B0*invZ+B1*Z;        
        result [2] = C0*invZ+C1*Z;

        
    } // end of static method vnoise

    static float noise(float x, float y, float z)
    {
    	return noiseImp(x,y,z,table);
    }
    
    
    /**
     * Each octave doubles the frequency and scales the amplitude by persistence; 3 octaves at 0.5
     * weigh 1, 0.5, 0.25. octaveCount 0 or less returns 0.
     */
    static float fbm(float x,float y, float z, int octaveCount, float persistence)
    {
        float total = 0;
        float amplitude = 1;
        for(int i = 0; i < octaveCount; ++i)
        {
            total += noise(x,y,z) * amplitude;
            x*=2;
            y*=2;
            z*=2;
            amplitude *= persistence;
        }
        return total;
    }
    
    /**
     * Overwrites result and returns it; the factor 1.97 replaces doubling.
     */
    static float [] vfbm(float[] result,float x,float y, float z, int octaveCount, float persistence)
    {
    	float[] buffer =new float[3];
        result[2]=0;
        result[1]=0;
        result[0]=0;
        float total = 0;
        float amplitude = 1;
        for(int i = 0; i < octaveCount; ++i)
        {
            vnoise(buffer, x,y,z);
            
            result[0]+=buffer[0] * amplitude;
            result[1]+=buffer[1] * amplitude;
            result[2]+=buffer[2] * amplitude;
            x*=1.97f;
            y*=1.97f;
            z*=1.97f;
            amplitude *= persistence;
        }
        return result;
    }


    
    static final float getPre(int offset, float x, float y)
    {
    	return table[offset+0] + table[offset+1]*x + table[offset+2]*y + table[offset+3]*x*y;
    }
    
}
