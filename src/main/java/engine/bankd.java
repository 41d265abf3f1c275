/*
 * Loads a Map16 tile set and builds a 16 by 16 image for each tile from 8 by 8 cells of the shared
 * bank0 vram image. loadmap16 first checks a 16-byte header. It then reads 4096 six-byte records
 * into bank0's collisionpointers and map16gfx, draws each tile, and stores the tile with its
 * collision byte in bank0.tiles. vram must be loaded before this call. Any failure while reading
 * sets loadfailed and returns before any tiles are built.
 */
package engine;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;

public class bankd
{
	public bank0 main;
	
	public bankd(bank0 bank)
	{
		main = bank;
	}
	public void loadmap16(String path,boolean external,String filePath) 
	{
		filepath=filePath;
		//Map16 data
		/*
		 > Format per tile - 6 bytes: [Collision Pointer] [Top Left] [Top Right]
		 *								[Bottom Left] [Bottom Right] [VRAM page bits]
		 */
		//Data and variables relating to loading
		//Headers all 16 values long
		byte header[] = new byte[16];
		header[0] = 115;
		header[1] = 111;
		header[2] = 97;
		header[3] = 112;
		header[4] = 109;
		header[5] = 97;
		header[6] = 110;
		header[7] = 119;
		header[8] = 111;
		header[9] = 114;
		header[10] = 108;
		header[11] = 100;
		header[12] = 109;
		header[13] = 49;
		header[14] = 54;
		try 
		{
			byte data;
			inject stream = new inject(path,external,filepath);
			 // Each header byte must match; the last entry stays at its default of zero, so the
			 // sixteenth byte of the file must be zero.
			 for(int i = 0; i < header.length;i++)
		       {
		        data = stream.read();
		        if(data != header[i])
		        {
		 	       stream.close();
		 	       throw new IllegalArgumentException("Found value "+data+" instead of "+header[i]+
		 		            ". The Map16 file is invalid, and the game cannot load.");
		         }
		       }
			main.tiles = new map16tile[4096];
			main.map16gfx = new byte[main.tiles.length][6];
			main.collisionpointers = new byte[main.tiles.length];
			for(int i = 0;i<main.tiles.length;i++)
			{
				// Byte 0 is the collision pointer, bytes 1 to 4 are the quadrant cell numbers, and
				// byte 5 holds the page bits, which are kept in map16gfx[i][4]. A short stream
				// gives -1 bytes from inject, not an error.
				for(int j = 0;j<6;j++)
				{
					switch(j)
					{
					case 0: main.collisionpointers[i] = stream.read(); break;
					case 1:main.map16gfx[i][0] = stream.read(); break;
					case 2:main.map16gfx[i][1] = stream.read(); break;
					case 3:main.map16gfx[i][2] = stream.read(); break;
					case 4:main.map16gfx[i][3] = stream.read(); break;
					case 5:main.map16gfx[i][4] = stream.read(); break;
					
					}
				}
			}
			
			stream.close();
		}
		catch(java.lang.NullPointerException e)
		{
			// A missing classpath resource ends up here, because read is called on a null stream.
			main.loadfailed = true;
			System.out.println("The Map16 file cannot be found. The game cannot load.");
			return;
		}
		catch (IOException e) 
		{
			main.loadfailed = true;
			System.out.println("The Map16 file cannot be read. The game cannot load.");
			System.out.println(e);
			return;
		} catch (IllegalArgumentException e) 
		{
			main.loadfailed = true;
			System.out.println(e);
			return;
		}
		System.out.println(main.tiles);
		for(int i = 0;i<main.tiles.length;i++)
		{
			
			tile16 = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
			for(int j = 0;j<4;j++)
			{
				int c = j%2;
				int r = j/2;
				int page = main.map16gfx[i][4]&0xFF;
				// Two bits per quadrant pick a page 128 pixels high: for page byte 0x24, quadrant
				// 1 gets (0x24>>2)&3 = 1, an offset of 128.
				page = (page>>(j*2)&3)*128;
				int col = (main.map16gfx[i][j]&0xFF)%16;
				// Cell 35 is column 3 and row 2, so it is copied from x 24 and y 16 plus the page
				// offset.
				int row = (main.map16gfx[i][j]&0xFF)/16;
				BufferedImage tile = main.vram.getSubimage(col*8,row*8+page,8,8);
				Graphics2D g = tile16.createGraphics();
				 g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
		         g.drawImage(tile, c*8, r*8, null);
				 g.dispose();
			}
			main.tiles[i]=new map16tile(tile16,main.collisionpointers[i]);
		}
	}
	BufferedImage tile16;
	public class map16tile
	{
		private BufferedImage tile;
		private int actas;
		public map16tile(BufferedImage bufferedImage, int ai) 
		{
			tile = bufferedImage;
			actas = ai;
		}
		public BufferedImage gettile()
		{
			return tile;
		}
		public int actastype()
		{
			return actas;
		}
	}
	String filepath;
}
