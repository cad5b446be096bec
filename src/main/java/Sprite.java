import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
* Sprite class. Draws animated frames cut from one or more strip images.
* Usage:
* 1. Call the sprite constructor with the image names and a frame width and a frame height for each image.
* 2. Set the sequences and select one of them.
**/
class Sprite {
    /** Array holding all the images of the sprite. */
    private Image [] frames;
    /** Array holding the width of a frame in each image. */
    private int [] frameWidths;
    /** Array holding the height of a frame in each image. */
    private int [] frameHeights;
    
    /** Number of columns (frames) in each image. */
    private byte [] columns;
    /** Overall index of the last frame contained in each image. */
    private byte [] imageLastFrame;
    /** Index to the array of images to use, depending on the current frame
    of the overall animation.
    Changed in paint() whenever needed. */
    private byte imageIndex;

    /** X offset that the frame is displayed at. */
    private int offsetX;
    /** Y offset that the frame is displayed at. */
    private int offsetY;
    
    /** The sprite is only painted while this is set. */
    private boolean clipEnabled;

    private int spare = 0;
    private int frameTotal = 0;
    
    
    private byte[][] sequences = null;
    /** Current sequence selection. */
    private int sequence = -1;
    private int frameCount = 0;
    /** Frame in the current sequence. */
    private int frame = 0;
    private long startTime = 0;
    private int totalDuration = 0;
    /** 0 for infinite loop. */
    private int loopCount = 0;
    /** The last time refreshed using system.currenttimemillis */
    private long lastTick = 0L;
    /** The loops done of the current sequence. */
    private int loopsDone = 0;
    

    /**
    * Constructor for the Sprite class.
    * @param frameNames names of the frame images
    * @param wid width of a frame in each image
    * @param hei height of a frame in each image
    */
    Sprite(String []frameNames, int []wid, int []hei){
        int j;
        
        if(frameNames == null)
            return;

        if(frameNames.length != wid.length || frameNames.length != hei.length)
            throw new IllegalArgumentException("Sprite definition error: number of frame widths and heights must equal the number of images");

        frameWidths =  wid;
        frameHeights =  hei;

        frames = new Image[frameNames.length];

        columns = new byte[frameNames.length];
        imageLastFrame = new byte[frameNames.length];

        // Frames are numbered across all images in order, row by row within each image. Example: a
        // 64x32 image of 16x16 frames holds frames 0-7, and a following 48x16 image holds 8-10.
        for(j=0, frameTotal=0; j<frameNames.length; j++){
            frames[j] = BloodfistTwo.loadImage("/" + frameNames[j]);

            if(frames[j].getWidth() < 1 || frames[j].getHeight() < 1)
                throw new IllegalArgumentException("Image width of image " + frameNames[j] + " has zero dimension");

            if(frames[j].getWidth()%frameWidths[j] != 0)
                throw new IllegalArgumentException("Image width (" + frames[j].getWidth() + ") of image " + frameNames[j] + " not a multiple of frame width");

            if(frames[j].getHeight()%frameHeights[j] != 0)
                throw new IllegalArgumentException("Image height of image " + frameNames[j] + " not a multiple of frame height");

            columns[j] = (byte) (frames[j].getWidth() / frameWidths[j]);
            frameTotal += (frames[j].getWidth() / frameWidths[j]) * (frames[j].getHeight() / frameHeights[j]);
            // Stored as a byte, so overall indices above 127 wrap negative.
            imageLastFrame[j] = (byte)(frameTotal-1);
        }
    
        imageIndex = 0;
        offsetX = frameWidths[imageIndex]/2;
        // These offsets make the (x, y) passed to paint the bottom centre of the frame.
        offsetY = frameHeights[imageIndex];
        clipEnabled = true;
        
        sequences = null;
        sequence = -1;
        spare = 0;
        // frameTotal is only a running sum for the loop above; it is cleared once the last frame
        // indices are stored.
        frameTotal = 0;
    }

    /** Sets the sequences loaded from the resources to the sprite. */
    public final void setSequences(byte[][] s){
        sequences = s;
    }

    /** Returns the currently selected sequence animation. */
    public final int getSequence(){
        return sequence;
    }

    /**
    * Returns the number of the frame currently being
    * displayed in the current animation sequence.
    */
    public final int getFrame(){
        // Needs a selected sequence, and returns the overall frame index rather than the position
        // in the sequence.
        return sequences[sequence][frame + 2];
    }

    /** Has the sprite's sequence played out? */
    public final boolean isFinished(){
        return ( loopCount != 0 && loopsDone >= loopCount );
    }

    /**
    * Enables the setting of the sequence animation.
    * @param seqNdx Index of the sequence.
    */
    public final void setSequence(int seqNdx){
        // Selecting the sequence already running does not restart it. A negative index stops
        // drawing and leaves the timing values as they were.
        if(sequence != seqNdx){
            sequence = seqNdx;

            if(sequence >= 0){
                // Entry 0 of a sequence is its duration in tenths of a second, entry 1 its loop
                // count, and the rest are overall frame indices. Example: {12, 0, 3, 4, 5} runs
                // frames 3-5 forever in 1200 ms, changing frame after more than 400 ms.
                totalDuration = sequences[sequence][0] * 100;
                loopCount = sequences[sequence][1];
                frameCount = sequences[sequence].length - 2;
            }

            lastTick = 0;
            loopsDone = 0;
            frame = 0;
        }
    }


    /** Draws the current frame */
    public final void paint(Graphics g, int x, int y, boolean mirror) { 
        if(clipEnabled && sequence != -1){
            int i, index = 0;
            y += spare;
            
            if( (loopCount == 0 || loopsDone < loopCount) && frameCount > 1 && totalDuration > 0 ){
                // lastTick 0 marks a freshly selected sequence, so the first paint only starts the
                // clock.
                if (lastTick == 0L){
                    lastTick = System.currentTimeMillis();
                    frame = 0;
                }
                else {
                    long now = System.currentTimeMillis();
                    int delta = (int) (now - lastTick);

                    // At most one frame advances per paint, however long the pause was.
                    if (delta > (totalDuration/frameCount)){
                        frame++;

                        if (frame >= frameCount){
                            loopsDone++;

                            if ( loopCount == 0 || loopsDone < loopCount ){
                                frame = 0;
                            }
                            else {
                                // On the final loop the sprite stays on the sequence's last frame.
                                frame--;
                            }
                        }

                        lastTick = now;
                    }
                }
            }

            index = sequences[sequence][frame + 2];

            // find right image
            for(imageIndex=0, i=0; i<imageLastFrame.length; i++){
                if( index > imageLastFrame[i] ){
                    imageIndex++;
                }
                else {
                    if( imageIndex >= 1 ){
                        // Turns the overall index into one local to this image; with the example
                        // above, overall 9 becomes 9 - 7 - 1 = 1.
                        index = index - imageLastFrame[i-1] - 1;
                    }

                    break;
                }
            }
        
            // reset offset to current frame dimensions
            offsetX = frameWidths[imageIndex]/2;
            offsetY = frameHeights[imageIndex];

            // position of the frame inside its image; columns are counted from the right when mirrored
            i = mirror ? (columns[imageIndex] - 1 - (index%columns[imageIndex])) * frameWidths[imageIndex] : (index%columns[imageIndex])*frameWidths[imageIndex];

            // Example with 4 columns of 16x16: local frame 5 is at column 1, giving x 16 (32
            // mirrored), and at row 1, giving y 16.
            index = (index/columns[imageIndex] * frameHeights[imageIndex]);
            // The clip is replaced with the frame's rectangle and left that way for the caller.
            g.setClip(x-offsetX, y-offsetY, frameWidths[imageIndex], frameHeights[imageIndex]);
            g.clipRect(x-offsetX, y-offsetY, frameWidths[imageIndex], frameHeights[imageIndex]);

            // The whole image is drawn shifted so that only the chosen frame falls inside the
            // clip.
            DirectUtils.getDirectGraphics(g).drawImage(frames[imageIndex], x-offsetX-i, y-offsetY-index, Graphics.TOP | Graphics.LEFT, mirror ? DirectGraphics.FLIP_HORIZONTAL : 0);
        }
    }

    /** Returns the top most pixel of this image */
    public final int localTop(int currentY) { 
        return currentY-offsetY; 
    }


    /** Returns the bottom most pixel of this image */
    public final int localBottom(int currentY){
        // Uses the image from the last paint; because offsetY is that frame's height, this returns
        // currentY.
        return (currentY-offsetY+frameHeights[imageIndex]); 
    }
}
