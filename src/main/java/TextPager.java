/*
 * Word-wraps a string into at most 500 lines and draws a window of them, each centred on the
 * canvas, with scroll markers. One constructor wraps to screenWidth minus three character widths,
 * counting 7 pixels per character. The banner constructor wraps to a given width using
 * font.charWidth and also splits words that are too long. Lines firstLine up to visibleCount-1 are
 * drawn, and scrolling moves both bounds together, so a full page keeps linesPerPage lines.
 */
import javax.microedition.lcdui.Graphics;

public final class TextPager
{
	private TextFont font;
	private int lineHeight;
	private GameCanvas canvas;
	private String text;
	private int firstLine;
	private int lineCount;
	private int visibleCount;
	private int linesPerPage;
	private String[] lines;
	private int lineIndex = -1;
	private int textLength;
	private String currentLine;
	private int margin;
	private int bottomY = 0;
	private int topY = 0;
	//Constructers=============================================================
	public TextPager(GameCanvas gc, TextFont font, String text) 
	{
		canvas = gc;
		this.text = text;
		this.lineHeight = font.height;
		this.font = font;
		firstLine = 0;
		lineCount = linesPerPage = visibleCount = 0;
		// Uses three fifths of the height: at 320 high with lineHeight 12, (320-128)/15 gives 12
		// lines per page.
		linesPerPage = (canvas.getHeight()-(canvas.getHeight()*2)/5)/(lineHeight + 3);
		margin = font.charWidth*3;
		wrapText();
	}
	//Properties ==============================================================
	public String[] getLines() 
	{
		String[] lines = new String[visibleCount];
		for(int i=0; i<visibleCount; i++)
			lines[i] = this.lines[i].trim();
		return lines;
	}
	//===========================================================================
	private void wrapText()
	{
		int start = 0;
		int end   = -1;
		lines     = new String[500];
		// The trailing space ends the last word at a break character, so that word is flushed too.
		text      = text + " ";
		textLength     = text.length();
		lineIndex = -1;
		//============================
		currentLine = "";
		lineIndex++;
		lines[lineIndex] = "";

		for (int i=0; i < textLength; i++) 
		{
			end++;
			// The break character is included in the substring, so it stays attached to the word
			// before it.
			if(text.charAt(i)==' ' || text.charAt(i)==',' || text.charAt(i)=='.' || text.charAt(i)=='\n' || text.charAt(i)=='?')
			{
				// Width is estimated at 7 pixels per character. With screenWidth 240 and a margin
				// of 21, a line holds up to 31 characters (217 ≤ 219). A word that would overflow
				// closes the line and starts the next one.
				if(((currentLine + text.substring(start, end + 1)).length())*7 > (canvas.screenWidth-margin))
				{
					lines[lineIndex] = currentLine;
					currentLine = text.substring(start, end + 1);
					lineIndex++;
				}
				else if(text.charAt(i) == '\n')
				{
					lines[lineIndex] = currentLine + text.substring(start, end + 1);
					currentLine = "";
					lineIndex++;
				}
				else
					currentLine += text.substring(start, end + 1);			
				start = end + 1;
			}
		}
		// The last partial line is stored and counted even when it is empty.
		lines[lineIndex]= currentLine;
		lineCount = lineIndex + 1;
		if (lineCount <= this.linesPerPage)
			visibleCount = lineCount;
		else
			visibleCount = this.linesPerPage; 
	}
	//===========================================================================

	private int textWidth(String text)
	{
		// Returns the left x that centres the text on the canvas, not its width.
		int width = TextFont.stringWidth(text);
		int x = (canvas.getWidth() - width) / 2;
		return  x;
	}

	public void paint(Graphics g)
	{
		// topY and bottomY are recorded for the markers: 8 above the first line and 4 above the
		// point after the last one.
		int  y = canvas.getHeight()/3+10;
		topY = y-8;
		for (int i=firstLine; i < visibleCount; i++) 
		{		
			font.drawString(g,lines[i],textWidth(lines[i].trim()) + 2,y);
			y += font.height  + 2;
		}		
		bottomY = y-4;

		if(lineCount > linesPerPage)
		{
			// visibleCount equal to linesPerPage means the window is at the top, so only the
			// bottom marker is drawn. Equal to lineCount means the end is reached, so only the top
			// marker is drawn. Otherwise both are drawn.
			if(visibleCount == linesPerPage)
				GameCanvas.drawRegion(g,canvas.arrowImage,canvas.getWidth()-canvas.arrowImage.getWidth()-8,bottomY,7,8, 0, 0);
			else if(visibleCount == lineCount)
				GameCanvas.drawRegion(g,canvas.arrowImage,canvas.getWidth()-canvas.arrowImage.getWidth()-8,topY,7,8, 7, 0);
			else
			{
				GameCanvas.drawRegion(g,canvas.arrowImage,canvas.getWidth()-canvas.arrowImage.getWidth()-8,topY,7,8, 7, 0);
				GameCanvas.drawRegion(g,canvas.arrowImage,canvas.getWidth()-canvas.arrowImage.getWidth()-8,bottomY,7,8, 0, 0);
			}
		}

	}
	//===========================================================================
	public void scrollDown()
	{
		// Moves the window down one line while its end is still before lineCount.
		if (lineCount > linesPerPage &&  !(visibleCount == lineCount))
		{		
			firstLine++;
			visibleCount++;
			canvas.repaint();
		}
	}
	//===========================================================================
	public void scrollUp()
	{
		if (lineCount > linesPerPage)
		{
			// At the top, only the repaint happens.
			if (firstLine > 0)
			{
				firstLine--;
				visibleCount--;
			}
			canvas.repaint();
		}
	}

	//========constructor for the game's banners: wrapped to a given width=====================
	public TextPager(GameCanvas gc, TextFont font, String text, int targetR) 
	{
		canvas        = gc;
		this.text     = text.trim();
		lineHeight    = font.height;
		this.font     = font;
		firstLine     = 0;
		lineCount     = linesPerPage = visibleCount = 0;
		// Banners use half the height with 2-pixel spacing: at 320 high with lineHeight 12, 160/14
		// gives 11 lines.
		linesPerPage  = (canvas.getHeight()-(canvas.getHeight())/2)/(lineHeight + 2);
		margin = 10;
		wrapTextWithLimit(targetR);		
	}

private void wrapTextWithLimit(int targetR)
	{
		int start = 0;
		int end = -1;
		lines = new String[500];
		text = text + " ";
		textLength = text.length();
		lineIndex = -1;
		//============================
		currentLine = "";
		lineIndex++;
		lines[lineIndex] = "";

		for (int i=0; i < textLength; i++) 
		{
			end++;
			// also break a word that alone is wider than the limit
			if(text.charAt(i)==' ' || text.charAt(i)==',' || text.charAt(i)=='.' || text.charAt(i)=='\n' || text.charAt(i)=='?'
				|| ((text.substring(start, end + 1)).length()*font.charWidth > (targetR-(margin))))
			{
				if(((currentLine + text.substring(start, end + 1)).length())*font.charWidth > (targetR-(margin)))
				{
					// With an empty current line, the oversized piece takes a line of its own
					// rather than leaving a blank line before it.
					if(currentLine.equals("")){
						lines[lineIndex] = currentLine + text.substring(start, end + 1);
						currentLine = "";
					}else{
	    					lines[lineIndex] = currentLine;
		    				currentLine = text.substring(start, end + 1);
					}
					lineIndex++;
				}
				else if(text.charAt(i) == '\n')
				{
					lines[lineIndex] = currentLine + text.substring(start, end + 1);
					currentLine = "";
					lineIndex++;
				}
				else
					currentLine += text.substring(start, end + 1);			
				start = end + 1;
			}
		}
		lines[lineIndex]= currentLine;	
		lineCount = lineIndex + 1;
		if (lineCount <= this.linesPerPage)
			visibleCount = lineCount;
		else
			visibleCount = this.linesPerPage; 
	}
}
