/*
 * Resources are read by folder: open stores the folder prefix, and each section is then read as
 * "<prefix>/<n>.txt" or "<prefix>/<n>.png" until close clears it. Actor, Effect.loadEffects and
 * Monster.loadData call open, read their sections, then close. Missing resources do not throw:
 * images fall back to a 1 by 1 image, and text gives no lines.
 */
package game.engine.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * Reads the sections of a resource folder "/Name": section n is "/Name/n.txt" (text) or
 * "/Name/n.png" (image).
 */
public class LevelLoader
{
	private String prefix;

	public void open(String name)
	{
		prefix = name;
	}

	public void close()
	{
		prefix = null;
	}

	// a missing image gives a 1x1 one
	public Image loadImage(int section)
	{
		try
		{
			// createImage throws IOException when the file is missing, which is caught below.
			return Image.createImage(prefix + "/" + section + ".png");
		}
		catch (IOException e)
		{
			return Image.createImage(1, 1);
		}
	}

	// one row per line, one tile per character '0'..'9'; the width is that of the first line
	public byte[][] readGrid(int section)
	{
		Vector lines = readLines(section);
		// The first line fixes the width. For example, a first line of "0123" gives 4 columns,
		// shorter rows leave zeros and extra characters are ignored.
		int w = lines.isEmpty() ? 0 : ((String) lines.elementAt(0)).length();
		byte[][] grid = new byte[lines.size()][w];
		for (int y = 0; y < grid.length; y++)
		{
			String s = (String) lines.elementAt(y);
			for (int x = 0; x < w && x < s.length(); x++)
				grid[y][x] = (byte) (s.charAt(x) - '0');
		}
		return grid;
	}

	// the non-empty trimmed lines of a text section; none if it is missing
	Vector readLines(int section)
	{
		Vector lines = new Vector();
		InputStream in = getClass().getResourceAsStream(prefix + "/" + section + ".txt");
		// A missing resource returns an empty list, so a sheet built from it has no frames or
		// sequences.
		if (in == null) return lines;
		StringBuffer sb = new StringBuffer();
		try
		{
			InputStreamReader r = new InputStreamReader(in, "UTF-8");
			char[] buf = new char[512];
			// A read error stops reading but keeps the text read so far.
			for (int n; (n = r.read(buf)) > 0;)
				sb.append(buf, 0, n);
			r.close();
		}
		catch (IOException e)
		{
		}
		// The appended '\n' ends the last line so the loop picks it up. trim also removes any
		// '\r'.
		String text = sb.append('\n').toString();
		for (int i = 0, j; (j = text.indexOf('\n', i)) >= 0; i = j + 1)
		{
			String s = text.substring(i, j).trim();
			if (s.length() > 0) lines.addElement(s);
		}
		return lines;
	}
}
