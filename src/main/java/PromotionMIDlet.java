/**
 * Second entry of the suite (MIDlet-2): starts MainCanvas, the promotion
 * screen's own menu, inside the MIDlet it expects (GloftPPTT.app).
 */
public class PromotionMIDlet extends GloftPPTT
{
	public void startApp()
	{
		if (MainCanvas.instance == null)
			new MainCanvas();
	}
}
