/*
 * Displays a paint-cycle counter: paint draws a black 50-pixel square with paintCycles in white at
 * its top-left corner. run repaints, counts and requeues itself through Display.callSerially, so
 * the loop keeps going once start has run it on a new thread.
 */
package dranolio;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

class fakeCanvas extends Canvas implements Runnable{
    
    static int paintCycles;
    void fakeCanvas() {

    }
    protected void paint (Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 50, 50);
        
        g.setColor(0xFFFFFF);
        g.drawString(""+paintCycles, 0, 0, Graphics.TOP|Graphics.LEFT);
        
    }

    /**
     * callSerially queues this to run again after pending repaints, so paintCycles counts paint
     * cycles.
     */
    public void run(){
        repaint();
        paintCycles++;
        Display d = Display.getDisplay(MainClass.instance);
	d.callSerially(this);
    }

    private Thread thread;
    public synchronized void start() { 
	thread = new Thread(this);
	thread.start();
    }
}
