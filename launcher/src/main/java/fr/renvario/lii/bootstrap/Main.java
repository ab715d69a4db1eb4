/*
 * Starts an embedded Apache Felix OSGi framework and a system tray icon that reports on it. main
 * queues the tray setup, picks a bundle directory with findDeployDir and makes a cache directory
 * under the temp dir. It then builds the framework configuration, creates the framework through
 * the FrameworkFactory named in a service file, installs and starts the deployed bundles, and
 * starts the framework. The framework lives in the static m_fwk, which the tray's Status item
 * reads from the AWT event thread. main blocks until the framework stops, then exits.
 */
package fr.renvario.lii.bootstrap;

import java.awt.AWTException;
import java.awt.EventQueue;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashMap;

import javax.imageio.ImageIO;

import org.apache.felix.main.AutoProcessor;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

public class Main {
	/**
	 * Volatile so that the event thread sees the framework once main assigns it; it stays null
	 * until then, and the Status handler returns early in that case.
	 */
	static volatile Framework m_fwk = null;

	private Main() {
	}

	public static void main(String[] argv) throws Exception {
		System.out.println("Launching Income Bootstrap...");
		initTray();

		String bundleDir = findDeployDir();
		String cacheDir = null;

		try {
			File cache = new File(System.getProperty("java.io.tmpdir") + File.separator + "income-felix" + File.separator);
			// This creates the actual directory in the file system
			cache.mkdir();
			// If the canonical path cannot be resolved, main only prints the trace and returns
			// without starting the framework, although the tray icon may already be showing.
			cacheDir = cache.getCanonicalPath();
		} catch (IOException e) {

			e.printStackTrace();
			return;
		}


		HashMap<String, String> configMap = new HashMap<String, String>();

		//We create the equivalent to config.properties, modify it as needed ...
		configMap.put(AutoProcessor.AUTO_DEPLOY_DIR_PROPERTY, bundleDir);
		// With this action, each bundle file found in bundleDir is installed and then started.
		configMap.put(AutoProcessor.AUTO_DEPLOY_ACTION_PROPERTY, "install,start");
		
		//Basic properties needed by framework
		configMap.put(Constants.FRAMEWORK_STORAGE_CLEAN, "onFirstInit");
		// Together with the onFirstInit clean setting above, this cache is emptied when the
		// framework is first initialised, so each launch installs the bundles again from the
		// deploy directory.
		configMap.put(Constants.FRAMEWORK_STORAGE, cacheDir);
		configMap.put(Constants.FRAMEWORK_BEGINNING_STARTLEVEL, "1");
		configMap.put("felix.log.level", "1");
		configMap.put("org.osgi.service.http.port", "8080");

		try {
			// Now create an instance of the framework with our configuration properties.
			m_fwk = getFrameworkFactory().newFramework(configMap);
			// Initialize the framework, but don't start it yet.
			m_fwk.init();
			// Use the system bundle context to process the auto-deploy/auto-install/auto-start properties.
			AutoProcessor.process(configMap, m_fwk.getBundleContext());
			// Now start the framework.
			m_fwk.start();
			//Print bundles
			for (Bundle b : m_fwk.getBundleContext().getBundles()) {
				System.out.println("[Felix] " + b.getSymbolicName() + " \t " + b.getState());
			}

			System.out.println("Income Bootstrap is running with UUID=" + System.getProperty("dms.uuid"));

		      // A timeout of 0 waits without limit, so the main thread parks here until the
		      // framework stops; exiting then also ends the tray's event thread.
		      m_fwk.waitForStop(0);
		      System.exit(0);
		    } catch (Exception ex) {
		      System.err.println("Could not create framework: " + ex);
		      ex.printStackTrace();
		      // A failure in creating, initialising, deploying or starting the framework ends the
		      // process with status -1.
		      System.exit(-1);
		    }
		  }
		
		/**
		 * Instantiates the class on the first line that is neither blank nor starting with '#',
		 * ignoring later lines; it throws when the service file is absent or holds no such line.
		 */
		private static FrameworkFactory getFrameworkFactory()
		      throws Exception
		    {
		      URL url = Main.class.getClassLoader().getResource(
		          "META-INF/services/org.osgi.framework.launch.FrameworkFactory");
		      if (url != null)
		      {
		        BufferedReader br = new BufferedReader(new InputStreamReader(url.openStream()));
		        try
		        {
		          for (String s = br.readLine(); s != null; s = br.readLine())
		          {
		            s = s.trim();
		            // Try to load first non-empty, non-commented line.
		            if ((s.length() > 0) && (s.charAt(0) != '#'))
		            {
		              return (FrameworkFactory) Class.forName(s).newInstance();
		            }
		          }
		        }
		        finally
		        {
		          if (br != null) br.close();
		        }
		      }
		  
		      throw new Exception("Could not find framework factory.");
		    }


		/**
		 * Running on the event thread lets main keep launching without waiting for the tray. An
		 * unreadable icon image is only printed. Nothing is shown when the platform has no tray.
		 */
		private static void initTray() {
			Runnable runner = new Runnable() {

				public void run() {

					if (SystemTray.isSupported()) {
						SystemTray tray = SystemTray.getSystemTray();

						BufferedImage trayIconImage = null;
						try {
							trayIconImage = ImageIO.read(getClass().getResourceAsStream("logo-income-tray.gif"));
						} catch (IOException e1) {
							e1.printStackTrace();
						}

						final TrayIcon trayIcon = new TrayIcon(trayIconImage, "Income Bootstrap running...");
						trayIcon.setImageAutoSize(true);

						PopupMenu popup = new PopupMenu();
						MenuItem item = new MenuItem("Status");
						item.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent e) {
								String message = "UUID=" + System.getProperty("dms.uuid") + " - ";
								int nbB = 0;
								int nbOkB = 0;
								// Before main has created and initialised the framework, there are no bundles to count.
								if (m_fwk == null || m_fwk.getBundleContext() == null)
									return;

								for (Bundle b : m_fwk.getBundleContext().getBundles()) {
									if(b.getState()==Bundle.ACTIVE){nbOkB++;}
									nbB++;
								}

								// For example, 5 ACTIVE bundles out of 7 installed gives "Active
								// bundles: 5/7".
								message += "Active bundles: " + nbOkB + "/" + nbB + " - ";
								message += "Bundle deploy dir=" + m_fwk.getBundleContext().getProperty(AutoProcessor.AUTO_DEPLOY_DIR_PROPERTY);

								trayIcon.displayMessage("IncomeBootstrap4JSE", message, TrayIcon.MessageType.INFO);
							}
						});
						popup.add(item);

						MenuItem itemQ = new MenuItem("Exit");
						itemQ.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent e) {
								// The JVM exits directly, without stopping the framework first.
								System.exit(0);
							}
						});
						popup.add(itemQ);

						trayIcon.setPopupMenu(popup);
						try {
							tray.add(trayIcon);
						} catch (AWTException e) {
							e.printStackTrace();
						}

					} 

				}

			};

			EventQueue.invokeLater(runner);
		}
		
		
		/**
		 * Tries three places in order: the auto-deploy directory system property, a "bundle"
		 * folder in the working directory, then a "bundle" folder beside the jar holding this
		 * class. Returns null if the class is not loaded from a .jar, if no such folder exists, or
		 * if the code source cannot be resolved.
		 */
		public static String findDeployDir(){
			String p = System.getProperty(AutoProcessor.AUTO_DEPLOY_DIR_PROPERTY);

			if ((p!=null) && (new File(p)).isDirectory() ) {
				return p;
			}
			else {
				p = System.getProperty("user.dir");
				if ((p!=null) && (new File(p+File.separator+"bundle")).isDirectory() ) {
					return p+File.separator+"bundle";
				}
				else{
					try {
						File fic = new File( Main.class.getProtectionDomain().getCodeSource().getLocation().toURI());												
						if (!fic.getName().toLowerCase().endsWith(".jar")){return null;}
						p = fic.getParentFile().getCanonicalPath();
						if (!(new File(p+File.separator+"bundle")).isDirectory() ) {return null;}
						return p+File.separator+"bundle";
					} catch (Exception e) {
						e.printStackTrace();
						return null;
					}
				}				
			}
		}

	}
