/*
 * Decodes palette-indexed sprite frames, read through GameScreen, into ARGB Images. load reads the
 * flags, header, palettes and pixel data and computes where each frame's data starts. createFrames
 * either decodes every frame for one palette at once (buffer 0) or reserves a range in one of
 * three static cache groups. In the cached case, resetCache must then size that group's arrays;
 * after that, drawFrame decodes a frame on first use and evicts older frames in ring order. Frame
 * size and pixel state are static, so one decode runs at a time.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteDecoder
{
	public final void drawFrame(Graphics g, int frame, int x, int y, int trans, int anchor)
	{
		setFrameSize(frame);
		// The cache key is the reserved offset plus the palette offset plus the frame, so each
		// palette's frames get their own slots.
		if(m_cacheSlot[m_cacheIndex][m_cacheOffset + (frame + paletteOffset)] == null)
		{
			int i = m_cacheCursor[m_cacheIndex];
			short slot = m_cacheBuffer[m_cacheIndex][i];
			
			// drop the image that previously occupied this cache entry
			if(slot >= 0)
				m_cacheSlot[m_cacheIndex][slot] = null;
			
			m_cacheBuffer[m_cacheIndex][i] = (short)(m_cacheOffset + (frame + paletteOffset));
			// Ring eviction: with capacity 2, drawing keys 5, 7 and 9 drops the image for key 5 on
			// the third draw.
			m_cacheCursor[m_cacheIndex] = (m_cacheCursor[m_cacheIndex] + 1) % m_cacheCapacity[m_cacheIndex];
			
			decodePixels(frame, frameWidth * frameHeight);
			m_cacheSlot[m_cacheIndex][m_cacheOffset + (frame + paletteOffset)] = Image.createRGBImage(pixels, frameWidth, frameHeight, true);
		}
		
		g.drawRegion(m_cacheSlot[m_cacheIndex][m_cacheOffset + (frame + paletteOffset)], 0, 0, frameWidth, frameHeight, trans, x, y, anchor);
		pixels = null;
	}
	
	private void decodePixels(int nFrame, int size)
	{
		// Frames of up to 3600 pixels (60x60, for example) reuse the shared static buffer; larger
		// frames get a new array.
		pixels = size > 3600 ? (new int[size]) : pixelBuffer;
		int i = 0;
		int dataStart = frameOffsets[nFrame];
		
		if( (flags & 0x400) != 0 )
		{
			// uncompressed: one palette index per pixel
			i--;
			// Both indices start one below their targets, so the pre-increments read pixel 0 and
			// the frame's first byte.
			dataStart--;
			while(++i < size)
				pixels[i] = palettes[currentPalette][rleData[++dataStart] & 255];
		}
		else
			while(i < size)
			{
				// Each RLE byte holds the run length minus one in its high bits and the palette
				// index in its low bitDepth bits: with bitDepth 4, byte 0x3A writes index 10 four
				// times.
				int pixelCount = (rleData[dataStart] & 255) >> bitDepth;
				pixelCount++;
				
				int pixelColor = rleData[dataStart++] & indexMask;
								
				for(pixelColor = palettes[currentPalette][pixelColor]; --pixelCount >= 0;)
					pixels[i++] = pixelColor;
			}
	}
	
	public final Image[] createFrames(int palette, int buffer)
	{
		Image[] image;

		if(buffer == 0)
		{
			image = new Image[palettes.length * frameCount];

			// Reset so that selectPalette takes effect even for the palette that is already
			// current.
			currentPalette = -1;
			selectPalette(palette);
			for(int nFrame = 0; nFrame < frameCount; nFrame++)
			{
				setFrameSize(nFrame);
				
				if(frameWidth <= 0 || frameHeight <= 0)
					continue;
				decodePixels(nFrame, frameWidth * frameHeight);
				image[nFrame] = Image.createRGBImage(pixels, frameWidth, frameHeight, true);
			}

		}
		else
		{
			image = null;
			// buffer is a percentage of frames to keep. A negative value keeps every frame of
			// every palette; with 10 frames, 50 adds a capacity of 5.
			if(buffer < 0)
				buffer = 100 * palettes.length;
			
			// This decoder's key range starts after the ranges already reserved in the group.
			m_cacheOffset = m_cumulCacheFrameCount[m_cacheIndex];
			m_cumulCacheFrameCount[m_cacheIndex] += palettes.length * frameCount;
			m_cacheCapacity[m_cacheIndex] += buffer * frameCount / 100;
		}
		
		return image;
	}

	private void setFrameSize(int nFrame)
	{
		if( (flags & 0x400) != 0 )
		{
			frameWidth = spriteWidth;
		} else
		{
			// frameSizes holds width then height for each frame, as unsigned bytes.
			frameWidth = frameSizes[nFrame << 1] & 255;
		}
		if( (flags & 0x400) != 0 )
		{
			frameHeight = spriteHeight;
		} else
		{
			frameHeight = frameSizes[(nFrame << 1) + 1] & 255;
		}
	}
	
	public final void load()
	{
		try
		{	
			flags = GameScreen.readInt();
			readHeader();
			// Flag 0x80000 adds an explicit frame count and size table; 0x400 marks uncompressed
			// frames of one fixed size; 0x200000 stores data lengths as shorts.
			if( 0 != (flags & 0x80000) )
			{
				frameCount = GameScreen.readShort();
				frameSizes = new byte[frameCount * 2];
				GameScreen.readBytes(frameSizes);
			}
			frameOffsets = new int[frameCount];
			int frameOffset = 0;
			for (int nFrame = 0; nFrame < frameCount; nFrame++)
			{
				int frameSize;
				frameOffsets[nFrame] = frameOffset;
				if( (flags & 0x400) == 0 )
				{
					if( 0 == ( flags & 0x200000 ) )
						frameSize = GameScreen.readByte() & 255;
					else
						frameSize = GameScreen.readShort();
				} else
				{
					frameSize = spriteWidth * spriteHeight;
				}
				frameOffset += frameSize;
			}

			// Sets paletteOffset for palette 0, which needs frameCount to be known first.
			selectPalette(0);
		}
		catch(Exception e)
		{
		}
	}
	
	private void readHeader()
	{
		try
		{
			if( (flags & 0x400) != 0 )
			{
				spriteWidth = GameScreen.readByte() & 255;
				spriteHeight = GameScreen.readByte() & 255;
				frameCount = GameScreen.readShort();
			} else
			{				
				bitDepth = GameScreen.readByte() & 255;
				// Mask for palette indices: bitDepth 4 gives 255 >> 4 = 0x0F.
				indexMask = 255 >> 8 - bitDepth;
			}
			
			dataSize = GameScreen.readInt();
		
			int nbPalette = GameScreen.readByte();		
			palettes = new int[nbPalette][];			
			int paletteSize = GameScreen.readByte() & 255;
			for (int iPalette = 0; iPalette < nbPalette; iPalette++)
			{
				palettes[iPalette] = new int[paletteSize];

				for (int entry = 0; entry < paletteSize; entry++)
				{
					int color;
					if( 0 != ( flags & 0x400000 ) )
					{
						color = GameScreen.readInt();
					} else
					{
						// expand the 4-bit ARGB channels to 8 bits each
						int inputColor = GameScreen.readShort() & 65535;
						// Multiplying a nibble by 0x11 repeats it, so 0xF80C becomes 0xFF8800CC.
						int a = ( ( inputColor & 0xf000 ) >>> 12 ) * 0x11000000;
						int r = ( ( inputColor & 0xf00 ) >>> 8 ) * 0x110000;
						int g = ( ( inputColor & 0xf0 ) >>> 4 ) * 0x1100;
						int b = (inputColor & 0xf) * 0x11;
						color = a & 0xff000000;
						color |= r & 0xff0000;
						color |= g & 0xff00;
						color |= b;
					}
					
					palettes[iPalette][entry] = color;
				}
			}
			rleData = new byte[dataSize];
			GameScreen.readBytes(rleData);
		}
		catch(Exception _ex) { }
	}
	
	public final boolean selectPalette(int nPalette)
	{
		// Returns false with no change when the palette is out of range or already selected.
		if(nPalette >= palettes.length || currentPalette == nPalette)
			return false;
		
		currentPalette = nPalette;
		paletteOffset = frameCount * currentPalette;
		return true;
	}
	
	public static void resetCache(int index, int capacity)
	{
		// Capacity 0 frees the group and forgets every reservation.
		if(capacity == 0)
		{
			m_cacheSlot[index] = null;
			m_cacheBuffer[index] = null;
			m_cumulCacheFrameCount[index] = 0;
			m_cacheCursor[index] = 0;
			m_cacheCapacity[index] = 0;
		}
		else
		{
			// The arrays are rebuilt when missing or when a different capacity is requested; -1
			// keeps the capacity built up by createFrames. The slot array is sized from the
			// reserved frame total, so createFrames must run first.
			if(m_cacheSlot[index] == null || m_cacheBuffer[index] == null || m_cacheCapacity[index] != capacity && capacity != -1)
			{
				if(capacity > 0)
					m_cacheCapacity[index] = capacity;
				m_cacheBuffer[index] = new short[m_cacheCapacity[index]];
				m_cacheSlot[index] = new Image[m_cumulCacheFrameCount[index]];
			}
			
			for(int i = 0; i < m_cacheSlot[index].length; i++)
				m_cacheSlot[index][i] = null;

			// -1 marks ring entries that hold no image, so drawFrame evicts nothing from them.
			for(int i = 0; i < m_cacheBuffer[index].length; i++)
				m_cacheBuffer[index][i] = -1;
		}
	}	

	int[] palettes[];
	int currentPalette = -1;
	int frameCount;
	int dataSize;
	byte rleData[];
	byte frameSizes[];
	private static int pixelBuffer[] = new int[3600]; 

	int paletteOffset;
	int frameOffsets[];
	int bitDepth;
	int indexMask;
	
	static int frameWidth;
	static int frameHeight;
	int spriteWidth;
	int spriteHeight;
	
	static int pixels[];
	static Image m_cacheSlot[][] = new Image[3][];
	static short m_cacheBuffer[][] = new short[3][];
	static int m_cumulCacheFrameCount[] = new int[3];
	static int m_cacheCursor[] = new int[3];
	static int m_cacheCapacity[] = new int[3];
	int m_cacheIndex;
	int m_cacheOffset;
	
	int flags;

}
