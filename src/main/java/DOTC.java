/*
 * MIDlet that builds a single GameCanvas in its constructor and makes it the current screen each
 * time startApp runs; exitApp clears the display before reporting the MIDlet destroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class DOTC extends MIDlet {
    private static GameCanvas canvas;
    public Display display=Display.getDisplay(this);
    public DOTC(){
        // The canvas field is static, so constructing another instance replaces the shared canvas.
        canvas=new GameCanvas(this);
    }
    public final void startApp(){
        display.setCurrent(canvas);
    }
    
    public final void pauseApp(){
        System.out.print("paused");
    }
    
    public final  void exitApp(){
        System.out.print("exit");
        this.destroyApp(false);
        this.notifyDestroyed();
    }
    
    public final void destroyApp(boolean unconditional){
        Display.getDisplay(this).setCurrent(null);
    }
    
}
