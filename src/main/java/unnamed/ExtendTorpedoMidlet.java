package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import sns.GameMIDlet;

/**
 * Field initialisers run before the first startApp, so originCanvas holds whatever was current at
 * construction, often null.
 */
public class ExtendTorpedoMidlet extends GameMIDlet{

	
	AdvertTorpedoLi advSlip = AdvertTorpedoLi.Instance(this);
	Displayable originCanvas = Display.getDisplay(this).getCurrent();


	public void destroyApp(boolean arg0) {

		super.destroyApp(arg0);
		
	}

	
	public void pauseApp() {
		
		super.pauseApp();
		
	}

	public void startApp() {
		
		Displayable current = Display.getDisplay(this).getCurrent();
		// When the advert itself was recorded as the origin, it is skipped and the game starts
		// directly.
		if(originCanvas == advSlip){
			super.startApp();
			return;
		} else if (current != null &&  originCanvas == null){
			originCanvas = current;
		}

			if (advSlip.isStartScreen()) {
				Display.getDisplay(this).setCurrent(advSlip);
			} else {
				super.startApp();
			}


	}

	public void startOriginApp() { 
		if(originCanvas == null) {
			super.startApp();
			originCanvas = Display.getDisplay(this).getCurrent(); 
			// Spins until the display switches away from the advert; it never ends if the advert
			// stays current.
			while(originCanvas == advSlip)
				originCanvas = Display.getDisplay(this).getCurrent(); 
		}
		
		Display.getDisplay(this).setCurrent(originCanvas);
	
		// Starts the game again when the restored screen could not be shown.
		if(!originCanvas.isShown()) super.startApp(); 
	}

	public void destroyOriginApp() {
		
		destroyApp(true);
	}
	


}
