/*
 * Loads a sprite definition from the GameScreen stream and draws a sequence as placed rectangles
 * through its sheet's shared SpriteDecoder; load must run before drawSprite. A static dirty
 * rectangle, when flagged, limits the clip for the next draw and is then reset.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteRenderer
{
	public final void drawSprite(int nSeq, int x, int y, boolean isMirrored)
	{
		if(dirty)
		{
			// Clamped to x 0..240 and y 0..295; the bounds go back to the int extremes, which
			// clamp to that whole area the next time.
			int left = 0 > dirtyLeft ? 0 : dirtyLeft;
			int top = 0 > dirtyTop ? 0 : dirtyTop;
			int right = 240 < dirtyRight ? 240 : dirtyRight;
			int bottom = 295 < dirtyBottom ? 295 : dirtyBottom;
			dirtyLeft = 0x80000000;
			dirtyTop = 0x80000000;
			dirtyRight = 0x7fffffff;
			dirtyBottom = 0x7fffffff;
			GameScreen.currentGraphics.setClip(left, top, right - left, bottom - top);
			GameScreen.currentGraphics.clipRect(left, top, right - left, bottom - top);
			dirty = false;
		} else
		{
			GameScreen.currentGraphics.setClip(0, 0, 240, 320);
		}
		// Each part entry is 4 bytes (rect index, transform, x offset, y offset); partStarts
		// counts entries, hence the * 4.
		int subPartStartIndex = partStarts[nSeq] * 4;
		int subPartEndIndex = subPartStartIndex + (partCounts[nSeq] & 0xff) * 4;
		for (int pIndex = subPartStartIndex; pIndex < subPartEndIndex; pIndex += 4)
		{
			int index = (partEntries[pIndex] & 0xff) * 4;
			int trans = partEntries[pIndex + 1];
			int width = sourceRects[index + 2] & 0xff;
			int height = sourceRects[index + 3] & 0xff;
			int cx;
			int cy;
			if( isMirrored )
			{
				cx = x - partEntries[pIndex + 2];
				// Mirroring negates the x offset and toggles bit 2, Sprite.TRANS_MIRROR.
				trans ^= 2;
			} else
			{
				cx = x + partEntries[pIndex + 2];
			}
			cy = y + partEntries[pIndex + 3];
			// When bit 2 is set, the part is shifted left by its width; bit 1 shifts it up by its
			// height.
			if( ( trans & 2 ) != 0 )
			{
				cx -= width;
			}
			if( ( trans & 1 ) != 0 )
			{
				cy -= height;
			}
			// Parts that lie entirely outside 240x320 are skipped.
			if( cx + width <= 0 || cx >= 240 )
			{
				continue;
			}
			if( cy + height <= 0 || cy >= 320 )
			{
				continue;
			}
			// The rect index is passed as the decoder's frame, so rects and frames share one
			// order.
			decoder.drawFrame(GameScreen.currentGraphics, index / 4, cx, cy, trans, Graphics.TOP | Graphics.LEFT);
		}
	}
	
	public final void load() throws Exception
	{
		imageId = GameScreen.readShort();
		image = GameScreen.sheetImages[imageId];
		decoder = GameScreen.sheetDecoders[imageId];
		// Four bytes per rect; bytes 2 and 3 hold width and height.
		sourceRects = new byte[GameScreen.readShort() * 4];
		GameScreen.readBytes(sourceRects);
		final short subPartCount = GameScreen.readShort();
		indices = new byte[subPartCount * 2];
		GameScreen.readBytes(indices);
		partEntries = new byte[(GameScreen.readShort() & 0xffff) * 4];
		partCounts = new byte[subPartCount];
		partStarts = new short[subPartCount];
		GameScreen.readBytes(partEntries);
		GameScreen.readBytes(partCounts);
		partStarts[0] = 0;
		// Prefix sums of the part counts: counts 3, 2 and 4 give starts 0, 3 and 5.
		for(int i = 0; i < subPartCount - 1; i++)
		{
			partStarts[i + 1] = partStarts[i];
			partStarts[i + 1] += partCounts[i] & 255;
		}

		// The remaining tables are read in stream order, so the layout must match the data
		// exactly.
		layerData = new byte[GameScreen.readShort() * 4];
		GameScreen.readBytes(layerData);
		layerInfo = new byte[GameScreen.readShort() * 4];
		GameScreen.readBytes(layerInfo);
		final short count = GameScreen.readShort();
		groupSizes = new byte[count];
		groupIndices = new short[count][];
		groupFlags = new byte[count];
		for(int i = 0; i < count; i++)
		{
			int groupLength = GameScreen.readByte() & 255;
			groupSizes[i] = (byte)groupLength;
			final short[] subGroupIndices = groupIndices[i] = new short[groupLength];
			for(int j = 0; j < groupLength; j++)
			{
				subGroupIndices[j] = GameScreen.readShort();
			}

			groupFlags[i] = GameScreen.readByte();
		}

		final int sequenceCount = GameScreen.readByte() & 255;
		sequence = new short[sequenceCount * 4];
		for(int i = 0; i < sequenceCount * 4; i++)
		{
			sequence[i] = GameScreen.readShort();
		}
		
		dirty = false;
	}

	
	static boolean dirty;

	static int dirtyLeft = 0x80000000;
	static int dirtyTop = 0x80000000;
	static int dirtyRight = 0x7fffffff;
	static int dirtyBottom = 0x7fffffff;
	
	public int imageId = -1;
	public byte sourceRects[];
	public byte indices[];
	public byte partEntries[];
	public short partStarts[];
	public byte partCounts[];
	public byte layerData[];
	public byte layerInfo[];
	public byte groupSizes[];
	public short groupIndices[][];
	public byte groupFlags[];
	public short sequence[];
	public Image image;
	public SpriteDecoder decoder;
}
