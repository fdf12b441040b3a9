/*
 * Loads sprite images for a game object from resources and records their frame sizes. numFrames is
 * packed: bits 8 to 11 give the image count and bit 7 is the tetris flag, so 0x285 gives 2 images,
 * 5 frames and tetris set. A trailing '*' or '?' on the file name sets multi or tared, keeps the
 * prefix in multiName, sets numImages to the frame count and loads nothing here; '+' only keeps
 * the prefix. Otherwise one image is loaded from fileName, or several named prefix plus index plus
 * ".png".
 */
package dranolio;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SimpleImage implements Definitions {
	
	Graphics dg[];
	public byte palette[];
        public boolean transp[];
	public Image imagesArray[];
        public short size[];
        public byte[][] byteArray;
        public short[][] shortArray;
        public int numImages;
        public byte type;
        public boolean vcoded;
        public String multiName;
        public boolean multi = false;
	public boolean tared = false;
	
        public void generateArraysImages(short objectPalette, boolean doCached)
	{
	}
	
	/*************************************************************************************************
	 ** Constructors
	 ***********************************************************************************************/
        public SimpleImage(InputStream is, String fileName, int numFrames,int starting,byte[] objectPalette, boolean[] objectTransp, byte objectType, short[] objectSize, boolean theVcoded)
        {
            createSimpleImage(is, fileName, numFrames, starting, objectPalette, objectTransp, objectType, objectSize, theVcoded);
        }
        /**
         * Same as the other constructor, with vcoded false.
         */
        public SimpleImage(InputStream is, String fileName, int numFrames,int starting,byte[] objectPalette, boolean[] objectTransp, byte objectType, short[] objectSize)
        {
            createSimpleImage(is, fileName, numFrames, starting, objectPalette, objectTransp, objectType, objectSize, false);
        }
        /**
         * Creates an image starting from a Image in disk
         */
        private void createSimpleImage(InputStream is, String fileName, int numFrames,int starting,byte[] objectPalette, boolean[] objectTransp, byte objectType, short[] objectSize, boolean theVcoded)
	{
            boolean tetris = false;
            numImages = 1;
            if((numFrames & 0xF00) != 0)
            {
                numImages = (numFrames & 0xF00) >> 8;
                numFrames = numFrames & 0xFF;
            }
            if( (numFrames & 0x80) == 0x80)
            {
                numFrames = numFrames & 0x7F;
                tetris = true;
            }
            this.vcoded = theVcoded;
            
            this.palette=objectPalette;
            this.transp = objectTransp;
            // Takes the last character of the file name as a loading marker.
            String strSub = fileName.substring(fileName.length()-1,fileName.length());
            
            if(strSub.compareTo("*") ==0)
            {
                multi = true;
                multiName = fileName.substring(0,fileName.length()-1);
                numImages = numFrames;
            }
            else
            if(strSub.compareTo("?") == 0)
            {
                tared = true;
                multiName = fileName.substring(0,fileName.length()-1);
                numImages = numFrames;
            }
            else
            if(strSub.compareTo("+") == 0)
            {
                multiName = fileName.substring(0,fileName.length()-1);
            }

            /* it may have multiple sprites */
            if(!multi && !tared)
            {
                imagesArray = new Image[numImages];
                // A failed load is caught and ignored, leaving that slot of imagesArray null.
                try 
                {
                    
                    if(numImages==1)
                        imagesArray[0] = Image.createImage(fileName);
                    else
                    {
                        
                        String str2;
                        for (int i = 0; i < numImages; i++) {
                            // With prefix "spr" and 2 images this loads "spr0.png" and "spr1.png".
                            str2 = multiName + i + ".png";
                            imagesArray[i] = Image.createImage(str2);
                        }
                    }
                }
                catch (Exception e) {}
                
                // With the tetris flag set, the given sizes are kept as they are and
                // MainClass.getSizes is not called.
                if(tetris)
                {
                    size = objectSize;
                }
                else
                {
                    if(objectSize == null)
                        size = MainClass.getSizes(objectSize, numFrames, imagesArray[0]);
                    else
                    {
                        // If the user specified the objectSize, all sprites should have the same dimensions
                        size = MainClass.getSizes(objectSize, (objectSize == null?numFrames:objectSize.length>>1), imagesArray[0]);
                    }
                }
            }
	}
        public void decompress(byte[] frame, short[] buf, int numPal, int frameSize, int offori, int offdes) {
        }

        public void decompress(short[] buf, byte type) {
        }
        
    public SimpleImage() {
    }
}
