/*
 * MIDlet lifecycle entry that creates a GameCanvas, starts its thread, shows it, and releases it
 * on destroy.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Description:MIDlet入口类，负责创建GameCanvas并启动控制线程
 */
public class TheMidlet extends MIDlet {

    /**
     * Created when the MIDlet is constructed; its thread starts in the constructor.
     */
    private GameCanvas controller = new GameCanvas(this);

    public TheMidlet() {
        controller.startThread();
    }

    protected void pauseApp() {
    }

    protected void startApp() {
        // On resume, a displayable that is already current is kept; the canvas is shown only the
        // first time.
        Displayable dis = Display.getDisplay(this).getCurrent();
        if(dis == null)
            Display.getDisplay(this).setCurrent(controller);
        else
            Display.getDisplay(this).setCurrent(dis);
    }

    protected void destroyApp(boolean unconditional) {
        // controller is nulled afterwards, so a second destroy call skips releaseAll.
        if(controller != null)
            controller.releaseAll();
        controller = null;
    }

    public void exitApp() {
        destroyApp(false);
        notifyDestroyed();
    }
}
