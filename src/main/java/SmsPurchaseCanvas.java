/*
 * Shows a paid SMS offer and drives it through four states: offer (0), sending (3), success (2)
 * and failed (1). Each state sets its own text and soft commands. commandAction moves between
 * states and starts a sending thread. A single run method serves two threads, chosen by identity.
 * The animation thread advances a dot counter and repaints while running is true. The send thread
 * opens an SMS connection, sends the text and switches to success or failure. The result goes back
 * to Operation through purchaseType and applyPurchase.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class SmsPurchaseCanvas extends Canvas implements CommandListener, Runnable {

	/**
	 * The offer state is 0 and has no named constant.
	 */
	public static final byte STATE_SENDING=3;
	public static final byte STATE_SUCCESS=2;
	public static final byte STATE_FAILED=1;

	/**
	 * Compared with owner.purchaseType, not with this canvas's own purchaseType.
	 */
	public static final byte ACTION_BUY_HEALTH=0;
	public static final byte ACTION_BUY_BULLET=1;
	public static final byte ACTION_CONFIRM=2;

	public static final byte TYPE_HEALTH=0;
	public static final byte TYPE_BULLET=3;

	byte state=0;
	// Outcome read by Operation.applyPurchase: 1 after a confirmed success, 2 when the player backs out
	public byte purchaseType=TYPE_HEALTH;

	private String message="";
	boolean dirty=false;
	Command okCommand;
	Command cancelCommand;

	private String messageText="YX";
	private String pendingText="";
	private String destinationNumber="558899";
	Font font=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
	int lineHeight=font.getHeight();
	/**
	 * Y of the first text line. It is reset to 1 on every state change and moved by 10 per scroll
	 * key.
	 */
	private int scrollY=1;
	/**
	 * Cycles 0..59 in the animation thread; paint appends dotTick/10 dots, so 0 to 5.
	 */
	private int dotTick;
	Operation owner;
	private boolean running=true;
	Thread animThread;
	Thread sendThread;

	public SmsPurchaseCanvas(Operation owner,String messageText, String destinationNumber){
		this.owner=owner;
		this.messageText=messageText;
		this.destinationNumber=destinationNumber;
		setCommandListener(this);

		setState((byte)0);
	}

	/**
	 * Replaces the text and commands for the new state, then repaints at once so the change shows
	 * before any slow work. In the offer and success states, any owner.purchaseType other than 0
	 * or 1 leaves the previous message in place.
	 */
	public void setState(byte newState){
		this.state=newState;
		scrollY=1;
		switch(this.state){
		case STATE_FAILED:
			this.message="短信没有发送成功，扣除失败";
			setCommands("重试","返回");
			break;
		case STATE_SENDING:
			dotTick=0;
			this.message="正在发送短信，进行扣费，如果当中提示是否允许发送请选择是， 请等候";
			setCommands("","");
			break;
		case 0:
			if(owner.purchaseType==SmsPurchaseCanvas.ACTION_BUY_BULLET){
				this.message="发送短信可补充10发子弹(资费2元，不会产生包月)，按确认后发送换取";
			}else if(owner.purchaseType==SmsPurchaseCanvas.ACTION_BUY_HEALTH){
				this.message="发送短信可补充30%的生命值(资费2元，不会产生包月)，按确认后发送换取";
			}
			setCommands("确认","退出");
			break;
		case STATE_SUCCESS:
			if(owner.purchaseType==SmsPurchaseCanvas.ACTION_BUY_BULLET){
				this.message="换取成功，您已补充10发子弹，按确定后您可以继续玩游戏";
			}else if(owner.purchaseType==SmsPurchaseCanvas.ACTION_BUY_HEALTH){
				this.message="换取成功，您已补充30%的生命值，按确定后您可以继续玩游戏";
			}
			this.setCommands("确定", "");
			break;
		}
		repaint();
		serviceRepaints();
	}

	/**
	 * OK in the offer or failed state starts sending on a new thread. OK after success reports
	 * outcome 1. Back in the offer state reports outcome 2, and Back after a failure returns to
	 * the offer. The sending state has no commands, so it ignores input until the thread finishes.
	 */
	public void commandAction(Command command, Displayable displayable)
	{
		if(command==this.okCommand){
			switch(state){
			case 0:
			case STATE_FAILED:
				setState(STATE_SENDING);
				sendThread=new Thread(this);
				sendThread.start();
				break;
			case STATE_SUCCESS:
				purchaseType=1;
				owner.applyPurchase();
			}
		}
		else if(command==this.cancelCommand){
			switch(state){
			case 0:
				purchaseType=2;
				owner.applyPurchase();
				break;
			case STATE_FAILED:
				setState((byte)0);
			}
		}
	}

	/**
	 * Draws the string at the four one-pixel offsets in the outline colour, then once on top in
	 * the content colour, giving a one-pixel border.
	 */
	public static void drawOutlinedString(Graphics g, int contentColor,
			int outlineColor, String s, int x, int y, int a) {
		g.setColor(outlineColor);
		g.drawString(s, x + 1, y, a);
		g.drawString(s, x - 1, y, a);
		g.drawString(s, x, y + 1, a);
		g.drawString(s, x, y - 1, a);
		g.setColor(contentColor);
		g.drawString(s, x, y, a);
	}

	/**
	 * Each wrapped line is centred on x and placed one font height below the previous one.
	 */
	public static void drawWrappedOutlined(Graphics g, String text, int x,
			int y, int width, int contentColor, int outlineColor) {
		final String WORD_SEPARATORS = " ,?!";
		Vector v = wrapText(text, g.getFont(), width, WORD_SEPARATORS);
		for (int i = 0; i < v.size(); i++) {
			drawOutlinedString(g, contentColor, outlineColor, (String) v
					.elementAt(i), x, y + i * g.getFont().getHeight(),
					Graphics.HCENTER | Graphics.TOP);
		}
		v = null;
	}

	public static void drawWrappedString(Graphics g, String text, int x,
			int y, int width, int align, int color) {
		final String WORD_SEPARATORS = " ,?!";
		g.setColor(color);
		Vector v = wrapText(text, g.getFont(), width, WORD_SEPARATORS);
		for (int i = 0; i < v.size(); i++) {
			g.drawString((String) v.elementAt(i), x, y + i * g.getFont().getHeight(),
					align);
		}
		v = null;
	}

	/**
	 * Breaks text greedily into lines that fit WRAP_SIZE. A newline ends a line when the text
	 * before it fits. Otherwise the search starts from the last line's length and steps by one
	 * until the longest prefix that fits is found, then backs up to just after a separator. For
	 * example, with "ab cd" and room for four characters, the prefix "ab c" is cut back to "ab ",
	 * then "cd" follows. Any exception ends wrapping and returns the lines built so far.
	 */
	public static Vector wrapText(String text, Font font, final int WRAP_SIZE,
			String chars) {
		final String LINE_SEPARATOR = "\n";
		final int MIN_LINE_SIZE = 1;
		int len;
		int n = MIN_LINE_SIZE;
		int appendTo = -1;
		Vector v = new Vector();
		try {
			while (!text.equals("")) {
				appendTo = text.indexOf(LINE_SEPARATOR);
				if (appendTo > 0
						&& font.stringWidth(text.substring(0, appendTo)) >= WRAP_SIZE) {
					appendTo = -1;
				}
				if (appendTo == -1) {
					if (n > text.length()) {
						n = text.length();
					} else {
						// Start from the previous line's length and step toward the width limit
						int increment;
						if ((font.stringWidth(text.substring(0, n))) > WRAP_SIZE) {
							increment = -1;
						} else {
							increment = 1;
						}
						if (n < text.length()) {
							do {
								if (((font.stringWidth(text.substring(0, n))) <= WRAP_SIZE)
										&& ((font.stringWidth(text.substring(0, n+1))) > WRAP_SIZE)) {
									break;
								}
								n += increment;
							} while (n != text.length());
						}
					}
					appendTo = n;
					len = n;
					if (!chars.equals("")) {
						if (n < text.length()) { // No WRAP unless needed
							do {
								if (chars.indexOf(text.substring(n - 1, n)) != -1) {
									break;
								}
								n--;
							} while (n != 0);
							// No separator found: break at the width limit
							if (n == 0) {
								n = len;
								appendTo = len;
							} else {
								appendTo = n;
							}
						}
					}
				}
				n = appendTo;
				v.addElement(text.substring(0, appendTo));
				if (appendTo == text.length()) {
					text = "";
				} else {
					text = text.substring(appendTo);
					// Drops the newline that ended this line so the next line doesn't start with
					// it.
					if (text.substring(0, 1).equals(LINE_SEPARATOR)) {
						text = text.substring(1);
					}
				}
			}
		} catch (Exception e) {
			System.out.println("getSubsection:" + e);
		}
		return (v);
	}

	/**
	 * Keys 2 or UP move the text down and keys 8 or DOWN move it up. Nothing repaints here, so the
	 * change appears on the animation thread's next repaint, within about 80 ms.
	 */
	public void keyPressed(int keyCode){
		if((keyCode==50||this.getGameAction(keyCode)==UP)){
			scrollY+=10;
		}else if((keyCode==56||this.getGameAction(keyCode)==DOWN)){
			scrollY-=10;
		}
	}

	protected void paint(Graphics g){
		g.setColor(0xffffff);
		g.fillRect(0, 0, this.getWidth(), this.getHeight());

		g.setFont(font);
		String dots="";
		if(this.state==SmsPurchaseCanvas.STATE_SENDING){
			for(int i=0;i<dotTick/10;i++){
				dots+='.';
			}
		}
		// Text is centred on the screen with 2 pixels of margin on each side.
		drawWrappedOutlined(g,this.message+dots, this.getWidth()/2, this.scrollY, this.getWidth()-4, 0x14, 0xccccff);
	}

	public void clearCommands(){
		if(okCommand!=null){
			this.removeCommand(okCommand);
		}
		this.okCommand=null;
		if(cancelCommand!=null){
			this.removeCommand(cancelCommand);
		}
		this.cancelCommand=null;
	}

	/**
	 * Both threads run this method, and the branch is chosen by which field holds the current
	 * thread.
	 */
	public void run(){

		Thread thrd=Thread.currentThread();
		if(thrd==this.animThread){
			while(this.running==true){
				dotTick++;
				dotTick=dotTick % 60;

				try{
					this.animThread.sleep(80);
				}
				catch(InterruptedException ie){
				}

				repaint();
				serviceRepaints();


			}
		}else if(thrd==this.sendThread){
			// Stays empty unless a catch block stores error text.
			String result = "";
			MessageConnection connection = null;
			try
			{
				// If opening fails, connection stays null. The send block then throws a
				// null-pointer error, whose handler replaces this result text.
				connection = (MessageConnection)Connector.open("sms://" + destinationNumber);
			}catch (IOException ioe)
			{
				result = "发送短信出错1" + ioe.getMessage();
			}catch (SecurityException se)
			{
				result = "发送短信出错2";
			}catch (NullPointerException npe)
			{
				result = "发送短信出错3";
			}
			try
			{
				TextMessage textMessage = (TextMessage)connection.newMessage("text");
				textMessage.setPayloadText(messageText);
				textMessage.setAddress("sms://" + destinationNumber);
				connection.send(textMessage);
				connection.close();
			}
			catch (IOException ioe)
			{
				result = "发送短信出错4";
				try
				{
					connection.close();
				}
				catch (IOException ignored)
				{
				}
			}
			catch (SecurityException se)
			{
				result = "发送短信出错5";
				try
				{
					connection.close();
				}
				catch (IOException ignored)
				{
				}
			}
			catch (NullPointerException npe)
			{
				result = "发送短信出错6";
				try
				{
					// the connection stays null when opening it failed
					if (connection != null)
						connection.close();
				}
				catch (IOException ignored)
				{
				}
			}
			finally
			{
				// Runs after every path, including the normal close. Errors from a repeated close
				// are ignored.
				try
				{
					if (connection != null)
						connection.close();
				}
				catch (IOException ignored)
				{
				}
			}
			if (result == "") {
				result = "success";
			}
			// Any other result counts as a failure and is appended to the failure message.
			if((result.equals("success"))||(result.equals("ordered"))){
				this.setState(STATE_SUCCESS);
			}else{
				this.setState(STATE_FAILED);
				this.message+=" "+result;
			}
		}
	}

	/**
	 * Old commands are always removed first, so at most one OK and one BACK exist. A null or empty
	 * label leaves that command out.
	 */
	public void setCommands(String okLabel,String cancelLabel){
		this.clearCommands();
		if((okLabel!=null)&&(okLabel!="")){
			this.okCommand=new Command(okLabel,Command.OK,1);
			this.addCommand(this.okCommand);
		}
		if((cancelLabel!=null)&&(cancelLabel!="")){
			this.cancelCommand=new Command(cancelLabel,Command.BACK,2);
			this.addCommand(this.cancelCommand);
		}
	}

	/**
	 * Each call starts a new thread that run recognises as the animation thread.
	 */
	public void startAnimation(){
		running=true;
		animThread=new Thread(this);
		animThread.start();
	}

	/**
	 * Only clears the flag, so the thread exits after its current sleep and repaint.
	 */
	public void stopAnimation(){
		this.running=false;
	}
}
