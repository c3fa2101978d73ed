/*
 * Runs a one-screen menu on a full-screen canvas. A thread started in the constructor calls
 * update, then repaints and waits for the paint, until running drops to 0 or Portal posts an exit
 * request; it then destroys the app. Key events only store a mapped code in pressedKey, which
 * update consumes. State 0 switches straight to the menu (1), where the language can be cycled;
 * when Portal is available, a second row opens Portal (state 2), whose update receives keys until
 * it returns true.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends Canvas implements Runnable
{
	/**
	 * Internal code from mapKey; update resets it to 0 on every pass, so each press acts once.
	 */
	public static int pressedKey = 0;
	
	static int state = 0; //check the current state

	/**
	 * Only 0 (language row) or 1 (launch row); row 1 can be reached only while Portal.isAvailable.
	 */
	static int highlightedOption = 0; //Selected option in the mainMenu	
	
	/**
	 * Nonzero keeps the run loop going; the exit code 26 or a Portal exit request sets it to 0.
	 */
	static int running = 1;
	
	static Graphics graphics;
	
	static MainCanvas instance;

	public MainCanvas()
	{
		this.setFullScreenMode(true);
		
		instance = this;
		
		Display.getDisplay(GloftPPTT.app).setCurrent(this);
		new Thread(this).start();
		
		backBuffer = Image.createImage(240, 320);
		backBuffer.getGraphics();
	}
	
	private static void sleep(int ms){
		try
		{
			Thread.sleep(ms);
		}
		catch (Exception e){
		}
	}
	
	public final void run()
	{
		try
		{
			// Portal is initialized on this worker thread, before the first update.
			if(!initialized)
			{
				Portal.initialize(GloftPPTT.app);
				initialized = true;
			}
			
			while (running != 0)
			{
				update();
				instance.repaint();			
				instance.serviceRepaints();
				
				if (Portal.exitRequest != null)
				{
					running = 0;
					break;
				}
			}
			
			GloftPPTT.app.destroyApp(true);
			System.gc();
			sleep(6);
		} catch (Exception ex)
		{
		}
	}
	
	
	public static void update()
	{
		int localPressedKey = 0;
		switch (state)
		{
			case 0:
				state = 1;
			break;
		
			case 1:
				switch (pressedKey)
				{
					case 26 :
						running = 0;
					break;
					// Code 25 (from key codes -21 and -5) and code 6 (from KEY_NUM5) confirm, but
					// only on the launch row.
					case 25 :
					case 6 :
						if (Portal.isAvailable && highlightedOption == 1 )
						{
							state = 2;
							Portal.open("Loading "+languages[languageIndex], languageIndex);
						}
					break;
					case 21:
					case 3 :
						if (Portal.isAvailable)
						{
							highlightedOption++;
							// Wraps within 0..1: after an increment from 1, 2 % 2 gives 0; after a
							// decrement from 0, -1 % 2 gives -1 and abs turns it into 1.
							highlightedOption = Math.abs( highlightedOption % 2 );
						}
					break;
					case 23:
					case 5 :
						if (highlightedOption == 0)
							languageIndex += languages.length - 1;
						languageIndex %= languages.length;
					break;
					case 24:
					case 7 :
						if (highlightedOption == 0)
							languageIndex++;
						languageIndex %= languages.length;
					break;
					case 32:
					case 9 :
						if (Portal.isAvailable)
						{
							highlightedOption--;
							highlightedOption = Math.abs( highlightedOption % 2 );
						}
					break;
					default:
				}
			break;
			case 2 :
				// Only the codes listed here, 11 and 1..10, reach Portal; any other value is sent
				// as 0.
				switch( pressedKey )
				{
					case 32:
						localPressedKey = 32;
					break;
					case 21:
						localPressedKey = 21;
					break;
					case 23:
						localPressedKey = 23;
					break;
					case 24:
						localPressedKey = 24;
					break;
					case 25:
						localPressedKey = 25;
					break;
					case 26:
						localPressedKey = 26;
					break;
					default:
				
						if (pressedKey == 11)
							localPressedKey = 11;
						else if (pressedKey >= 1 && pressedKey <= 10)
							localPressedKey = pressedKey;
				}
				
				// A true result from Portal returns control to the menu.
				if (Portal.update(localPressedKey))
					state = 1;
			break;
		}
		
		pressedKey = 0; 
	}
	
	public final void paint(Graphics g){
		graphics = g;
		switch (state)
		{
			case 2:
				Portal.paint(graphics);
				break;
			case 1:
				drawMainMenu();
				break;
		}
	}
	
	private static void drawMainMenu()
	{
		graphics.setClip(0,0,240,320);
		graphics.setColor(0xffffff);
		graphics.fillRect(0,0, 240,320);
		graphics.setColor(0);
		graphics.drawString("MAIN MENU", 120, 0, Graphics.TOP | Graphics.HCENTER);
		if (highlightedOption == 0)
			graphics.setColor(255, 0, 0);
		else
			graphics.setColor(0, 0, 0);
		
		graphics.drawString("LANG : ", 20, 80, 0);
		graphics.drawString(languages[languageIndex], 60, 80, 0);
		
		if( Portal.isAvailable )
		{
		if (highlightedOption == 1)
			graphics.setColor(255, 0, 0);
		else
			graphics.setColor(0, 0, 0);
			graphics.drawString("LAUNCH IGP", 20, 160, 0);
		}
		drawSoftKeys("EXIT", "SELECT");
	}
	
	private static void drawSoftKeys(String rightText, String leftText)
	{
		graphics.setColor(0, 0, 0);
		graphics.drawString(leftText, 1, 319, Graphics.BOTTOM | Graphics.LEFT);
		graphics.drawString(rightText, 239, 319, Graphics.BOTTOM | Graphics.RIGHT);
	}
	
	protected final void keyPressed(int keyCode)
	{
		pressedKey = mapKey( keyCode );
	}

	protected final void keyReleased(int keyCode)
	{
		// Clears the code only when the released key is the one still stored, so a newer press of
		// another key survives.
		if (pressedKey == mapKey( keyCode ))
			pressedKey = 0;
	}
	
	/**
	 * Digits 0..9 become 1..10, star and pound both become 11, the listed negative codes become
	 * 21..26 or 32, and any other key gives 0.
	 */
	public static int mapKey(int keyCode)
	{
		int result = 0;
		
		switch (keyCode)
		{
			case KEY_NUM0: result = 1; break;
			case KEY_NUM1: result = 2; break;
			case KEY_NUM2: result = 3; break;
			case KEY_NUM3: result = 4; break;
			case KEY_NUM4: result = 5; break;
			case KEY_NUM5: result = 6; break;
			case KEY_NUM6: result = 7; break;
			case KEY_NUM7: result = 8; break;
			case KEY_NUM8: result = 9; break;
			case KEY_NUM9: result = 10; break;
			case KEY_STAR:
			case KEY_POUND: result = 11; break;
				
			case -21: result = 25; break;
			case -1: result = 21; break;
			case -2: result = 32; break;
			case -3: result = 23; break;
			case -4: result = 24; break;
			case -5: result = 25; break;
			case -22: result = 26; break;
		}
		return result;
	}
	
	
	static boolean initialized = false;
	static int languageIndex = 0;

	static String languages[] =
	{
		"EN"
	};

	static Image backBuffer;
}
