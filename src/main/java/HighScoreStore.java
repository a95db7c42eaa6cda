/*
 * Keeps a high-score table in an RMS record store, each record being a score string followed by a
 * player name, both written with writeUTF. saveRecord appends until six records exist, then
 * overwrites the first one whose score equals the lowestScore argument; loadRecords reads every
 * record into name and score rows and orders them with sortByScore. Both methods open the store
 * with creation enabled and, on any exception, try to close it and return without reporting the
 * failure.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * High score table kept in an RMS record store.
 */
public final class HighScoreStore {
    /**
     * Name of the record store that both methods open; a different name makes them use a separate
     * store, created empty on first use.
     */
    private static String STORE_NAME = "savepooleanbobbleethfghyfdsgfw";


    // Adds a record; once six are stored, overwrites the one whose first field equals lowestScore.
    public final void saveRecord(String score, String lowestScore, String playerName) {
        RecordStore store = null;
        RecordEnumeration re = null;
        try {
            store = RecordStore.openRecordStore(STORE_NAME, true);
            re = store.enumerateRecords(null, null, false);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeUTF(score);
            dos.writeUTF(playerName);
            byte[] tempData = baos.toByteArray();
            int numrec = store.getNumRecords();
            // With six or more records, a new entry only replaces the first record whose stored
            // score equals lowestScore; if none matches, nothing is written.
            if (numrec >= 6) {
                int id = -1;
                String stored = null;
                byte[] temp = null;
                DataInputStream is = null;
                while (re.hasNextElement()) {
                    id = re.nextRecordId();
                    temp = store.getRecord(id);
                    is = new DataInputStream(new ByteArrayInputStream(temp));
                    stored = is.readUTF();
                    if (stored.equals(lowestScore))
                        break;
                }
                if(id != -1 && stored.equals(lowestScore)) {
                    store.setRecord(id, tempData, 0, tempData.length);
                }
            }
            else {
                store.addRecord(tempData, 0, tempData.length);
            }
            dos.close();
            store.closeRecordStore();
        } catch (Exception e) {
            try {
                store.closeRecordStore();
            } catch (Exception ex) {
            }
        }
    }

    // Reads all records and returns them sorted by the numeric value in column 1,
    // or null if there are none.
    public final String[][] loadRecords() {
        String[][] sorted = null;
        RecordEnumeration re = null;
        byte[] temp = null;
        RecordStore store = null;
        DataInputStream is = null;
        String name = "";
        String score = "";
        try {
            store = RecordStore.openRecordStore(STORE_NAME, true);
            re = store.enumerateRecords(null, null, false);
            int numrec = store.getNumRecords();
            if (numrec != 0) {
                sorted = new String[numrec][2];
            }
            while (re.hasNextElement()) {
                temp = store.getRecord(re.nextRecordId());
                is = new DataInputStream(new ByteArrayInputStream(temp));
                score = is.readUTF();
                name = is.readUTF();
                // Rows are filled from the end, so they hold records in reverse enumeration order;
                // column 0 is the name and column 1 the score.
                sorted[-- numrec][0] = name;
                sorted[numrec][1] = score;
            }
            store.closeRecordStore();
        } catch (Exception e) {
            try {
                store.closeRecordStore();
            } catch (Exception ex) {
            }
        }
        // An empty store gives null rather than an empty array.
        if (sorted != null) {
            return sortByScore(sorted);
        } else
            return null;
    }

    // Sorts the rows in ascending order of the integer in column 1.
    private static String[][] sortByScore(String[][] a) {
        // Exchange sort: position i ends up holding the smallest remaining score, so 30, 10, 20
        // become 10, 20, 30; a score that is not an integer stops the sort, and the rows are
        // returned as they stand.
        int i, j;
        String s1 = null, s2 = null;
        int s11, s12;
        if(a != null)
        try{
            for(i = 0; i < a.length; i++) {
                for(j = i; j < a.length; j++) {
                    s11 = Integer.parseInt(a[i][1]);
                    s12 = Integer.parseInt(a[j][1]);
                    if(s11 > s12) {
                        s1 = a[i][1];
                        s2 = a[i][0];
                        a[i][1] = a[j][1];
                        a[i][0] = a[j][0];
                        a[j][1] = s1;
                        a[j][0] = s2;
                    }
                }
            }
        } catch(Exception e){}
        return a;
    }
}
