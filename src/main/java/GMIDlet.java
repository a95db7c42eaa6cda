/*
 * Runs the game's MIDlet lifecycle, shared application state, background music and the saved user
 * details. startApp asks KaladorFP.fp_startApp for a state. On 0 it sets defaults, builds the
 * forms and loads saved user info, then creates and shows the full-screen GameCanvas; on 2 it only
 * calls showScreen. Other classes reach the running MIDlet, canvas and PlayerResult through the
 * static fields. One static Player plays the looping MIDI track: playMusic creates it and
 * stopMusic releases it. User details persist in record store "saveUserInfoBD" as one UTF string,
 * name~email~id, which is replaced whole on each save.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class GMIDlet extends MIDlet implements PlayerListener
{	
	//Midlet variables
	//===============================================
	public static Display display;
	/**
	 * showScreen sets this, and it must be set before playMusic runs, because playMusic uses it
	 * for the resource lookup and as the player listener.
	 */
	public static GMIDlet instance;
	public static GameCanvas gameCanvas;
	public static Graphics currentGraphics;
	

	public static PlayerResult playerResult = null;

	public GlobalScoreForm globalScoreForm;

	public OptionsMenu optionsScreen;

	public ScoreSubmitForm scoreSubmitForm;

	public String emptyRecord;

	public String startMode;

	public String gameName;

	public String userId;

	public String userEmail;

	public String userName;

	public String screenSize;

	private static Player musicPlayer;
	
	public final void showScreen()
	{
		try 
		{			
			instance=this;
			// The canvas is built only on the first call; any later call, such as state 2 in
			// startApp, does nothing.
			if (display==null)
			{
				display=Display.getDisplay(this);
				gameCanvas = new GameCanvas(this);	
				gameCanvas.setFullScreenMode(true);
				gameCanvas.init();				
				gameCanvas.run();
				display.setCurrent(gameCanvas);
			}
		} 
		catch (Exception e)
		{
			System.out.println("start up exception."+e);
		}

	}

	public final void pauseApp()
	{
	}

	public final void onDestroy(boolean unconditional) throws MIDletStateChangeException {
		
	}
	
	public static void playMusic()
	{	
		try{			
			// Returns early if the track is already playing, so repeated calls do not restart it.
			if (musicPlayer != null && musicPlayer.getState() == Player.STARTED)
				return;
			// Releases any stopped or failed earlier player before a new one is created.
			stopMusic();

			InputStream s = instance.getClass().getResourceAsStream("/bgsound.mid");
			musicPlayer = Manager.createPlayer(s, "audio/midi");
			musicPlayer.realize();
			musicPlayer.prefetch();
			musicPlayer.addPlayerListener(instance);
			// In MMAPI a loop count of -1 repeats the track indefinitely.
			musicPlayer.setLoopCount(-1);
			VolumeControl vc = (VolumeControl) musicPlayer.getControl("VolumeControl");
			if (vc != null)
				vc.setLevel(100);
			musicPlayer.start();			
		}
		catch(Exception ex)
		{
			// Closes the half-built player on failure. musicPlayer is not reset here, so the next
			// playMusic finds it not STARTED and stopMusic cleans it up.
			try{
				musicPlayer.close();
			}catch (Exception e) { }
		}	
	}

	public static void stopMusic()
	{
		// Each release step has its own try, so a failing stop still lets deallocate and close
		// run. Nulling the field makes the next playMusic build a fresh player.
		if (musicPlayer != null) {
			try {
				musicPlayer.stop();
			} catch (Exception e) { }
			try {
				musicPlayer.deallocate();
			} catch (Exception e) { }
			try {
				musicPlayer.close();
			} catch (Exception e) { }
			musicPlayer = null;
		}
	}

	public final void playerUpdate(Player player, String event, Object eventData) {}
	
	
	public static void saveUserInfo(String data){
		RecordStore rs = null;
		try{
			try{
				// Dropping the whole store before reopening keeps exactly one record in it. On the
				// first run the store does not exist, and the failure is ignored.
				RecordStore.deleteRecordStore("saveUserInfoBD");
			}catch (Exception e) {}
			
			// create m_rs handle
			rs = RecordStore.openRecordStore("saveUserInfoBD", true);
			
			// Store user information in database
            ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytesOut);

			// Saving user information 
			out.writeUTF(data);

			// Get and save to database
			byte[] record = bytesOut.toByteArray();
			// The record holds the writeUTF form of the string: a two-byte length followed by
			// modified UTF-8 bytes.
			rs.addRecord(record, 0, record.length);
			
			// close streams
			out.close();
			// close r/s
			rs.closeRecordStore(); 
			
			  
		}catch (Exception e) {
			System.out.println("Exception from..store 2"+e);
			try {
				rs.closeRecordStore();
			} catch (Exception ex) { }
		} 
	}
	
	/**
	 * Reads every record and keeps the string of the last one. Opening with create=true makes an
	 * empty store on the first run, which leaves saved null and the user fields unchanged.
	 */
	public final void loadUserInfo(){
	 
		String saved= null;
		String temp = null;
		
		RecordStore rs = null;
		try {
			// create m_rs handle
			rs = RecordStore.openRecordStore("saveUserInfoBD", true);
			
			// enumerate records
            RecordEnumeration e = rs.enumerateRecords(null, null, false);
			
            // Retrieve user Info from Database
            while (e.hasNextElement()){
				int id = e.nextRecordId();
                byte[] r = rs.getRecord(id);
                DataInputStream in =  new DataInputStream(new ByteArrayInputStream(r));
                saved = in.readUTF();
            }
			
            // close r/s
            rs.closeRecordStore(); 
		}
		catch (Exception e) {
			System.out.println("Exception from..store 2"+e);
			try {
				rs.closeRecordStore();
			} catch (Exception ex) { }
		}
		
		// stored as name~email~id
		if(saved != null)
		{
			userName = saved.substring(0,saved.indexOf('~'));
			temp = saved.substring(saved.indexOf('~')+1, saved.length());
			userEmail = temp.substring(0,temp.indexOf('~'));
			temp = temp.substring(temp.indexOf('~')+1 , temp.length());
			userId = temp.substring(0,temp.length());				
			System.out.println("===============save data========"+userId+"=="+userEmail+"=="+userName);
		}
	}
	
	public void init(){
		startMode = "0";
		gameName = "AddictedToPool";
		screenSize = "N240_320";
		// The user fields are cleared before loadUserInfo, so only stored values fill them.
		userId = null;
		userEmail = null;
		userName = null;
		
		globalScoreForm = new GlobalScoreForm(this);
		optionsScreen= new OptionsMenu(this);
		scoreSubmitForm = new ScoreSubmitForm(this);
		
		emptyRecord = "::::::";
		playerResult=new PlayerResult();
		
		loadUserInfo();
	}
	
	public final void startApp() throws MIDletStateChangeException {
		// State 0 means a full start and 2 means only showing the screen; any other value leaves
		// startApp without action.
		int state = KaladorFP.fp_startApp(this);
		if (state == 0) {
			init();
			showScreen();
		} else if (state == 2) {
			showScreen();
		}
	}

	public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		onDestroy(unconditional);
		// Under MIDP, throwing MIDletStateChangeException asks to stay alive; here it is thrown
		// whenever fp_destroyApp returns true.
		if (KaladorFP.fp_destroyApp(unconditional))
			throw new MIDletStateChangeException();
	}

	/**
	 * Runs the onDestroy hook without consulting KaladorFP and swallows its exception.
	 */
	public final void destroyApp2(boolean unconditional) {
		try {
			onDestroy(unconditional);
		} catch (MIDletStateChangeException e) { }
	}

	public final void notifyDestroyed2() {
		// The platform notifyDestroyed is called only when fp_notifyDestroyed returns false.
		if (!KaladorFP.fp_notifyDestroyed()) 
			super.notifyDestroyed();
	}
}
