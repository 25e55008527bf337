/*
 * Entry point of the MIDlet: startApp either starts the main app when the ad manager's
 * startMainApp flag is set, or builds a start-ad configuration once and hands it to showAtStart.
 * startMainApp loads Options before building MainWindow, so each contact can be checked against
 * the stored stars, then shows that window.
 */
package Application;

import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet {
    boolean flag;

    static Hashtable configHashTable;
    static MIDlet vservMidlet;
    static boolean isStartInstanceRunning = false;

 /**
  * flag makes later calls return at once, e.g. when startApp runs again after a pause.
  */
 public void startMainApp(){
	if(flag)
			return;

		flag = true;
		Options.init();

        final Display display = Display.getDisplay(this);

        MainWindow mw = new MainWindow();
        mw.setMidlet(this);
        mw.setDisplay(display);
        mw.init();

        display.setCurrent(mw);



 }
 public void pauseMainApp(){

 }

 public void destroyApp(boolean unconditional){

 }
 
 public void pauseApp(){
    if (VservManager.startMainApp == false) return; 
    pauseMainApp();
 }

 public void constructorMainApp(){
  // constructor code
	flag=false;
 }
            
    protected void startApp() {
		if(VservManager.startMainApp)
		  {
                    startMainApp();	 
		  }
		else
		  {
			// Guards against building and showing the start configuration a second time.
			if (isStartInstanceRunning) return;
      			isStartInstanceRunning = true;
				configHashTable = new Hashtable();
				configHashTable.put("staticAdOnlyOnFailure", "false");
				configHashTable.put("staticAdTemplate", "staticAd_start.txt");
		    	configHashTable.put("zoneId", "YOUR_ZONE_ID");
			    configHashTable.put("viewMandatory", "true");
		   	    configHashTable.put("staticAdPosition", "0");
			    configHashTable.put("staticAdResource", "Your_Resource_Name.Extention");
			    configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
 			    configHashTable.put("showAds", "true");
		    	new VservManager(this, configHashTable).showAtStart();
		  }
    }
}
