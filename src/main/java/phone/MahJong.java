/*
 * MIDlet lifecycle entry point that builds one GameThread on the first start, shows its canvas and
 * starts it. Later starts resume that thread, a platform pause pauses it, and destroy stops it and
 * drops it.
 */
package phone;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameThread;

public class MahJong extends MIDlet
{
    public MahJong app = null;
    public static Display display;
    public GameThread game;
    
    public MahJong(){ display = Display.getDisplay(this); }
    
    public final void startApp()
    {
        // app stays null until the first start, so a startApp that follows pauseApp resumes the
        // existing thread instead of building a second one.
        if (app == null)
        {
            app = this;
            game = new GameThread(this);
            display.setCurrent(game.gameCanvas);
            game.startThread();            
        }
        else game.resume();
    }
    
    public final void pauseApp()
    {   
        game.pause();
        notifyPaused();
    }
    
    public final void destroyApp(boolean uc)
    {
        game.running = false;
        game = null;
        System.gc();
    }
    
    public final void quit()
    {
        app.destroyApp(false);
        app.notifyDestroyed();
        app = null;
    }
}
