import javax.microedition.midlet.MIDlet;

/** The MIDlet: it starts the game and keeps the app store's service. */
public final class Main extends MIDlet {
    public static Main instance;
    public final Store store = new Store();

    protected void startApp() {
        if (instance == null) {
            instance = this;
            Pending.start(this);
        } else {
            Pending.resume();
        }
    }

    protected void pauseApp() {
        Pending.paused = true;
        SoundManager.pause(true);
    }

    protected void destroyApp(boolean unconditional) {
        Pending.midlet = null;
        SoundManager.stop();
    }
}
