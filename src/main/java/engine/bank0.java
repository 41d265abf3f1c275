package engine;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Stack;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class bank0 {
	
	
	public BufferedImage vram;
	public int framecounter;
	public int logotimer;
	public BufferedImage oamtile;
	public int keepmode;
	public float darkness;
	public boolean fadeout;
	public byte screens;
	public short levelnumber;
	public boolean loadfailed;
	public boolean ground;
	public float soapmanx;
	public float soapmany;
	public float soapmaninitx;
	public float soapmaninity;
	public float soapmanxspeed;
	public float soapmanyspeed;
	public float layer1x;
	public float layer1y;
	public short controllermap;
	public short layer1data[][][][];
	public short layer2data[][];
	public short layer3data[][];
	LinkedList<Sprite> spritedata;
	soapman player;
	public byte map16gfx[][];
	public byte collisionpointers[];
	public bankd.map16tile tiles[];
	Stack<Object> stack;
	ArrayList<Sprite> sprnum;
	public Rectangle soapmanbox;
	byte animation;
	short walkCycle;
	public int blockx;
	public int blocky;
	public String filepath;//Base path for external data files
	public boolean externalFile = false;//Load data from filepath instead of the resources
	bankd map16;
	audioplayer audio = new audioplayer();
	boolean win;
	JFrame window;
	boolean gthisframe;
	public short door1;
	public short door2;
	public int invincible;
	
	public bank0(String path){
		// A non-empty path makes images, levels and map16 load from files under it. It is joined
		// directly to paths that start with "/", so it should not end in a separator.
		if (!path.equals("")){
			this.externalFile = true;
			this.filepath = path;
		}
		//Create window
		this.window = new JFrame("Soap Man's World");//Set the title and create the window
		this.window.setContentPane(new ui());//Set the window's contents to a new panel called ui
		this.window.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);//Closing the window will automatically stop the game 
		this.window.setResizable(false);//Prevent resizing
		this.window.pack();//window will create a window based on the given contents and layout
		this.window.setVisible(true);//Make the window visible and ready to use
		
		map16 = new bankd(this);//Initialize the map16 class
		
	}
	
	public static void main(String[] args){
		if (args.length > 0){
			System.out.println("Injecting data");
			new bank0(args[0]);
		} else {
			System.out.println("No data to inject");
			new bank0("");
		}
	}
	
	public BufferedImage loadimage(String url, boolean external) throws IOException{
		if (external){
			System.out.println(this.filepath+url);
			return ImageIO.read(new File(this.filepath+url));
		} else {
			return ImageIO.read(getClass().getResourceAsStream(url));//Read in the image from the resources file
		}
	}
	
	public class ui extends JPanel implements Runnable, KeyListener{//The UI class is a panel which is a JPanel. It runs on threads and detects keyboard inputs
		
		private static final long serialVersionUID = 1L;
		
		public static final int xlength = 256;
		public static final int ylength = 224;
		public static final int scale = 1;
		
		//Game thread
		private Thread process;
		
		private boolean power;
		
		private int fps = 60;//Game speed
		private long processtime = 1000/fps;
		
		//Drawing tools
		private BufferedImage image;
		private Graphics2D graphics;
		
		private gamemodeselect modes;//The game mode selection object
		BufferedImage soapm;
		
		public ui(){
			super();//Refers to the JPanel
			this.setPreferredSize(new Dimension(xlength, ylength));//Set the width and height of the window's panel
			this.setFocusable(true);//UI becomes the focus of inputs through the keyboard
			this.setBackground(new Color(0,0,0));//The game's default background color
			this.requestFocus();//Request inputs from the keyboard
			// This is 128 wide by 12 pages of 128, the same size uploadtovram rebuilds.
			vram = new BufferedImage(128, 128*12, BufferedImage.TYPE_INT_ARGB);//The video RAM stores the graphics data in a buffered image
		}
		
		public void addNotify(){//When setVisible is true, addNotify is called
			super.addNotify();
			//If the thread is not found in the game
			if(this.process == null){
				this.process = new Thread(this);//Tie the thread to the game
				this.addKeyListener(this);//Add a KeyListener to this window. This returns the input of the keyboard
				this.process.start();//Run the thread
			}
		}
		
		private void gameinit(){
			//Initialize the game state within the thread in run()
			this.image = new BufferedImage(xlength, ylength, BufferedImage.TYPE_INT_ARGB);
			this.graphics = (Graphics2D)this.image.getGraphics();//Retrieve the Graphics instance from the image, then cast it to Graphics2D instance
			this.power = true;
			this.modes = new gamemodeselect();
			stack = new Stack<Object>();
		}
		
		public void run(){
			//Called by the game thread
			this.gameinit();
			//Main game loop
			while(this.power){
				long boot = System.nanoTime();
				
				//Update with every loop
				this.loop();
				this.uploadgfx();
				this.draw();
				
				long nmi = System.nanoTime()-boot;
				// processtime is 1000/60 = 16 ms. A frame that overruns still sleeps 5 ms: a 20 ms
				// frame gives -4, which is raised to 5.
				long waitfornmi = this.processtime-nmi/1000000;//Convert back to ms
				if(waitfornmi < 0){
					waitfornmi = 5;
				}
				try{
					//Wait for the rest of the frame
					Thread.sleep(waitfornmi);
				}catch(Exception error){
					error.printStackTrace();
				}
			}
		}
		
		private void loop(){//Contains contents of every loop, defined by the fps
			//Call updating method
			this.modes.update();
			framecounter++;
		}
		
		private void uploadgfx(){
			this.modes.draw(this.graphics);
		}
		
		private void draw(){
			try {
				soapm = loadimage("/gfxdata/gfx32.png", false);
			} catch (IOException e) {
				System.out.println("fd");
			}
			//Call drawing scene
			Graphics screen = this.getGraphics();
			screen.drawImage(this.image, 0, 0, xlength, ylength, null);
			screen.dispose();
		}

		public void keyTyped(KeyEvent e) {}

		public void keyPressed(KeyEvent key) {
			this.modes.keyPressed(key.getKeyCode());
			
		}

		public void keyReleased(KeyEvent key) {
			this.modes.keyReleased(key.getKeyCode());
		}
		
	}

	public class gamemodeselect{
		
		private ArrayList<gamemodes> gameStates;
		private int currentState;
		
		public static final int MENUSTATE = 0;
		public static final int FADESTATE = 1;
		
		public gamemodeselect(){
			this.gameStates = new ArrayList<bank0.gamemodes>();
			this.currentState = MENUSTATE;
			// List position is the state number: 0 logo load, 1 logo and fade screen, 2 level
			// load, 3 level, 4 win screen. Inserting a state shifts every number used by setState.
			// FADESTATE (1) is the fade screen, which then advances to the level load.
			this.gameStates.add(new loadbathroomcorplogo(this));
			this.gameStates.add(new bathroomlogo(this));
			this.gameStates.add(new loadlevel(this));
			this.gameStates.add(new level(this));
			this.gameStates.add(new winner(this));
		}
		
		public void setState(int state){
			this.currentState = state;
			this.gameStates.get(this.currentState).init();//Start initialization
		}
		
		/**
		 * This moves relative to the current state; fade uses it to step from 1 to 2.
		 */
		public void advanceState(int state){
			this.currentState += state;
			this.gameStates.get(this.currentState).init();//Start initialization
		}
		
		public synchronized void update(){
			this.gameStates.get(this.currentState).update();
		}
		
		public void draw(Graphics2D g){
			g.clearRect(0, 0, ui.xlength, ui.ylength);
			this.gameStates.get(this.currentState).draw(g);
		}
		
		public synchronized void keyPressed(int k){
			// The current state sees the key first. Escape then restarts at state 0 and reruns the
			// logo sequence.
			this.gameStates.get(this.currentState).keyPressed(k);
			//All gamemode states will have this as the escape function
			if(k == KeyEvent.VK_ESCAPE){
				this.setState(gamemodeselect.MENUSTATE);
			}
		}
		
		public void keyReleased(int k){
			this.gameStates.get(this.currentState).keyReleased(k);
		}
		
		public void uploadtovram(BufferedImage fg1, BufferedImage fg2, BufferedImage bg1, BufferedImage fg3, BufferedImage sp1, BufferedImage sp2, BufferedImage sp3, BufferedImage sp4){
			// VRAM is 128 wide and 12 pages of 128 tall. Pages 0 to 3 hold the tile sheets, and
			// pages 8 to 11 (from y 0x400) hold the sprite sheets. A null argument leaves its page
			// transparent. Each call makes a new image, so the player graphics copied in by
			// dmaplayer are gone until its next call.
			vram = new BufferedImage(128, 1536, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = vram.createGraphics();
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,1.0f));
			//For all images, upload their data into the VRAM
			g.drawImage(fg1, 0, 0, null);
			g.drawImage(fg2, 0, 128, null);
			g.drawImage(bg1, 0, 256, null);
			g.drawImage(fg3, 0, 384, null);
			g.drawImage(sp1, 0, 1024, null);
			g.drawImage(sp2, 0, 1024+128, null);
			g.drawImage(sp3, 0, 1024+128*2, null);
			g.drawImage(sp4, 0, 1024+128*3, null);
			g.dispose();
		}
		
		public void clearram(){
			oamtile = null;
			keepmode = 0;
			darkness = 0f;
			fadeout = false;
			screens = 0;
			levelnumber = 0;
			loadfailed = false;
			soapmanx = 0;
			soapmany = 0;
			soapmanxspeed = 0;
			soapmanyspeed = 0;
			//Reset variables
			HUD.HP = 0;
			win = false;
			//Reset controls
			controllermap = 0;
			//Stop music
			audio.stop();
			invincible = 0;
		}
		
		/**
		 * keepmode alternates between 1 and 0, so darkness moves by 1/15 every second frame. A
		 * full fade is 15 steps, about 30 frames. With fadeout set it darkens and advances one
		 * state on reaching 1; without it, it brightens and sets fadeout once clear.
		 */
		public void fade(){
			keepmode--;
			if(keepmode < 0){
				keepmode = 1;
			}
			if(fadeout){
				if(darkness == 1){
					fadeout = false;
					this.advanceState(1);
				}else if(keepmode == 0){
					darkness+=0.066666667f;
				}
			}else{
				if(darkness <= 0){
					fadeout = true;
				}else if(keepmode == 0){
					darkness-=0.066666667f;
				}
			}
		}
		
		public void drawfade(Graphics2D g){
			// Color's float constructor rejects alpha outside 0 to 1, so darkness is clamped
			// first. A value above 1 becomes 0 (fully clear), not 1.
			if(darkness<0){
				darkness = 0f;
			}else if(darkness > 1){
				darkness = 0f;
			}
			g.setColor(new Color(0,0,0,darkness));
			g.fillRect(0, 0, ui.xlength, ui.ylength);
		}
		
	}
	
	public abstract class gamemodes{
		
		protected gamemodeselect gsm;
		public abstract void init();
		public abstract void update();
		public abstract void draw(Graphics2D g);
		public abstract void keyPressed(int k);
		public abstract void keyReleased(int k);
		
	}
	
	public class loadbathroomcorplogo extends gamemodes{
		public BufferedImage logo;
		
		int wastetime = 30;
		
		public loadbathroomcorplogo(gamemodeselect gsm){
			super();
			this.gsm = gsm;
			try {
				logo = loadimage("/gfxdata/GFX.png", externalFile);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		public void init() {
			wastetime = 30;
		}
		
		/**
		 * The reset and upload run every frame, and after 31 frames the game moves to state 1.
		 * levelnumber 105 is the first level loaded. logotimer 64 sets how long state 1 holds the
		 * logo before fading.
		 */
		public void update() {
			logotimer = 64;
			gsm.clearram();
			gsm.uploadtovram(null, null, null, null, logo, null, null, null);
			fadeout = true;
			levelnumber = 105;
			if(wastetime == 0){
				gsm.setState(gamemodeselect.FADESTATE);
			}else{
				wastetime--;
			}
		}
		
		public void draw(Graphics2D g) {
			
		}
		
		public void keyPressed(int k) {
			
		}
		
		public void keyReleased(int k) {
			
		}
		
	}
	
	public class bathroomlogo extends gamemodes{
		
		public bathroomlogo(gamemodeselect gsm){
			super();
			this.gsm = gsm;
		}
		
		/**
		 * logotimer is nonzero only when arriving from the logo load. So the sound plays there,
		 * but not when a door passes through this state.
		 */
		public void init() {
			if (logotimer != 0){
				audio.sendaudio((short)1);
			}
		}
		public void update() {
			// With logotimer at 0 (the door path), the fade starts at once over the loading image
			// the door uploaded.
			if (logotimer == 0){
				gsm.fade();
			} else{
				logotimer--;
			}
		}
		public void draw(Graphics2D g) {
			// The logo is 64 by 16 from the first sprite page. (0x60, 0x68) = (96, 104) centres it
			// on 256 by 224: (256-64)/2 and (224-16)/2.
			oamtile = vram.getSubimage(16, 0x400, 0x40, 0x10);
			g.drawImage(oamtile, 0x60, 0x68, null);
			gsm.drawfade(g);
		}
		public void keyPressed(int k) {
			
		}
		public void keyReleased(int k) {
			
		}
		
	}
	
	public class loadlevel extends gamemodes{
		
		public loadlevel(gamemodeselect gsm){
			super();
			this.gsm = gsm;
		}
		
		int wastetime = 30;
		byte solarMagicVersion = 2;//The highest level version the game can read
		
		public void init() {
			
		}
		
		@SuppressWarnings("resource")
		public void update() {
			//Toggle keepmode between 0 and 1
			keepmode--;
			if (keepmode < 0){
				keepmode = 1;
			}
			
			//Level file signature, followed by a zero byte
			byte[] signature = {'s','o','a','p','m','a','n','w','o','r','l','d','l','v','l',0};
			byte[] levelInformation = new byte[16];
			try{
				inject levelFile = new inject("/level/level"+levelnumber+".sml", externalFile,filepath);
				//Test the header
				for (int i = 0; i < signature.length; i++){
					byte data = levelFile.read();
					if (data != signature[i]){
						levelFile.close();
						throw new IllegalArgumentException("Found value "+data+" instead of "+signature[i]+". The level is invalid, and the game cannot load.");
					}
				}
				//Read the level's information
				for (int i = 0; i < levelInformation.length; i++){
					levelInformation[i] = levelFile.read();
				}
				
				//The version number of the level file
				if (levelInformation[0] > solarMagicVersion){
					levelFile.close();
					throw new IllegalArgumentException("A newer version of the level was detected. The level is invalid, and the game cannot load.");
				}
				
				screens = levelInformation[10];
				layer1data = new short[1][screens][32][16];
				layer2data = new short[32][16];
				//The first sprite stores the start position
				//Data is 4 bytes each element in the linked list
				spritedata = new LinkedList<Sprite>();
			
				//Level graphics
				BufferedImage[] tileset = new BufferedImage[8];
				for(byte i = 0; i < 8; i++){
					try {
						tileset[i] = loadimage("/gfxdata/gfx"+(levelInformation[i+1]&0xFF)+".png", externalFile);//In java, bytes are signed, so make unsigned on read
					} catch (Exception e) {
						System.out.println("The file cannot be loaded.");
					}
				}
				//Load tiles to graphics
				gsm.uploadtovram(tileset[0], tileset[1], tileset[2], tileset[3], tileset[4], tileset[5], tileset[6], tileset[7]);
				//Upload level data
				//Foreground layer
				for(int scr = 0; scr < screens; scr++){
					for(int i = 0; i < 32; i++){
						for(int j = 0; j < 16; j++){
							//16 bit -> 2 bytes per tile
							short high = levelFile.read();
							// Tiles are stored high byte first, so bytes 0x01 then 0x23 give
							// 0x0123. The low byte is read unsigned, so 0x01 then 0x80 give 0x0180.
							// The value indexes tiles and collisionpointers directly.
							layer1data[0][scr][i][j] = (short)((high << 8)+(levelFile.read()&0xFF));//Big Endian
						}
					}
				}
				//Background layer
				for(int i = 0; i < layer2data.length; i++){
					for(int j = 0; j < layer2data[0].length; j++){
						//16 bit -> 2 bytes per tile
						short high = levelFile.read();
						layer2data[i][j] = (short)((high << 8)+(levelFile.read()&0xFF));
					}
				}
				//Sprite layer
				//4 bytes per sprite
				int[] spriteBytes = new int[4];
				// The count byte is signed, so 128 or more reads as negative and no sprites are
				// read. Sprite 0 must exist, because the start position is taken from it below.
				for(int i = 0; i < levelInformation[11]; i++){
					// Each record is always 4 bytes, so all four are read before decoding. This
					// keeps the next record aligned.
					for(int b = 0; b < spriteBytes.length; b++){
						spriteBytes[b] = levelFile.read()&255;
					}
					//Sprite types range from 0 to 255
					int spriteType = spriteBytes[0];
					// The position is bit-packed. X is byte 1 shifted left plus the top bit of
					// byte 2, giving columns 0 to 511. Y is bits 2 to 6 of byte 2, giving rows 0
					// to 31. For bytes 0x05 and 0x94, X = 10 + 1 = 11 and Y = 0x14 >> 2 = 5.
					int spriteX    = ((spriteBytes[1] << 1) + ((spriteBytes[2]&0b10000000) >> 7));
					int spriteY    = ((spriteBytes[2]&0b01111100) >> 2);
					spritedata.add(new Sprite(spriteType, spriteX, spriteY));
				}
				
				//Door destinations
				door1 = levelInformation[12];
				door2 = levelInformation[13];
				
				// Sprite positions are already in pixels (tile times 16). The player starts 3
				// pixels right of sprite 0 and respawns at this spot.
				soapmanx = spritedata.get(0).xPos+3;
				soapmany = spritedata.get(0).yPos;
				soapmaninitx = soapmanx;
				soapmaninity = soapmany;
				
				levelFile.close();
			}catch(NullPointerException e){
				loadfailed = true;
				throw new NullPointerException("The level cannot be found. The game cannot load.");
			}catch(IOException e){
				loadfailed = true;
				System.out.println("The level cannot be read. The game cannot load.");
			}catch (IllegalArgumentException e){
				loadfailed = true;
				System.out.println(e);
			}
			// Everything above runs on every update, including the map16 load and a new player, so
			// the level is reread each frame until the switch. wastetime is not reset in init: the
			// first load waits 30 frames, and later loads switch on their first frame.
			map16.loadmap16("/gfxdata/map16.m16", externalFile, filepath);
			player = new soapman();
			//Only start the level when it loaded without errors
			if(!loadfailed){
				if(wastetime == 0){
					// Index 3 is the level state in the gameStates list.
					gsm.setState(3);
				}else{
					wastetime--;
				}
			}
		}
		
		public void draw(Graphics2D g) {
			
		}
		
		public void keyPressed(int k) {
			
		}
		
		public void keyReleased(int k) {
			
		}
		
	}
	
	/**
	 * HP doubles as the coin count. A hit costs 0x19 = 25. With fewer than 25, the player is sent
	 * back to the start instead and nothing is taken; only that case returns true. Hits are
	 * ignored while invincible (100 frames) counts down.
	 */
	public boolean hurtSoapMan(){
		if(invincible == 0){
			audio.sendaudio((short)6);
			if(HUD.HP<0x19){
				soapmanx = soapmaninitx;
				soapmany = soapmaninity;
				return true;
			}else{
				HUD.HP-=0x19;
				invincible = 100;
			}
		}
		return false;
	}

	public class Sprite{
		
		int xPos;
		int yPos;
		int sp;
		int spriteType;
		int gfx;
		int direction;
		int animation;
		float axPos;
		float ayPos;
		float axo;
		float ayo;
		Rectangle clips;
		
		public Sprite(int type, int x, int y){
			//Convert tile coordinates to pixel positions
			this.xPos = x*0x10;
			this.yPos = y*0x10;

			this.axPos = this.xPos;
			this.ayPos = this.yPos;

			this.axo = this.xPos;
			this.ayo = this.yPos;
			
			//Sets variables of self-object
			this.spriteType = type;
			this.sp = 0;
			this.gfx = 0;
			direction = 1;
			animation = 0;
			
			if (type == 0x00){
				this.gfx = 0x40;
			}
			
		}
		
		public void update(){
			// The box covers the 16 pixels left of and above xPos and yPos, the same 0x10 shift
			// the block scan uses. Types 0 and 2 hurt the player, and type 1 wins the level.
			clips = new Rectangle(this.xPos-0x10, this.yPos-0x10, 0x10, 0x10);
			if (soapmanbox.intersects(this.clips)){
				if (this.spriteType == 0x00 || this.spriteType == 2){
					if(hurtSoapMan()){
						if (this.spriteType == 2){
							this.axPos = axo;
							this.ayPos = ayo;
						}
					}
				}
				if (this.spriteType == 1){
					win = true;
				}
			}
			if(this.spriteType == 0x00){
				animation++;
				if (animation > 0x100){
					animation = 0x00;
				}
				// gfx is the sprite's column in the first sprite page. Two frames 16 apart
				// alternate every 16 frames, plus 32 when direction is 1. With animation 20 and
				// direction 1: 16 + 32 + 16 = 64. Results are always 16, 32, 48 or 64.
				this.gfx = (animation/0x10)%2*0x10+direction*0x20+0x10;
				//Walk while touching solid blocks, otherwise fall
				clips = new Rectangle(((int)this.axPos-0x10), ((int)this.ayPos-14), 0x10, 0x10);
				// Type 0 walks only while standing on solid, at 0.69 pixels per frame, going left
				// when direction is 1. It turns back if the strip at its middle leaves solid
				// ground (a ledge) or it hits a wall.
				if(spritelayer1collision(clips, this.axPos, this.ayPos)[0]){
					float bx = this.axPos;
					if (direction == 1){
						this.axPos-=0.69;
					} else{
						this.axPos+=0.69;
					}
					clips = new Rectangle(((int)this.axPos-0x10), ((int)this.ayPos-14), 0x10, 0x10);
					boolean blocks[] = spritelayer1collision(clips, this.axPos, this.ayPos);
					if(!blocks[2] || blocks[1]){
						this.axPos = bx;
						direction++;
						if (direction == 2){
							direction = 0;
						}
					}else{
						this.xPos = (int)this.axPos;
					}
				}else{
					this.ayPos+=.25;
					this.yPos = (int)(this.ayPos);
				}
			}else if (this.spriteType == 2){
				// For type 2, animation and direction hold x and y velocity. They change by 7 per
				// frame toward the player and are capped at ±100 and ±200, which is ±2 pixels per
				// frame on each axis after dividing by 50 and 100. Beyond 256 pixels horizontally,
				// both drop to 0.
				if(soapmanx>this.axPos){
					this.animation+=7;
				} else{
					this.animation-=7;
				}
				if(soapmany>this.ayPos){
					this.direction+=7;
				} else{
					this.direction-=7;
				}
				if (Math.abs(soapmanx-this.axPos)>256){
					this.animation = this.direction = 0;
				}
				if (this.animation > 100){
					this.animation = 100;
				}
				if (this.animation < -100){
					this.animation = -100;
				}
				if (this.direction > 200){
					this.direction = 200;
				}
				if (this.direction < -200){
					this.direction = -200;
				}
				float bx = this.axPos;
				float by = this.ayPos;
				// Each axis moves and is undone separately, so one blocked axis does not stop the
				// other.
				this.axPos+=(this.animation/50f);
				clips = new Rectangle(((int)this.axPos-0x10), ((int)this.ayPos-14), 0x10, 0x10);
				if(spritelayer1collision(clips, this.axPos, this.ayPos)[0]){
					this.axPos = bx;
				}
				this.ayPos+=(this.direction/100f);
				clips = new Rectangle(((int)this.axPos-0x10), ((int)this.ayPos-14), 0x10, 0x10);
				if(spritelayer1collision(clips, this.axPos, this.ayPos)[0]){
					this.ayPos = by;
				}
				this.xPos = (int)this.axPos;
				this.yPos = (int)this.ayPos;
			}
		}
	}
	
	/**
	 * blocks[0] means the box touches any solid tile (collisionpointers 1). blocks[2] means a
	 * 2-pixel strip 8 pixels into the box touches solid. blocks[1] means a solid tile at least 12
	 * pixels away horizontally and less than 12 below y counts as a wall, and the scan stops
	 * there. This also overwrites blockx and blocky.
	 */
	public boolean[] spritelayer1collision(Rectangle collision, float x, float y){
		boolean blocks[] = new boolean[3];
		for(int i = 0; i < screens; i++){
			for(int row = 0; row < layer1data[0][i].length; row++){
				for(int col = 0; col < layer1data[0][i][row].length; col++){					
					blocky = row*0x10;
					blockx = col*0x10+i*0x100;
					Rectangle block = new Rectangle(blockx-0x10, blocky-0x10, 0x10, 0x10);
					if(collision.intersects(block)){
						int blocktype = layer1data[0][i][row][col];
						if(collisionpointers[blocktype]==1){
							blocks[0] = true;
							Rectangle collision2 = new Rectangle(collision.x+8, collision.y, 2, 0x10);
							if(collision2.intersects(block)){
								blocks[2] = true;
							}
							int diffx = (int)(i * 256+col*0x10 - x);
							int diffy = (int)(row*0x10 - y);
							if(((diffx < 12 && diffx > -12) || diffy >= 12)){
								continue;
							}
							blocks[1] = true;
							return blocks;
						}
					}
				}
			}
		}
		return blocks;
	}
	
	public HUD layer3 = new HUD();
	
	public class level extends gamemodes{
		
		public level(gamemodeselect gsm){
			super();
			this.gsm = gsm;
		}
		
		private int rowOffset;
		private int colOffset;
		
		public void init() {
			
		}
		
		public void update() {
			updatelayer1();
			invincible--;
			if(invincible<0){
				invincible = 0;
			}
			// Here fadeout means the fade-in has finished, so play runs only after it.
			if(fadeout){
				player.clipping();
				player.update();
				player.updateAnimation();
				layer1collision();
				for(int i = 0; i < spritedata.size(); i++){
					spritedata.get(i).update();
				}
			}else{
				gsm.fade();
			}
			
			// This is the upper player tile's screen y, so respawn happens at 228, once the whole
			// player is below the 224-pixel screen.
			if(soapmany-8+1+layer1y-8 >= 228){//Fell below the screen, respawn
				soapmanx = soapmaninitx;
				soapmany = soapmaninity;
			}
			if(win){
				audio.sendaudio((short)2);
				gsm.setState(4);
			}
		}
		public void draw(Graphics2D g) {
			
			for(int i = 0; i < screens; i++){
				for(int row = 0; row < layer2data.length; row++){
					for(int col = 0; col < layer2data[row].length; col++){
						// Only the low byte of a background tile is used. The background is drawn
						// per screen at half the scroll, giving parallax, and shifted 0x80 up.
						int rc = layer2data[row][col]&0xFF;
						g.drawImage(tiles[rc].gettile(), col*0x10+i*0x100+(int)(layer1x/2), row*0x10+(int)(layer1y/2)-0x80, null);
					}
				}
			}
			
			//16x16 tiles
			for(int i = 0; i < screens; i++){
				for(int row = 0; row < layer1data[0][i].length; row++){
					for(int col = 0; col < layer1data[0][i][row].length; col++){
						int rc = layer1data[0][i][row][col];
						g.drawImage(tiles[rc].gettile(), col*0x10+i*0x100+(int)layer1x, row*0x10+(int)layer1y, null);
					}
				}
			}
			// Index 0 is the player start and is not drawn. Win blocks and type 2 use fixed
			// columns 0 and 80; other types use their gfx column.
			for(int i = 1; i < spritedata.size(); i++){
				if (spritedata.get(i).spriteType == 1){//Win block
					g.drawImage(vram.getSubimage(0, 0x400, 0x10, 0x10), (int)(spritedata.get(i).xPos+layer1x), (int)(spritedata.get(i).yPos+1+layer1y), null);
				}else if(spritedata.get(i).spriteType == 2){
					g.drawImage(vram.getSubimage(80, 0x400, 0x10, 0x10), (int)(spritedata.get(i).xPos+layer1x), (int)(spritedata.get(i).yPos+1+layer1y), null);
				}else{
					g.drawImage(vram.getSubimage(spritedata.get(i).gfx, 0x400, 0x10, 0x10), (int)(spritedata.get(i).xPos+layer1x), (int)(spritedata.get(i).yPos+1+layer1y), null);
				}
			}
			layer3.draw(g);
			if(fadeout){
				player.soapmandma(g);
			}
			gsm.drawfade(g);
			
		}
		
		public void keyPressed(int k) {
			// controllermap bits: right 1, left 2, down 4, up 8, enter 0x10, slash 0x20, F 0x40,
			// space 0x80, R 0x1000, E 0x2000, D 0x4000, A 0x8000. keyReleased clears the same
			// bits, so keep both in step.
			if (k == KeyEvent.VK_LEFT){
				controllermap |= 0b0000000000000010;
			}
			if (k == KeyEvent.VK_RIGHT){
				controllermap |= 0b0000000000000001;
			}
			if (k == KeyEvent.VK_UP){
				controllermap |= 0b0000000000001000;
			}
			if (k == KeyEvent.VK_DOWN){
				controllermap |= 0b0000000000000100;
			}
			if (k == KeyEvent.VK_SPACE){
				controllermap |= 0b0000000010000000;
			}
			if (k == KeyEvent.VK_F){
				controllermap |= 0b0000000001000000;
			}
			if (k == KeyEvent.VK_ENTER){
				controllermap |= 0b0000000000010000;
			}
			if (k == KeyEvent.VK_SLASH){
				controllermap |= 0b0000000000100000;
			}
			if (k == KeyEvent.VK_A){
				controllermap |= 0b1000000000000000;
			}
			if (k == KeyEvent.VK_D){
				controllermap |= 0b0100000000000000;
			}
			if (k == KeyEvent.VK_R){
				controllermap |= 0b0001000000000000;
			}
			if (k == KeyEvent.VK_E){
				controllermap |= 0b0010000000000000;
			}
		}
		
		public void keyReleased(int k) {
			if (k == KeyEvent.VK_LEFT){
				controllermap &= 0b1111111111111101;
			}
			if (k == KeyEvent.VK_RIGHT){
				controllermap &= 0b1111111111111110;
			}
			if (k == KeyEvent.VK_UP){
				controllermap &= 0b1111111111110111;
			}
			if (k == KeyEvent.VK_DOWN){
				controllermap &= 0b1111111111111011;
			}
			if (k == KeyEvent.VK_SPACE){
				controllermap &= 0b1111111101111111;
			}
			if (k == KeyEvent.VK_F){
				controllermap &= 0b1111111110111111;
			}
			if (k == KeyEvent.VK_ENTER){
				controllermap &= 0b1111111111101111;
			}
			if (k == KeyEvent.VK_SLASH){
				controllermap &= 0b1111111111011111;
			}
			if (k == KeyEvent.VK_A){
				controllermap &= 0b0111111111111111;
			}
			if (k == KeyEvent.VK_D){
				controllermap &= 0b1011111111111111;
			}
			if (k == KeyEvent.VK_R){
				controllermap &= 0b1110111111111111;
			}
			if (k == KeyEvent.VK_E){
				controllermap &= 0b1101111111111111;
			}
		}
		
		public void updatelayer1(){
			// Multiplying by 1 snaps the camera to the target, putting the player at 128, 112, the
			// middle of 256 by 224. The clamps stop at the level edges: 512 - 224 = 288
			// vertically, and (screens - 1) * 256 horizontally, e.g. -768 for 4 screens.
			layer1x = (layer1x + (128-soapmanx-layer1x)*1);
			layer1y = (layer1y + (112-soapmany-layer1y)*1);
			if (layer1x < (screens-1)*-256){
				layer1x = (screens-1)*-256;
			}
			if (layer1y < -288){
				layer1y = -288;
			}
			if (layer1x > 0){
				layer1x = 0;
			}
			if (layer1y > 0){
				layer1y = 0;
			}
		}
		
		//this checks the collisions of layer1
		public void layer1collision(){
			// This saves the position before the move; blockCollision restores x or y from it for
			// each solid tile overlapped. ground is set only if a tile below stopped the player
			// during this scan.
			float backupx = soapmanx;
			float backupy = soapmany;
			gthisframe = false;
			player.updatePos();
			player.clipping();
			for(int i = 0; i < screens; i++){
				for(int row = 0; row < layer1data[0][i].length; row++){
					for(int col = 0; col < layer1data[0][i][row].length; col++){
						 blocky = row*0x10;
						 blockx = col*0x10+i*0x100;
						Rectangle block = new Rectangle(blockx-0x10, blocky-0x10, 0x10, 0x10);
						if(soapmanbox.intersects(block)){
							int blocktype = layer1data[0][i][row][col];
							if(collisionpointers[blocktype]==1){
								blockCollision(i*0x10+col, row, backupx, backupy);
							}
							if(collisionpointers[blocktype]==2){//Coin
								// Tile 0 replaces the coin so each coin counts once.
								layer1data[0][i][row][col] = 0;//Remove the collected tile
								audio.sendaudio((short)1);
								HUD.HP++;
							}
							if(collisionpointers[blocktype]==3||collisionpointers[blocktype]==4){
								// Doors need up held (bit 8); tile 3 leads to door1 and tile 4 to
								// door2. Clearing controllermap keeps held keys from carrying into
								// the next level. The loading image goes to the first sprite page,
								// which state 1 shows while fading.
								if((controllermap&8)!=0){
									audio.sendaudio((short)5);
									if(collisionpointers[blocktype]==3){
										levelnumber = door1;
									}else{
										levelnumber = door2;
									}
									controllermap = 0;
									BufferedImage logo;
									try {
										logo = loadimage("/gfxdata/load.png", externalFile);
									} catch (IOException e) {
										logo = null;
									}
									gsm.uploadtovram(null, null, null, null, logo, null, null, null);
									gsm.setState(gamemodeselect.FADESTATE);
								}
							}
							// These tiles turn into tile 0x12 on touch and still block the player
							// this frame.
							if(collisionpointers[blocktype]==0x45){
								layer1data[0][i][row][col] = 0x12;//Replace the block
								audio.sendaudio((short)3);
								blockCollision(i*0x10+col, row, backupx, backupy);
							}
							if(collisionpointers[blocktype]==0x5F){
								layer1data[0][i][row][col] = 0x12;//Replace the block
								audio.sendaudio((short)4);
								blockCollision(i*0x10+col, row, backupx, backupy);
							}
						}
					}
				}
			}
			if(gthisframe){//On the floor
				ground = true;
			}else{//In the air
				ground = false;
			}
		}
	}

	public void blockCollision(int col, int row, float backupx, float backupy){
		// A diffy inside (-0x1E, 0xF) means the tile overlaps the player's height, so contact is
		// sideways. Then only x is restored, and only when diffx is 11 or more either way.
		// Otherwise contact is vertical: y is restored, y speed zeroed, and a tile below (diffy >
		// 0) marks the player grounded. col counts from the level's left edge, 16 per screen.
		int diffx = (int)(col * 0x10 - backupx);
		int diffy = (int)(row * 0x10 - backupy);
		if((diffy < 0xF && diffy > -0x1E)){//Player might clip
			if (diffx >= 11 || diffx <= -11){
				//Player is intersecting a wall, prevent going through the wall but still allow full movement on the y-axis
				soapmanx = backupx;//set the position to where it doesn't clip into the wall
				soapmanxspeed = 0;
			}
		}else{//Player can't clip
			soapmany = backupy;
			soapmanyspeed = 0;
			if(diffy > 0){
				gthisframe = true;
			}
		}
		player.clipping();
	}
	
	public class soapman{
		
		private gamemodeselect gsm;
		
		//Soapman's spritesheet
		BufferedImage gfxdma;
		
		public soapman(){
			try {
				//Load soapman's spritesheet
				gfxdma = loadimage("/gfxdata/gfx32.png", externalFile);
			} catch (IOException e) {
				loadfailed = true;
				System.out.println("The graphics file cannot be found. The game cannot load.");
			}
			
			this.dmaplayer(gfxdma);
			
			//Hitbox size
			cwidth = 0xC;
			cheight = 0x20;
			
			//Animation frame bits
			animation = 0b00000000;
		}
		
		protected int cwidth;
		protected int cheight;
		
		public void update(){
			//Constantly update the graphics buffer
			this.dmaplayer(gfxdma);
			
			//Change the player's horizontal speed by 1.5 until it hits the max speed on a key command
			if ((controllermap&1)!=0 && soapmanxspeed<20){
				soapmanxspeed+=1.5;
			}
			if((controllermap&0b0000000000000010)!=0 && soapmanxspeed>-20){
				soapmanxspeed-=1.5;
			}
			//Friction, applied every frame
			if((controllermap&0b0000000000000011)==0||(controllermap&0b0000000000000011)!=0){
				if(soapmanxspeed>0){
					soapmanxspeed-=1;
				}
				else if(soapmanxspeed<0){
					soapmanxspeed+=1;
				}
			}
			if ((controllermap&0b0000000000000100)!=0){
			}
			//Jump
			if ((controllermap&0b0000000010000000)!=0 && soapmanyspeed>-20 && ground){
				soapmanyspeed = -33;
				ground = false;
			}
			
			if ((controllermap&12)!=0 && (controllermap&12)==0 || !(soapmanyspeed>0)){
			}
		}
		
		public void updatePos(){
			// Speeds are in eighths of a pixel, so 20 moves 2.5 pixels per frame. Gravity adds 1
			// per frame, so a jump at -33 starts about 4.1 pixels per frame upward and peaks after
			// 33 frames.
			soapmanx += soapmanxspeed/8;
			soapmany += soapmanyspeed/8;
			soapmanyspeed += 1f;
		}
		
		public void updateAnimation(){
			// animation bits: 0-1 walk frame, 2 airborne or jump held, 3 facing left. The value
			// indexes the 16-entry table in soapmandma. Left and right held together count as
			// idle.
			if ((((controllermap&2)>>1)^(controllermap&0b0000000000000001))==0){//Idle
				animation &= 0b11111100;
				walkCycle = 0;
			}else{
				walkCycle++;
				animation &= 0b11111100;
				// The frame advances every 8 frames and cycles 0 to 3: walkCycle 27 gives 27 >> 3
				// = 3.
				animation |= ((walkCycle>>3)&3);
				if((controllermap&0b0000000000000001)==1){//right button
					animation &= 0b11110111;
				}else{
					animation |= 0b00001000;
				}
			}
			
			if (ground){
				animation &= 0b11111011;
			}
			
			if((controllermap&0b0000000010000000)!=0){
				animation |= 0b00000100;
			}
		}
		
		public void soapmandma(Graphics2D g){
			// Each entry gives the upper and lower 16-pixel tile as offsets from y 0x410 in VRAM.
			// Entries 8 to 15 (facing left) read the row at 0x420, which dmaplayer fills from the
			// sheet's second row.
			int[][][] animationtable = {
			{{0,0},{16,0}},{{0,0},{48,0}},{{0,0},{64,0}},{{0,0},{80,0}},
			{{32,0},{96,0}},{{32,0},{96,0}},{{32,0},{96,0}},{{32,0},{96,0}},
			{{0,16},{16,16}},{{0,16},{48,16}},{{0,16},{64,16}},{{0,16},{80,16}}
			,{{32,16},{96,16}},{{32,16},{96,16}},{{32,16},{96,16}},{{32,16},{96,16}}};
			// While invincible, the player is drawn in only 4 of every 8 frames, so it blinks; at
			// 0 it is always drawn.
			if (invincible%8<4){
				oamtile = vram.getSubimage(animationtable[animation][0][0], animationtable[animation][0][1]+0x410, 0x10, 0x10);
				g.drawImage(oamtile, (int)(soapmanx+8+layer1x-8), (int)(soapmany-8+1+layer1y-8), null);
				oamtile = vram.getSubimage(animationtable[animation][1][0], animationtable[animation][1][1]+0x410, 0x10, 0x10);
				g.drawImage(oamtile, (int)(soapmanx+8+layer1x-8), (int)(soapmany+8+1+layer1y-8), null);
			}
		}
		
		public void dmaplayer(BufferedImage sheet){
			// 0x200 = 32 by 16 pixels. The area is cleared first because SRC_OVER would otherwise
			// blend new pixels over old ones.
			int clear[] = new int[0x200];//Transparent pixels
			Arrays.fill(clear, 0);
			vram.setRGB(0, 0x410, 0x20, 0x10, clear, 0, 0x20);
			Graphics2D g = vram.createGraphics();
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,1.0f));
			
			//First row of the sheet
			g.drawImage(sheet.getSubimage(0, 0, 0x10, 0x10), 0, 0x410, null);
			g.drawImage(sheet.getSubimage(32, 0, 0x10, 0x10), 0x10, 0x410, null);
			g.drawImage(sheet.getSubimage(16, 0, 0x10, 0x10), 32, 0x410, null);
			g.drawImage(sheet.getSubimage(48, 0, 0x10, 0x10), 48, 0x410, null);
			g.drawImage(sheet.getSubimage(64, 0, 0x10, 0x10), 64, 0x410, null);
			g.drawImage(sheet.getSubimage(80, 0, 0x10, 0x10), 80, 0x410, null);
			g.drawImage(sheet.getSubimage(96, 0, 0x10, 0x10), 96, 0x410, null);
			//Second row of the sheet
			g.drawImage(sheet.getSubimage(0, 0x10, 0x10, 0x10), 96, 0x420, null);
			g.drawImage(sheet.getSubimage(16, 0x10, 0x10, 0x10), 80, 0x420, null);
			g.drawImage(sheet.getSubimage(32, 0x10, 0x10, 0x10), 64, 0x420, null);
			g.drawImage(sheet.getSubimage(48, 0x10, 0x10, 0x10), 48, 0x420, null);
			g.drawImage(sheet.getSubimage(80, 0x10, 0x10, 0x10), 32, 0x420, null);
			g.drawImage(sheet.getSubimage(64, 0x10, 0x10, 0x10), 16, 0x420, null);
			g.drawImage(sheet.getSubimage(96, 0x10, 0x10, 0x10), 0, 0x420, null);
			
			g.dispose();
		}
		
		
		//Rebuild the player's hitbox
		public void clipping(){
			// The hitbox is 12 wide and 32 tall, spanning x from soapmanx - 14 to soapmanx - 2 and
			// y from soapmany - 31 to soapmany + 1.
			soapmanbox = new Rectangle((int)soapmanx-2-cwidth, (int)soapmany+1-cheight, cwidth, cheight);//magic numbers to shift the player hitbox
		}
		
	}
	
	public class audioplayer{
		
		private Clip clip;
		
		public void stop(){
			if(clip != null){
				clip.stop();
			}
		}
		
		public void queuemusic(String filename){
			try {
				AudioInputStream music = AudioSystem.getAudioInputStream(new BufferedInputStream(getClass().getResourceAsStream("/audiores/"+filename)));
				AudioFormat baseFormat = music.getFormat();
				//Create an audio format for useable sound for the player
				AudioFormat decodeFormat = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED,
		                baseFormat.getSampleRate(),
		                baseFormat.getSampleSizeInBits(),
		                baseFormat.getChannels(),
		                baseFormat.getFrameSize(),
		                baseFormat.getFrameRate(),
		                false);
		        music = AudioSystem.getAudioInputStream(decodeFormat, music);
		        // Each call replaces the clip field, so stop() reaches only the latest clip. A clip
		        // closes itself once it stops, so played sounds give their lines back.
		        clip = AudioSystem.getClip();
		        clip.addLineListener(e -> { if (e.getType() == LineEvent.Type.STOP) e.getLine().close(); });
		        clip.open(music);
		        music.close();
		        if (clip != null){
					clip.setFramePosition(0);
					clip.start();
		        }
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		public void sendaudio(short soundid){
			// The id is pushed, so the top of the stack is this id, and only its low byte is
			// compared. Each track.txt line must start with a two-digit decimal id, then one
			// separator character, then a file name under /audiores/.
			stack.push(soundid);
			try{
				InputStream sf = getClass().getResourceAsStream("/audiores/track.txt");
				BufferedReader reader = new BufferedReader(new InputStreamReader(sf));
				String track = reader.readLine();
				while (track != null) {
					int tracknumber = Integer.valueOf((track.substring(0,2)));
					String filename = track.substring(3);
					if ((((short)stack.peek())&255) == tracknumber){
						queuemusic(filename);
						break;
					}
					track = reader.readLine();
				}
				sf.close();
				reader.close();
				
			}catch(IOException e){
				System.out.println("not here");
			}
		}
		
	}
	
	public class winner extends gamemodes{
		
		private Color titleColor;
		private Font titleFont;
		private Font font;
		
		public winner(gamemodeselect gsm){
			super();
			this.gsm = gsm;
			titleColor = new Color(128,0,0);
			titleFont = new Font("Century Gothic", Font.PLAIN,28);
		}
		public void init(){}
		public void update(){}
		public void draw(Graphics2D g){
			g.setColor(titleColor);
			g.setFont(titleFont);
			g.drawString("YOU WIN", 64, 112);
		}
		public void keyPressed(int k){}
		public void keyReleased(int k){}
		
	}
}
