/*
 * Runs the game as a MIDlet: the first startApp builds the GameCanvas, shows it and runs it on its
 * own thread, while later calls only show it again; pause and destroy are passed to GameCanvas
 * static methods once a canvas exists.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MV extends MIDlet
{

    private static GameCanvas canvas;
    private static Display display;
 
    public final void startApp()
    {
        display = Display.getDisplay(this);
        if (canvas == null) {
            canvas = new GameCanvas(this);
            display.setCurrent(canvas);
            new Thread(canvas).start();
        } else {
            display.setCurrent(canvas);
        }
    }
    
    public final void pauseApp()
    {
        if( canvas != null )
            GameCanvas.pauseIfActive();
    }

    public final void destroyApp(boolean unconditional)
    {
        if( canvas != null )
            GameCanvas.stopGame();
    }
}
