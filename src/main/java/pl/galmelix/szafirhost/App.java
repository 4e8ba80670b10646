/*
 * Starts the host. The streams manager is built first so it captures the real standard output
 * before System.out and System.err are redirected. Optional file logging is then switched on. On
 * the Swing event thread, the window and both worker threads are created around one shared command
 * queue.
 */
package pl.galmelix.szafirhost;

import java.awt.EventQueue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import javax.swing.UIManager;

import pl.galmelix.szafirhost.gui.SzafirHostWindow;

public class App
{
    public static void main(String[] args) throws Exception {
    	final StdStreamsManager stdStreamsManager = new StdStreamsManager();

    	// A missing szafirhost.logfile.prefix property leaves file logging off.
    	FileLogger.enable(System.getProperty("szafirhost.logfile.prefix"));
    	Thread shutdownHookThread = new Thread(() -> {
    		FileLogger.logInfo("EXIT SzafirHost by SHUTDOWN HOOK");
    	});
    	Runtime.getRuntime().addShutdownHook(shutdownHookThread);

    	UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    	EventQueue.invokeLater(new Runnable() {
        	public void run() {
            	try {
	            	FileLogger.logInfo("START SzafirHost");
	            	SzafirHostWindow szafirHostWindow = new SzafirHostWindow(stdStreamsManager, AppConfig.TITLE + " [" + AppConfig.VERSION + "]");
	    			// Bounded at 100 commands: when it is full, the reader thread's put blocks
	    			// until an entry is taken.
	    			BlockingQueue<SzafirCmd> szafirCmdsQueue = new ArrayBlockingQueue<SzafirCmd>(100, false);

	    			StdioCommunicationThread.startInstance(szafirCmdsQueue, szafirHostWindow, true);
	    			SzafirSDKThread.startInstance(szafirCmdsQueue, szafirHostWindow, true);
	    			szafirHostWindow.setVisible(AppConfig.DEBUG);
            	} catch (Exception e) {
            		e.printStackTrace();
            		FileLogger.logException(e);
            	}
       		}
        });
    }
}
