/*
 * Entry point of the MIDlet. On its first start it initializes the Engine, builds the menu, info
 * and match screens, calls game.loadGame and shows the menu. The static screen references and the
 * layout and physics constants are read by the rest of the program through App. loadLines
 * word-wraps text from a resource or a string into lines that fit a pixel width. loadFont and
 * unloadFont keep one shared BitmapFont that is created on demand and released explicitly.
 */
package app;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.BitmapFont;
import unnamed.Engine;
import unnamed.InfoScreen;
import unnamed.MatchScreen;
import unnamed.MenuScreen;

public class App extends MIDlet {
	public static MenuScreen mainMenu;
	public static InfoScreen textScreen;
	public static MatchScreen game;
	public static boolean demo=false;
	public static BitmapFont font;
	//PANTALLA
	public static final short yMenu=32;
	
	public static final byte fugaX=120,fugaY=124;
	public final static int z=-35000;
	public final static short povY=1700;
	/**
	 * Shift applied before dividing by a ball's scale when projecting world units to pixels: a
	 * world offset of 39000 at scale 39000 becomes (39000<<10)/39000 = 1024 pixels.
	 */
	public final static byte factor=10;

	//BARRA
	public final static byte despYBarra = 4;
	public final static byte hIndicadorBote=2;
	public final static byte wIndicadorBote = 20;
	
	//TABLA
	public final static short wTABLA=136,hTABLA=192;
	public final static byte xTABLA=109,yTABLA=85;
	public final static byte vScroll=-2;

	//BARRITAS
	public final static byte inicioBarra=21;
	public final static byte inicioBarraY=2;
	public final static byte wBarrita = 45;

	//AYUDA
	public final static byte origenAnguloX=19,origenAnguloX2=30;
	public final static byte origenAnguloY=10;
	public final static byte radio=(byte)50;
	public final static short yTextoAyuda=109;
	public final static short yPlayerAyuda=10;
	public final static byte yPlaya=74;

	public final static short xTia=135;
	public final static byte yTia=6;
	
	public final static byte wBoca=18,hBoca=16;
	public final static byte xBoca=75,yBoca=58;
	public final static byte velocidadBoca=2;
	
	public final static byte wOjos=32,hOjos=17;
	public final static byte xOjos=68,yOjos=35;

	public final static byte wBandera=22,hBandera=16;
	public final static byte separacionBanderas=3;
	public final static byte xBanderas=95,yBanderas=25;
	public final static byte yBienvenida=50;
	public final static byte yEncuentro=30;

	public final static byte xTicker=60;
	public final static byte yTicker=8;
	public final static byte wTicker=119,hTicker=24;
	public final static byte sepLED=5;

	public final static byte xPoints1=12;
	public final static int xPoints2=192;
	public final static byte yPoints=21;
	public final static byte wPoints=34,hPoints=24;

	public final static byte wBarraFuerza=30;

	public final static short topeFuerza=70;
	public final static byte maxFuerzaAutopase=30;
	public final static byte vBanderas=2;
	public final static byte xBanderaOndea1=16,xBanderaOndea2=49,yBanderaOndea=10,hBanderaOndea=15;

	public final static byte wGrada =65;
	public final static byte hValla=24,wValla=75;
	public final static byte topeValla0=3,topeValla1=-15,topeValla2=-33,topeValla3=-51,hIntValla=21;

	public final static byte xSetPlayer=58,ySetPlayer=42;
	public final static short xSetCPU=172;

	public final static boolean pintaTickerFaltas=true;
	public final static byte wGolpe=9,hGolpe=11;
	/**
	 * hBola is both the height subtracted to place the sprite and the row height used to pick a
	 * frame from the ball strip; mBola is subtracted from x.
	 */
	public final static byte wBola=12,hBola=12,mBola=6;
	public final static byte wBolaFuego=23,hBolaFuego=19,mBolaFuego=11,mhBolaFuego=9;
	public final static byte wBolitaPlayer=11,hBolitaPlayer=13;
	public final static byte sepBarraX=15,sepBarraY=70;
	public final static byte wFondoBarraFuerza=34,hFondoBarraFuerza=6;

	public void startApp () throws MIDletStateChangeException {
		try {
			// The null check makes setup run once, so a later startApp call, such as on resume,
			// keeps the existing screens.
			if (Engine.instance==null) {
				Engine.init(this);
				Engine.instance.frameTime=60;
				
				// Screens
				mainMenu = new MenuScreen();
				textScreen = new InfoScreen();
				game = new MatchScreen();
				game.loadGame();
				
				Engine.instance.setScreen(mainMenu);
		    }
		} catch (Exception ex) {}
	}
	public void pauseApp () {}
	public void destroyApp (boolean unconditional) throws MIDletStateChangeException {}
	
	// Utilities
	public static String[] loadLines(String s,BitmapFont f,int width,String source) {
		int lastSpace=0,len=0,wide=0,charWidth,lineWidth=0;boolean advance;
		// Holds the current unfinished line; lastSpace indexes the last space or newline in it.
		char[] word=new char[256];
		Vector lines=new Vector();
		String finished[]=null;
	    char c=' ';
	    int next=1;
	    DataInputStream r=null;
		InputStream in=(s!=null)?Engine.instance.getClass().getResourceAsStream(s):null;

		if (in!=null && source==null) {
			r=new DataInputStream(in);
			try {
				int first;
				// A leading 0xFE byte marks a file of 16-bit characters
				if ((first=r.readByte()&0xff)==254) {
					// The byte after the marker is skipped without being checked.
					r.readByte();
					wide=1;
					c=r.readChar();
				} else c=(char)first;
			} catch (Exception ex) {}
		} else c=source.charAt(0);

		try {
			while(true) {
				advance=true;
				word[len]=c;

				if (c==' ' || c=='\n')
					lastSpace=len;
				
				charWidth=(width==0)?0:f.charAdvance(c);
				if ((c=='\n') || (lineWidth+charWidth>width)) {
					// lastSpace<len is false only when c itself is the space or newline just
					// recorded at len.
					if ((width!=0) && (lastSpace<len)) {
						lineWidth=0;

						// lastSpace>0 means a space lies after position 0; otherwise the whole
						// buffer is emitted as a hard break.
						if (lastSpace>0) {
							lines.addElement(new String(word,0,lastSpace));

							// Move the cut-off word to the start of the next line
							int n=0;
							// Starts after lastSpace to drop the space; "ab cd" with len=5,
							// lastSpace=2 gives line "ab" and len=2 holding "cd".
							for (int i=(lastSpace+1);i<len;i++) {
								lineWidth+=f.charAdvance(word[n]=word[i]);
								n++;
							}

							len=n;
						} else {
							lines.addElement(new String(word,0,len));
							len=0;
						}
					} else {
						// A newline sets lastSpace to len, so the emitted line excludes the newline
						// itself.
						lines.addElement(new String(word,0,lastSpace));
						len=0;
						lineWidth=0;
					}

					lastSpace=0;
					// On overflow advance stays false, so the same character is processed again as
					// the start of the new line.
					advance=(c=='\n');
				} else {
					len++;
					lineWidth+=charWidth;
				}


				if (advance) {
					if (source==null) {
						// wide selects 8-bit reads or big-endian 16-bit readChar, as set by the
						// leading-byte check.
						c=(wide==0)?(char)(r.readByte()&0xff):r.readChar();
					} else {
						// Reading past the end of source throws StringIndexOutOfBoundsException,
						// which the second catch treats as the end of input.
						c=source.charAt(next++);
					}
				}
			}
		} catch (EOFException eof) {
			// The final line has no newline or overflow to emit it, so it is added here.
			lines.addElement(new String(word,0,len));
			finished=new String[lines.size()];
			lines.copyInto(finished);
		} catch (Exception ex) {
			// Only string input gets a result here; any other resource read error returns null.
			if (source!=null) {
				lines.addElement(new String(word,0,len));
				finished=new String[lines.size()];
				lines.copyInto(finished);
			}
		}

		try {
			// For string input r is null, and the resulting exception is caught.
			r.close();
		} catch (Exception ex) {}
		
		lines.removeAllElements();

		return finished;
	}

	public static BitmapFont loadFont() {
		// Later calls share this one instance until unloadFont drops it.
		if (font==null) font=new BitmapFont("/font.fnt");
		return font;
	}
	public static void unloadFont() {
		if (font!=null) {
			font.release();
			font=null;
			System.gc();
		}
	}
}
