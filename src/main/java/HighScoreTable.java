/*
 * Fetches the global high-score list over HTTP and draws a scrollable five-row window of it.
 * loadScores calls fetchScores, which sends the game name and the URL-encoded user name and email
 * as query parameters. It reads the whole response and splits it on "~~" into entries. A failure
 * leaves scores null, so paint draws a retrieval message instead of the table. scrollOffset
 * selects the first visible row within 0..5, so entries 0 to 9 can be shown.
 */
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;

public final class HighScoreTable {

        public GMIDlet midlet;
        public GameCanvas canvas;
        public String[] scores;
        public int top;
        public int scrollOffset;
        public boolean finished;
        public int height;
	public int width;
        public int y;
	public int x;
        public int rowHeight;
        
        public HighScoreTable(GMIDlet m,GameCanvas c) {
            midlet = m;
            canvas = c;
            scrollOffset = 0;
            finished = false;
            // Layout in pixels: a heading at y 140 and a box at x 16, y 155, 210 wide and 99 tall,
            // with rows 16 apart.
            top=140;
            height = 99;
            width = 210;
            x = 16;
            y = top + 15;
            rowHeight = 16;
            
	}

        public void loadScores() {
            
            scores =fetchScores() ;
        }
        
	public void paint(Graphics g) {
            // scores is null both before loadScores and after a failed fetch, and both cases show
            // the message.
            if(scores!=null){
		g.setColor(0xFFFFFF);
		
		// borders
		g.fillRect(x, y, width, height);
		// The black fill inset by 2 leaves a 2-pixel white border from the white fill beneath it.
		g.setColor(0x000000);
		g.fillRect(x + 2, y + 2, width - 4, height - 4);
		
		
			// rows
		g.setColor(0xFFFFFF);
		for (int i = 0; i < 5; i++) {
			// Each entry is centred as one line at the box middle (x 121); null slots are skipped,
			// but the separator under every row is still drawn.
			if(scores[this.scrollOffset+i]!=null) drawCentered(g, scores[this.scrollOffset+i],x + (width >> 1) +0, y + 20 + i * rowHeight );
			g.drawLine(x + 4, y + i * rowHeight + 16, x + width -5, y + i * rowHeight + 16);
		}	
		// With width 210, the headers are centred at x 104 for NAME, 173 for SCORE and 42 for NO.
		drawCentered(g, "NAME", x+ (width >> 2)+(width >> 3) +10, y + 4);
		drawCentered(g, "SCORE", x+ (width >> 1) +(width >> 2), y + 4);
		drawCentered(g, "NO", x+ (width >> 3), y + 4);
		drawCentered(g, "GLOBAL SCORECARD", canvas.getWidth()/2, top);
            }else{
                drawCentered(g, "COULDN'T RETRIVE", canvas.getWidth()/2,  top +  40);
                drawCentered(g, "DATA FROM THE SERVER.", canvas.getWidth()/2,  top +  55);
            }
                
	}

        private void drawCentered(Graphics g, String text, int x, int y) {
		// Subtracting half the TextFont width makes the given x the text's centre.
		int width = TextFont.stringWidth(text);
                canvas.drawText(2,g,text,x - width / 2, y);
	}
        
        
        public void scrollDown()
        {
        
            // With five visible rows, the cap of 5 makes row index 9 the deepest one shown.
            if(scrollOffset<5){
                scrollOffset++;
            }
        }
	public void scrollUp()
        {
            
            if(scrollOffset>0){
                scrollOffset--;
            }
        }
            
            
        /**
         * Letters, digits and - _ . * pass through; every other byte of the UTF-8 form becomes
         * %XX. For example, "a b" gives "a%20b" and "é" gives "%C3%A9". A null argument yields the
         * literal text "null", and the platform default charset is used if UTF-8 is unavailable.
         */
        private static String urlEncode(String s) {
            if (s == null) return "null";
            byte[] b;
            try {
                b = s.getBytes("UTF-8");
            } catch (Exception e) {
                b = s.getBytes();
            }
            String hex = "0123456789ABCDEF";
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < b.length; i++) {
                int ch = b[i] & 0xFF;
                if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9')
                        || ch == '-' || ch == '_' || ch == '.' || ch == '*') {
                    sb.append((char) ch);
                } else {
                    sb.append('%');
                    // High nibble, then low nibble: byte 0x20 becomes '2' then '0'.
                    sb.append(hex.charAt(ch >> 4));
                    sb.append(hex.charAt(ch & 0x0F));
                }
            }
            return sb.toString();
        }

        private String[] fetchScores(){
            
            
            HttpConnection c = null;
            InputStream is = null;
            String[] scrs=null;
                    try {
                            // Holds up to 2000 entries, and count is the index of the entry being
                            // filled.
                            scrs=new String [2000];
                            String data="";
                            String url ="http://scores.example/backend/globalhighscore1.asp?game="+midlet.gameName+"&name="+urlEncode(midlet.userName)+"&email="+urlEncode(midlet.userEmail);
			    
                            System.out.println(url);
                            int ch = 0;
                            c = (HttpConnection)Connector.open(url);
                            is = c.openInputStream();
                            // Each byte is appended as one char, so a multi-byte UTF-8 character
                            // becomes several chars.
                            while ((ch = is.read()) != -1) {
                                data=data+((char) ch);

                            }
				
				
                            System.out.println(data);
                            // entries are separated by "~~"
                            int count = 0;
                            for(int i =0; i< data.length(); i++)
                            {				
                                // "~~" ends an entry: i++ skips the second '~' and count moves to
                                // the next slot, while a lone '~' stays as text. "A~~B" gives
                                // {"A","B"}, and an empty entry leaves its slot null.
                                if(data.charAt(i)=='~' && data.charAt(i+1)=='~')
                                {
                                            i++;
                                            count++;
									
                                }
                                else{
                                            if(scrs[count] == null)
                                             scrs[count] = "" + data.charAt(i);
                                             else
                                             scrs[count] += data.charAt(i);

                                }
			
                            }
				
        
                    } catch (Exception e) {
                          e.printStackTrace();
                          scrs = null; // paint shows the retrieval error
                    }
                    finally {
                              // is or c is null if opening failed; the resulting exception is
                              // caught and ignored.
                              try{
                                            is.close();
                              } catch(Exception e){
                              }
                              try{
                                              
                                            c.close();
                                              System.gc();
                                              finished = true;
                              } catch(Exception e){
                                      e.printStackTrace();
                              }

                    }	
                    System.out.println("run .CCCCCCCCC.. ");
                    // Set again here because an exception from c.close() skips the assignment
                    // inside the finally.
                    finished = true;
                    return scrs;
	}
        
}
