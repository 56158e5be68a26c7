/*
 * Runs the game as a MIDlet and keeps the shared resource loaders that all screens use. Images,
 * animations and raw byte tables are read from resource files and kept in static tables keyed by
 * resource path. The getters only look these tables up and never load anything. The loaders open
 * their streams through the class of the static game, so they can only be called after startApp
 * has created it. A purchase switches the display to the SMS canvas with startPurchase. The canvas
 * calls applyPurchase back, which grants the reward to the hero and restores the saved screen.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Operation extends MIDlet
{
	/**
	 * Assigned once, on the first startApp. The static loaders call game.getClass() to reach
	 * resources, so they throw if it is still null.
	 */
	public static GameScreen game = null;

	private static Hashtable imageCache = new Hashtable();

	/**
	 * Holds, per path, the two header shorts read by loadRawData. byteArrayCache holds the payload
	 * bytes for the same path.
	 */
	private static Hashtable rawDataCache = new Hashtable();
	private static Hashtable byteArrayCache = new Hashtable();

	private static Random random = new Random();

	private static Hashtable animationCache = new Hashtable();

	private GameCanvas canvas;

	/**
	 * Path of the last bundle passed to loadImageBundle, used to skip reloading it.
	 * clearImageCache resets it to empty so the next call reads the file again.
	 */
	private static String loadedBundlePath = "";

	SmsPurchaseCanvas smsScreen;
	/**
	 * Chooses the reward in applyPurchase: 0 adds to hero.state[14] and 1 adds to hero.state[22].
	 * It is also read by the SMS canvas to pick its message text.
	 */
	int purchaseType=0;
	Displayable previousScreen;
	boolean showingSms;

	public Operation(){
		super();

		canvas = new GameCanvas(this);

		smsScreen=new SmsPurchaseCanvas(this,"YX PACK,30,10016,21","558899");

		SettingsStore.isSound();
		SettingsStore.isTutorial();
	}

	/**
	 * Big-endian decode of the first four bytes. For example, {0x00,0x00,0x01,0x02} gives 258. The
	 * 0xff masks stop negative bytes from sign-extending into the higher bits. Arrays shorter than
	 * 4 throw.
	 */
	public static int bytesToInt(byte[] bytes)
	{
	   return (bytes[0] & 0xff) << 24
	      | (bytes[1] & 0xff) << 16
	      | (bytes[2] & 0xff) << 8
	      | (bytes[3] & 0xff);
	}

	/**
	 * Inverse of bytesToInt: 258 becomes {0,0,1,2}, most significant byte first.
	 */
	public static byte[] intToBytes(int value)
	{
	   byte[] data = new byte[4];
	   data[0] = (byte)((value >>> 24) & 0xff);
	   data[1] = (byte)((value >>> 16) & 0xff);
	   data[2] = (byte)((value >>> 8) & 0xff);
	   data[3] = (byte)((value >>> 0) & 0xff);
	   return data;
	}

	/**
	 * Called by the SMS canvas when it finishes. A reward is given only when the canvas outcome is
	 * 1 or 3. Health gains 30, capped at 100, so 85 becomes 100. Bullets gain 10, capped at 99.
	 * Outcome 2 (the player backed out) grants nothing. Either way the canvas's animation loop is
	 * told to stop and the screen saved by startPurchase comes back.
	 */
	public void applyPurchase(){
		if(smsScreen.purchaseType==3 ||
				smsScreen.purchaseType==1){
			if(purchaseType==0){
				game.hero.state[14]+=30;
				if(game.hero.state[14]>100){
					game.hero.state[14]=100;
				}
			}
			if(purchaseType==1){
				game.hero.state[22]+=10;
				if(game.hero.state[22]>99){
					game.hero.state[22]=99;
				}
			}
		}else if(smsScreen.purchaseType==2){

		}
		smsScreen.stopAnimation();
		showingSms=false;
		Display.getDisplay(this).setCurrent(previousScreen);
	}

	/**
	 * Unloads the level and empties all four caches before asking for garbage collection. exitGame
	 * calls this and then notifyDestroyed.
	 */
	protected void destroyApp(boolean unconditional)
	{
		canvas = null;
		if(game!=null)
			game.unloadLevel(true,false,true,true,true,true);
		if(imageCache!=null)
			imageCache.clear();
		if(animationCache!=null)
			animationCache.clear();
		if(byteArrayCache!=null){
			byteArrayCache.clear();
		}
		if(rawDataCache!=null){
			rawDataCache.clear();
		}
		System.gc();
	}

	/**
	 * Clearing the bundle path along with the images forces a later loadImageBundle of the same
	 * path to read it again.
	 */
	public static void clearImageCache()
	{
		imageCache.clear();
		loadedBundlePath = "";
	}

	public static void clearAnimationCache()
	{
		animationCache.clear();
	}


	public static Image getImage(String absPath)
	{
		return (Image) imageCache.get(absPath);
	}

	public static int[] getIntArray(String path)
	{
		return (int[])rawDataCache.get(path);
	}

	public static AnimatedSprite getAnimation(String absPath)
	{
		return (AnimatedSprite) animationCache.get(absPath);
	}

	public void forwardKeyPress(int keyCode, int gameAction){
		if(game!=null){
			game.onKeyPressed(keyCode,gameAction);
		}
	}

	/**
	 * Looks in the cache first. If decoding fails, it prints the error, caches nothing and returns
	 * null.
	 */
	public static Image loadImage(String path){
		Image img=null;
		img=(Image) imageCache.get(path);
		if(img==null){
			try{
				img =Image.createImage(path);
				cacheImage(path, img);
			}catch(IOException e){
				e.printStackTrace();
			}
		}
		return img;
	}

	/**
	 * Resource layout is two signed shorts a and b followed by a*b bytes; for example, 16 and 8
	 * give 128 bytes. Even after an exception, whatever was built (possibly null) is cached
	 * together with the header, so the same path is not read again.
	 */
	public static byte[] loadRawData(String path){
		byte[] data=null;
		int[] rawData=new int[2];
		data=(byte[]) byteArrayCache.get(path);
		if(data==null){
			DataInputStream in = new DataInputStream(game.getClass().getResourceAsStream(path));

			try{
				rawData[0]=in.readShort();
				rawData[1]=in.readShort();
				data=new byte[rawData[0]*rawData[1]];

				in.readFully(data,0,rawData[0]*rawData[1]);
				in.close();
				in=null;
				System.gc();
			}catch(Exception e){
				e.printStackTrace();
				try{
					in.close();
					in=null;
					System.gc();
				}catch(Exception ex){
					e.printStackTrace();
				}
			}
			byteArrayCache.put(path,data);
			rawDataCache.put(path,rawData);
		}
		return data;
	}

	public void exitGame()
	{
		destroyApp(false);
		notifyDestroyed();
	}

	public void paintGame(Graphics g)
	{
		if (game != null)
		    game.paintFrame(g);
	}

	protected void pauseApp()
	{
		if (game != null)
			GameScreen.pauseGame();
	}

	/**
	 * Layout is an unsigned entry count and an unsigned maximum entry length, then per entry a UTF
	 * name, an unsigned length and that many image bytes. One buffer of the maximum length is
	 * reused, so no entry may be longer than it.
	 */
	public static void loadImageBundle(String path)
	{
		if (loadedBundlePath.equals(path)) return; // bundle already loaded
		System.gc();
		sleep(100);

		DataInputStream in = new DataInputStream(game.getClass().getResourceAsStream(path));
		try{
			int count = in.readUnsignedShort();
			int maxLength = in.readUnsignedShort();
			byte[] buffer = new byte[maxLength];

			for (int i=0; i<count; i++)
			{
			   String name = in.readUTF();
		  	   int length = in.readUnsignedShort();
			   in.readFully(buffer, 0, length);

			   // create image from byte array
			   Image img = Image.createImage(buffer, 0, length);
			   // This entry is decoded but never cached.
			   if(!name.equals("/planb.png"))
			   cacheImage(name, img);
			   System.gc();
			}
			in.close();
			in=null;
			System.gc();
		} catch(Exception e){
			e.printStackTrace();
			try{
				in.close();
				in=null;
				System.gc();
			}catch(Exception ex){
				e.printStackTrace();
			}
		}

		// The path is recorded even when reading failed partway. The "/m_ingame.png" entry from
		// the bundle is then dropped from the cache.
		loadedBundlePath = path;
		imageCache.remove("/m_ingame.png");
	}

	/**
	 * Has no already-loaded check, so every call rereads the file and replaces same-named entries.
	 * Each AnimatedSprite reads its own data straight from the stream, so it must consume exactly
	 * its own bytes for the next name to line up.
	 */
	public static void loadAnimationBundle(String path)
	{
		DataInputStream in = new DataInputStream(game.getClass().getResourceAsStream(path));
		System.gc();
		sleep(100);
		try{
			short count = in.readShort();
			for (int i=0; i<count; i++)
			{
				String name = in.readUTF();
				AnimatedSprite ani = new AnimatedSprite(in);
				cacheAnimation(name, ani);
				System.gc();
			}
			in.close();
			in=null;
			System.gc();
		}catch(Exception e){
			e.printStackTrace();
			try{
				in.close();
				in=null;
				System.gc();
			}catch(Exception ex){
				e.printStackTrace();
			}
		}
	}

	/**
	 * Both bounds are inclusive. For low 3 and high 5, the span is 3, so abs(n) % 3 + 3 gives 3, 4
	 * or 5.
	 */
	public static int randomInt(int low, int high){
		return Math.abs(random.nextInt()) % (high - low + 1) + low;
	}

	/* Get an unsigned short from a DataInputStream. */
	public static int readUnsignedShort(DataInputStream in) throws IOException{
		// Reinterprets the signed short as 0..65535; for example, -1 becomes 65535.
		return in.readShort() & 0xFFFF;
	}


	public static void cacheImage(String name, Image img){
		imageCache.put(name, img);
	}

	public static void cacheAnimation(String name, AnimatedSprite spr){
		animationCache.put(name, spr);
	}

	/**
	 * Saves the current screen for applyPurchase to restore. purchaseType is set before
	 * setState(0) because setState reads it to choose the offer text.
	 */
	public void startPurchase(int type){
		Display display=Display.getDisplay(this);
		previousScreen=display.getCurrent();
		showingSms=true;
		purchaseType=type;
		smsScreen.setState((byte)0);
		smsScreen.startAnimation();
		display.setCurrent(smsScreen);
	}

	/**
	 * Values of zero or less return immediately. An interruption is printed and ends the sleep
	 * early.
	 */
	public static void sleep(int millis){
		try{
			if(millis>0)
				Thread.sleep(millis);
		}
		catch(InterruptedException e){
			e.printStackTrace();
		}
	}

	/**
	 * The display has no current screen only on the first start, so only then is the GameScreen
	 * built and its thread started. A resume just shows the canvas again.
	 */
	protected void startApp() throws MIDletStateChangeException
	{
		if (Display.getDisplay(this).getCurrent() == null){
			game = new GameScreen(this, canvas);

			Display.getDisplay(this).setCurrent(canvas);
			game.startThread();
		}else{
			Display.getDisplay(this).setCurrent(canvas);
		}
	}

	public void setScreen(Displayable screen)
	{
		Display.getDisplay(this).setCurrent(screen);
	}

}
