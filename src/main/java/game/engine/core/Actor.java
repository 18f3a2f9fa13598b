/*
 * A sprite sheet is built by parsing a sheet's text lines into frames of pieces and rects and into
 * sequences of frame ids. draw lays each image piece at its offset from an anchor, and getRect
 * returns collision boxes. Both mirror and rotate offsets through place, matching the drawRegion
 * transform. One static clip set by setBounds is shared by every sheet and applied at each draw.
 */
package game.engine.core;

import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet: frames of image pieces and rects (1 body, 2 hit), and sequences of frame ids,
 * read from the text section of a LevelLoader (lines "f", "p sx sy w h dx dy", "r type l t r b",
 * "s id id*count ...", "#" comment).
 */
public class Actor
{
	private static int clipX, clipY, clipW, clipH;
	private Image image;
	// per frame id: pieces (6 ints) and rects (5 ints)
	private int[][][] parts;
	public int[][] sequences;

	public Actor(LevelLoader l, int base)
	{
		Vector lines = l.readLines(base), partList = new Vector(), seqList = new Vector();
		Vector frame = null;
		for (int i = 0; i < lines.size(); i++)
		{
			String s = (String) lines.elementAt(i);
			// Text after '#' is dropped. readLines has already trimmed the lines.
			if (s.indexOf('#') >= 0) s = s.substring(0, s.indexOf('#')).trim();
			if (s.length() == 0) continue;
			int[] v = parse(s.substring(1));
			switch (s.charAt(0))
			{
				case 'f':
					// Frame ids follow the order of the 'f' lines, starting at 0. A 'p' or 'r'
					// line must come after an 'f' line, because frame is null before the first
					// one.
					partList.addElement(frame = new Vector());
					break;
				case 'p': case 'r':
					// Pieces and rects share a list and are told apart later by length: 6 numbers
					// for 'p' and 5 for 'r'.
					frame.addElement(v);
					break;
				case 's':
					seqList.addElement(v);
					break;
			}
		}
		parts = new int[partList.size()][][];
		for (int i = 0; i < parts.length; i++)
		{
			frame = (Vector) partList.elementAt(i);
			parts[i] = new int[frame.size()][];
			frame.copyInto(parts[i]);
		}
		sequences = new int[seqList.size()][];
		// Sequence numbers follow the order of the 's' lines, and each holds every number on its
		// line.
		seqList.copyInto(sequences);
	}

	// numbers separated by blanks; "id*count" repeats id
	private static int[] parse(String s)
	{
		// The buffer starts at 8 entries and doubles when it is full.
		int[] v = new int[8];
		int n = 0;
		for (int i = 0, j, len = s.length(); i < len; i = j)
		{
			while (i < len && s.charAt(i) <= ' ') i++;
			for (j = i; j < len && s.charAt(j) > ' '; j++);
			if (i == j) break;
			String t = s.substring(i, j);
			int star = t.indexOf('*');
			// For example, "3*4" yields 3, 3, 3, 3 and "5" yields 5. A token that is not a number
			// throws NumberFormatException.
			int id = Integer.parseInt(star < 0 ? t : t.substring(0, star));
			for (int c = star < 0 ? 1 : Integer.parseInt(t.substring(star + 1)); c > 0; c--)
			{
				if (n == v.length)
				{
					int[] w = new int[n * 2];
					System.arraycopy(v, 0, w, 0, n);
					v = w;
				}
				v[n++] = id;
			}
		}
		int[] r = new int[n];
		System.arraycopy(v, 0, r, 0, n);
		return r;
	}

	public static void setBounds(int x, int y, int w, int h)
	{
		clipX = x;
		clipY = y;
		clipW = w;
		clipH = h;
	}

	public void setImage(Image img)
	{
		image = img;
	}

	// frame id at a sequence position, the position wrapping; -1 when out of range
	public int getFrameId(int seq, int frame)
	{
		if (seq < 0 || seq >= sequences.length || frame < 0 || sequences[seq].length == 0) return -1;
		// The position wraps. For example, frame 6 of a 4-frame sequence gives entry 2.
		return sequences[seq][frame % sequences[seq].length];
	}

	// out = left, top, right, bottom of the frame's rect of this type after the transform; zeros if none
	public void getRect(int[] out, int frameId, int type, int transform)
	{
		out[0] = out[1] = out[2] = out[3] = 0;
		if (frameId < 0 || frameId >= parts.length) return;
		for (int i = 0; i < parts[frameId].length; i++)
		{
			int[] r = parts[frameId][i];
			if (r.length == 5 && r[0] == type)
			{
				// The stored left, top, right and bottom values become an offset plus a width and
				// height before they are transformed.
				place(out, r[1], r[2], r[3] - r[1], r[4] - r[2], transform);
				return;
			}
		}
	}

	// box at (dx, dy, w, h) from the anchor, moved as a drawRegion transform moves it
	private static void place(int[] out, int dx, int dy, int w, int h, int t)
	{
		// Bit 2 mirrors horizontally and bit 1 vertically. Transforms 4 and above swap the axes
		// first, and the roles of the bits swap with them. For example, t = 2 with dx = 0 and w =
		// 20 gives left -20 and right 0.
		boolean fx = (t & 2) != 0, fy = (t & 1) != 0;
		if (t >= 4)
		{
			int s = dx;
			dx = dy;
			dy = s;
			s = w;
			w = h;
			h = s;
			fx = (t & 1) != 0;
			fy = (t & 2) != 0;
		}
		out[0] = fx ? -dx - w : dx;
		out[1] = fy ? -dy - h : dy;
		out[2] = out[0] + w;
		out[3] = out[1] + h;
	}

	public void draw(int x, int y, int seq, int frame, int transform, Graphics g)
	{
		// The shared clip is set even when nothing ends up being drawn.
		g.setClip(clipX, clipY, clipW, clipH);
		int id = getFrameId(seq, frame);
		if (image == null || id < 0 || id >= parts.length) return;
		int[] box = new int[4];
		for (int i = 0; i < parts[id].length; i++)
		{
			int[] p = parts[id][i];
			if (p.length != 6) continue;
			place(box, p[4], p[5], p[2], p[3], transform);
			// Cuts p[0..3] from the image and places its top-left corner at the anchor plus the
			// transformed offset.
			g.drawRegion(image, p[0], p[1], p[2], p[3], transform, x + box[0], y + box[1], Graphics.TOP | Graphics.LEFT);
		}
	}

	public void draw(int x, int y, int seq, int transform, Graphics g)
	{
		draw(x, y, seq, 0, transform, g);
	}
}
