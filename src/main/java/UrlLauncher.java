import javax.microedition.lcdui.Display;

/**
 * Opens the URL from the URL_ECAP_GMG property, then always restores the full-screen game canvas.
 */
public final class UrlLauncher
{

	/** Checks whether the URL_ECAP_GMG application property is set. */
	public static boolean hasEcapUrl() {
		return GameMidlet.instance.getAppProperty("URL_ECAP_GMG") != null;
	}


	/** Opens the URL_ECAP_GMG url through a platform request; on success the game state is set to -1. */
	public static void openEcapUrl() {
		try {
			GameMidlet.gameCanvas.setFullScreenMode(false); //この画面にしたらこれ呼ばないとだめ

			// release the current screen before the platform request
			Display.getDisplay(GameMidlet.instance).setCurrent( null );
			Thread.sleep( 100 );

			// platformRequest returns true when the MIDlet must exit before the URL can be opened;
			// only then is the state set to -1.
			boolean mustExit = GameMidlet.instance.platformRequest ( GameMidlet.instance.getAppProperty( "URL_ECAP_GMG" ) );
			if ( ! mustExit )  return;

			GameCanvas.state = -1;
		}
		catch( Exception e ) { e.printStackTrace(); }
		finally
		{
			// This runs on every path, including the early return and exceptions, so the game
			// canvas always comes back.
			Display.getDisplay(GameMidlet.instance).setCurrent( GameMidlet.gameCanvas ); 
			//この画面にしたらこれ呼ばないとだめ
			GameMidlet.gameCanvas.setFullScreenMode(true);
			
		}
	}
}
