/*
 * Draws a heads-up overlay on a 256 by 224 screen: a background panel, a heart icon and the static
 * HP value written in bitmap digits. The constructor loads three classpath images and cuts the
 * font sheet into 8 by 8 glyphs, which draw then uses through drawString.
 */
package engine;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;

public class HUD {
	
	/**
	 * Shared by every instance and set from outside; draw reads it on each call.
	 */
	public static int HP;
	private BufferedImage heart;
	private BufferedImage font;
	private BufferedImage bg;
	private BufferedImage letters[];
	private int HUDwidth;
	private int HUDheight;
	private int bgwidth;
	private int bgheight;
	private int HPoffsetX;
	private int HPoffsetY;
	
	
	private int charSize;
	
	
	private String characters = "0123456789abcdefghijklmnopqrstuvwxyz";
	
	
	public HUD() {
		charSize = 8;
		HUDwidth = 256;
		HUDheight = 224;
		HPoffsetX = 0;
		HPoffsetY = 4;
		
		try {
			heart = ImageIO.read(getClass().getResourceAsStream("/HUD/heart.png"));
			font = ImageIO.read(getClass().getResourceAsStream("/HUD/font.png"));
			bg = ImageIO.read(getClass().getResourceAsStream("/HUD/bg.png"));
		
			bgwidth = bg.getWidth();
			bgheight = bg.getHeight();
			int fontPusher = 0;
			letters = new BufferedImage[256];
			// Glyphs are cut row by row, left to right, so the glyph for character n must be the
			// nth cell of the sheet.
			for(int row = 0; row < font.getHeight() / charSize; row++) {
				for(int col = 0; col < font.getWidth() / charSize; col++) { 
					letters[fontPusher] = font.getSubimage(col * charSize, row * charSize, charSize, charSize);
					fontPusher++;
				}
			}
			
			
				
		}
		catch(Exception e) {
			e.printStackTrace();
		}
			
	}
	
	public void draw(Graphics2D g) {
		
		g.drawImage(bg, HUDwidth - bgwidth + HPoffsetX, bgheight + HPoffsetY, null);
		// The heart lands at x 208 and y 24, and the number starts 12 pixels to its right, at x
		// 220.
		g.drawImage(heart, HUDwidth - 48 + HPoffsetX, 20 + HPoffsetY, null);
		
		drawString(HP + " ", g, HUDwidth - 48 + 12 + HPoffsetX, 20 + HPoffsetY);
	
	}
	
	private void drawString(String s, Graphics2D g, int x, int y) {
		
		for(int i = 0; i < s.length(); i++) {
			for(int j = 0; j < characters.length(); j++) {
				if(s.substring(i, i + 1).equals(characters.substring(j, j + 1))) {
					// The position comes from i, so a character with no glyph, such as the
					// trailing space, leaves a blank cell.
					g.drawImage(letters[j], x + i * charSize, y, null);
					break;
				}
			}
		}
		
	}

}
