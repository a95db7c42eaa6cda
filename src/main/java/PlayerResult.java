/*
 * Holds a player's totals and per-game statistics, and persists three totals in record store
 * "savePlayerresult" as one UTF string, gamesPlayed~wins~playTime. The constructor zeroes the
 * fields, then calls loadPlayerResult, so saved totals override the defaults. savePlayerResult
 * deletes the store and writes one fresh record from a string the caller builds.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class PlayerResult
{
	public String name;
	public int gamesPlayed;
	public int wins;
	public long playTime;
	public int playCount;
	public int lives;
	public int stage;
	public int retries=0;
	
	public long startTime; 
	public int elapsedMs;
	public int pauseCount;
	public boolean finished;

	// per game, filled by PoolGame.endGame
	public boolean recorded;
	public int shots;
	public String resultText;
	public int potted;
	public int shownPotted;
	public int fouls;
	public int shownFouls;
	public int accuracy;

	public PlayerResult() 
	{
		name = "";
		gamesPlayed = 0;
		wins = 0;
		playTime = 0; 
		playCount = 0; 
		lives = 0;
		stage = 0;
		finished = false;
		
		loadPlayerResult();
	}


	// formats milliseconds as hh:mm:ss
	public static String formatTime(int ms)
	{

		
		// 3723000 ms gives h 1, then m 2, then sec 3, for "01:02:03". The sub-second rest is
		// dropped, and hours of 100 or more print all their digits.
		String s ="";
		
		int h = ms/3600000;
		ms = ms%3600000;
		if(h<10)s=s+"0"+h;
		else s=s+h;
		s = s+":";
		int m = ms/60000;
		ms = ms%60000;
		
		if(m<10)s+="0"+m;
		else s+=m;
		s+=":";
		int sec = ms/1000;
		if(sec<10) s=s+"0"+sec; 
		else s=s + sec; 
		return s;

	}
	public void resetTimer()
	{
		// Clears only the timing fields; totals and per-game stats are kept.
		startTime=0;
		elapsedMs=0;
		pauseCount=0;
	}
	
	public static void savePlayerResult(String playerResults)
	{
		RecordStore rs = null;
		try{
			try
			{
				// Deleting first keeps a single record; on the first run the store is missing, and
				// the error is ignored.
				RecordStore.deleteRecordStore("savePlayerresult");				        
			}
			catch(Exception ex)
			{
			}
			// create m_rs handle
			rs = RecordStore.openRecordStore("savePlayerresult", true);
			// Store player results in database
            ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytesOut);
			out.writeUTF(playerResults);
		
			// Get and save to database
			byte[] record = bytesOut.toByteArray();
			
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
	 * Reads all records, and the last one read wins; an empty or new store leaves saved null and
	 * the defaults stand.
	 */
	private void loadPlayerResult(){
	 
		String saved= null;
		String temp = null;
		
		RecordStore rs = null;
		try {
			// create m_rs handle
			rs = RecordStore.openRecordStore("savePlayerresult", true);
			
			// enumerate records
            RecordEnumeration e = rs.enumerateRecords(null, null, false);
			
            // Retrieve player results from Database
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
		int index = -1;
		// stored as gamesPlayed~wins~playTime
		try{
			if(saved != null)
			{
				// "12~5~360000" sets gamesPlayed 12, wins 5 and playTime 360000. With no '~',
				// index is -1, so only playTime is parsed, from the whole string. A parse error
				// stops at that field and keeps the ones already set.
				if((index = saved.indexOf("~"))>-1)gamesPlayed = Integer.parseInt(saved.substring(0,index));
				temp = saved.substring(index+1, saved.length());
				if((index = temp.indexOf("~"))>-1)wins = Integer.parseInt(temp.substring(0,index));
				playTime = Long.parseLong(temp.substring(index+1,temp.length()));
			}
		}catch(Exception ex){}
	}
}
