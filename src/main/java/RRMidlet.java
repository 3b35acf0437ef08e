/*
 * Application entry point: sets up the display, language strings and stored settings, applies the
 * stored language, then builds and shows the race canvas. startApp builds the canvas on the first
 * call and restarts it after a pause, and pauseApp stops it. Forms shown through showForm get a
 * Resume command that flags the game for saving and brings the canvas back.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public class RRMidlet extends MIDlet implements CommandListener {

    private GameStorage storage;
    /**
     * The screen on  the device
     */
    private Display display;
    private RaceCanvas game;
    private LanguageStrings strings;
    private Command resumeCommand = new Command("Resume", Command.ITEM, 1);

    public RRMidlet()
    {
     display = Display.getDisplay( this );
     strings = new LanguageStrings();
     storage = new GameStorage();
     storage.load();
     strings.selectLanguage( storage.getLanguage() );
    }

    public final void startApp()
    {
     if ( game == null  )
      {
       startGame();
      }
     else
      {
       game.start();
      }
    }

   public final Display getDisplay()
   {
    return display;
   }

   public final GameStorage getStorage()
   {
    return storage;
   }

   public final void startGame()
   {
   // Drops the old canvas and asks for garbage collection before building a new one.
   game = null;
   System.gc();
   game = new RaceCanvas( this );
   game.startRace();
   game.start();
   display.setCurrent( game );
   }

   public final void resumeGame()
   {
    if ( game != null )
     {
      display.setCurrent( game );
      game.start();
     }
   }

   public final void pauseApp()
   {
    if ( game != null )
     game.stop();
   }

   /**
    * Ends the MIDlet whether or not unconditional is set.
    */
   public final void destroyApp(boolean unconditional)
    {
     notifyDestroyed();
    }

   public final LanguageStrings getStrings()
   {
    return strings;
   }

   /**
    * The form is made current first, then gets the Resume command and this MIDlet as its only
    * listener.
    */
   public final void showForm( Form f )
   {
    display.setCurrent( f );
    f.addCommand( resumeCommand );
    f.setCommandListener( this );
   }

    public final void commandAction( Command c, Displayable d)
    {
     if ( c == resumeCommand )
     {
      game.pendingSave = true;
      resumeGame();
     }
    }

}
