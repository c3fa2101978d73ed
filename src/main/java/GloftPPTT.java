/*
 * Builds a single GameScreen on first start, makes it current and notifies it on every start,
 * forwards pauses to hideNotify, and on destroy passes any non-empty pendingUrl to
 * platformRequest.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftPPTT extends MIDlet
{
	public GloftPPTT()
	{
		app = this;
	}
	
	public void startApp()
	{
		// The null check keeps the game from being rebuilt when startApp runs again after a pause.
		if (screen == null)
		{
			screen = new GameScreen();
			screen.startGame();
			screen.setFullScreenMode(getAppProperty("MIDlet-Icon") != null);
		}
		Display.getDisplay(app).setCurrent(screen);
		screen.showNotify();
	}
	
	public void pauseApp()
	{
		screen.hideNotify();
	}
	
	public void destroyApp(boolean unconditional)
	{
		notifyDestroyed();
		try
		{
			// Any exception from the request is swallowed, since the MIDlet has already signalled
			// destruction.
			if (pendingUrl.compareTo("") != 0)
				app.platformRequest(pendingUrl);
		}
		catch (Throwable e)
		{
			
		}
	}
	
	public static GloftPPTT app = null;
	public static GameScreen screen = null;
	public static String pendingUrl = "";	
}
