import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the maker's in-game promotion (IGP) ad library, which is not
 * available. It shows a plain page in its place and offers nothing: it keeps
 * only the members GameScreen and MainCanvas call. Select or back leaves it.
 */
public final class Portal
{
	static boolean isAvailable = true;
	static Object exitRequest = null;
	static String pendingUrl = null;
	static String title = "";

	static void initialize(MIDlet m)
	{
	}

	static void open(String t, int lang)
	{
		title = t;
	}

	/** Takes a MainCanvas key code; true when the page is left. */
	static boolean update(int key)
	{
		return key == 25 || key == 26;
	}

	static void paint(Graphics g)
	{
		g.setClip(0, 0, 240, 320);
		g.setColor(0xffffff);
		g.fillRect(0, 0, 240, 320);
		g.setColor(0);
		g.drawString(title, 120, 20, Graphics.TOP | Graphics.HCENTER);
		g.drawString("MORE GAMES", 120, 140, Graphics.TOP | Graphics.HCENTER);
		g.drawString("(promotion stand-in)", 120, 160, Graphics.TOP | Graphics.HCENTER);
		g.drawString("BACK", 239, 319, Graphics.BOTTOM | Graphics.RIGHT);
	}
}
