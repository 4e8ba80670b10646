/*
 * Runs a single background thread that takes commands from a blocking queue, runs each one against
 * SDK components loaded at runtime, and writes the JSON reply through
 * StdioCommunicationThread.sendNativeMessage. LOAD has to come first. It resolves the document and
 * SDK URLs, asks the user to accept the page's domain unless that domain is already registered,
 * applies proxy settings, and loads the task processor adapter class through a signed class
 * loader. START_COMPONENT then obtains and initialises the task processor, and every other SDK
 * command except TEST refuses to run before it. A reply marked multipart is sent one part at a
 * time, and each later part is released by a PART_ACK command.
 */
package pl.galmelix.szafirhost;

import java.net.URI;
import java.net.URL;
import java.util.concurrent.BlockingQueue;

import javax.swing.JOptionPane;
import javax.xml.XMLConstants;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

import pl.galmelix.sdk.crypto.adapters.TaskProcessorAdapterFacade;
import pl.galmelix.sdk.properties.internal.ProxySettings;
import pl.galmelix.sdk.transport.ProxyManager;
import pl.galmelix.sdkloader.SdkLoader;
import pl.galmelix.sdkloader.URLSignedClassLoader;
import pl.galmelix.szafirhost.gui.SzafirHostAlertDialog;
import pl.galmelix.szafirhost.gui.SzafirHostWindow;
import pl.galmelix.szafirhost.natives.NativeResponseOutput;
import pl.galmelix.szafirhost.prefs.SzafirHostPreferences;

public class SzafirSDKThread extends Thread {
	/**
	 * The only source of work: run blocks on take until the next command arrives, so commands are
	 * handled strictly one at a time in queue order.
	 */
	private final BlockingQueue<SzafirCmd> szafirCommandsQueue;
	private final StdioCommunicationThread.WindowInterface hostWindow;
	
	/**
	 * Bazowy adres URL dokumentu HTML
	 */
	private URL documentBaseUrl;
	
	/**
	 * Bazowy adres URL SDK
	 */
	private URL sdkLocationUrl;
	
	/**
	 * Nazwa katalogu zawierającego zależności wobec formularza
	 */
	private String documentDependenciesFolder = null;

	/**
	 * Flaga, czy pojedynczy podpis seriami ma być włączony
	 */
	private boolean seriesAuthorization = false;
	
	/**
	 * Class loader z załadowanymi komponentami SDK
	 */
	private URLSignedClassLoader signedClassLoader;
	/**
	 * Wyjątek wystąpił podczas inicjalizacji modułów SDK -> komendy SDK nie będą dalej wykonywane
	 */
	private Exception initException = null;
	
	/**
	 * Created in init with external DTD and schema access switched off, and handed to the facade
	 * in startComponent before the facade is initialised.
	 */
	private SchemaFactory schemaFactory;
	/**
	 * Assigned by loadSzafir only when SdkLoader returned a class loader; each successful LOAD
	 * replaces it with a fresh, uninitialised facade.
	 */
	private TaskProcessorAdapterFacade taskProcessorFacade;
	/**
	 * Non-null marks that START_COMPONENT has run; checkTaskProcessor uses it only as that flag,
	 * and all calls still go through the facade.
	 */
	private Object taskProcessor = null;
	
	/* wzorzec singleton dla wątku SzafirSDKThread */
	private static SzafirSDKThread threadInstance = null;
	/**
	 * Synchronized, so concurrent callers share one thread. After the first call the arguments are
	 * ignored and the existing instance is returned. setDaemon must precede start, because Thread
	 * rejects it with IllegalThreadStateException once the thread is running.
	 */
	public static synchronized SzafirSDKThread startInstance(final BlockingQueue<SzafirCmd> szafirCmdsQueue, final StdioCommunicationThread.WindowInterface hostWindow, boolean daemon) {
		if (SzafirSDKThread.threadInstance == null) {
			SzafirSDKThread.threadInstance = new SzafirSDKThread(szafirCmdsQueue, hostWindow);
			SzafirSDKThread.threadInstance.setDaemon(daemon);
			SzafirSDKThread.threadInstance.start();
		}
		return SzafirSDKThread.threadInstance;
	}
	
	/**
	 * Inicjalizuje wątek SDK
	 */
	public SzafirSDKThread(final BlockingQueue<SzafirCmd> szafirCommandsQueue, final StdioCommunicationThread.WindowInterface hostWindow) {
		this.szafirCommandsQueue = szafirCommandsQueue;
		this.hostWindow = hostWindow;
		// init runs on the caller's thread inside the constructor, so the schema factory is ready
		// before start is called.
		init();
	}
	
	private void init() {
		System.out.println("SzafirSDK thread INIT");
		System.out.println("Java Version: "+System.getProperties().getProperty("java.version"));
		System.out.println("ENV[SZAFIR_HOST_OPTS]: "+System.getenv().getOrDefault("SZAFIR_HOST_OPTS", "<empty>"));
		this.schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
		try {
			// An empty string for these JAXP properties allows no protocol at all, so schemas
			// cannot fetch external DTDs or schemas. If the factory does not support a property,
			// the stack trace is printed and the factory is used as it is.
			this.schemaFactory.setProperty("http://javax.xml.XMLConstants/property/accessExternalDTD", "");
			this.schemaFactory.setProperty("http://javax.xml.XMLConstants/property/accessExternalSchema", "");
		} catch (SAXNotRecognizedException | SAXNotSupportedException e) {
			e.printStackTrace();
		}
		System.out.println("SchemaFactory: "+this.schemaFactory.getClass().getName());
	}
	
	@Override
	public void run() {
		System.out.println("SzafirSDK thread RUN");
		FileLogger.logInfo("SzafirSDK thread RUN");
		
		// The multipart response and the sent counter survive across loop iterations: they hold
		// the reply being streamed and the index of its next part.
		NativeResponseOutput multipartResponse = null;
		int sent = 0;
		byte[] json;
		SzafirCmd cmd;
		NativeResponseOutput nativeResponse;
		
		while (true) {
			try {
				cmd = this.szafirCommandsQueue.take();
				FileLogger.logInfo("SzafirSDK thread CMD = "+cmd);
				// Each PART_ACK sends exactly one further part. With a three-part reply, part 0
				// goes out with the command itself, two ACKs send parts 1 and 2, and a third ACK
				// finds sent equal to the count and is ignored silently.
				if (cmd == SzafirCmd.PART_ACK) {
					if (multipartResponse!=null && sent<multipartResponse.getPartsCount()) {
						// Post-increment sends the old index, so the debug label "part "+sent
						// shows the part number counting from 1.
						json = multipartResponse.toJsonPart(sent++);
						AppConfig.debugRespInfo(multipartResponse.getCmd(),
                                multipartResponse.getCmdStatus(),
                                "part "+sent,
                                JsonProcessor.pretty(json));
						StdioCommunicationThread.sendNativeMessage(hostWindow, json);
					}
				} else {
					// runCommand turns every failure into an error response, so each non-ACK
					// command gets exactly one reply or first part.
					nativeResponse = runCommand(cmd);
					
					if (nativeResponse.isMultipart()) {
						// A new multipart reply replaces any that is still pending, so its unsent
						// parts are dropped.
						multipartResponse = nativeResponse;
						sent = 0;
						json = multipartResponse.toJsonPart(sent++);
                        AppConfig.debugRespInfo(multipartResponse.getCmd(),
                                multipartResponse.getCmdStatus(),
                                "part "+sent,
                                JsonProcessor.pretty(json));
						StdioCommunicationThread.sendNativeMessage(hostWindow, json);
					} else {
						// Clearing the pending reply makes any late PART_ACK do nothing.
						multipartResponse = null;
						json = nativeResponse.toJson();
						AppConfig.debugRespInfo(nativeResponse.getCmd(),
                                nativeResponse.getCmdStatus(),
                                null,
                                JsonProcessor.pretty(json));
						StdioCommunicationThread.sendNativeMessage(hostWindow, json);
					}
				}
			} catch (InterruptedException e) {
				// An interrupt while waiting on the queue is the only way out of the loop, and it
				// ends the thread.
				e.printStackTrace();
				FileLogger.logException(e);
				FileLogger.logInfo("SzafirSDK thread END");
				break;
			} catch (Throwable t) {
				// Any other failure, for example while sending, is logged and the loop goes on, so
				// one bad message does not stop the thread.
				t.printStackTrace();
				FileLogger.logException(t);
			}
		}
	}
	
	/**
	 * Dispatches on the command and always returns a response. An IllegalArgumentException keeps
	 * its own message. Any other throwable, including the UnsupportedOperationException from the
	 * default branch and a stored LOAD failure, is reduced to its deepest cause. If A is caused by
	 * B and B by C, the error carries C's message.
	 */
	private NativeResponseOutput runCommand(final SzafirCmd cmd) {
		try {
			System.out.println("\nSzafirSDK.runCommand(command: "+cmd.toString()+") -> BEGIN");
			FileLogger.logInfo("SzafirSDK.runCommand(command: "+cmd.toString()+") -> BEGIN");
			
			switch (cmd) {
				case LOAD ://LOAD SZAFIR
					return loadSzafir(cmd);
				case START_COMPONENT :
					return startComponent(cmd);
				case GET_TASK_LIST :
					return getTaskList(cmd);
				case DO_TASK_LIST :
					return doTaskList(cmd);
				case DO_TASK_LIST_NO_WINDOW :
					return doTaskListNoWindow(cmd);
				case IS_CARD_IN_READER :
					return isCardInReader(cmd);
				case GET_SIGNATURE_INFO :
					return getSignatureInfo(cmd);
				case LIST_CERTIFICATES :
					return listCertificates(cmd);
				case PROCESS_COMMAND:
					return processCommand(cmd);
				case TEST :
					return test(cmd);
				default :
					String errMsg = "["+cmd.toString()+"] COMMAND NOT RECOGNIZED";
					System.err.println(errMsg);
					throw new UnsupportedOperationException(errMsg);
			}
		} catch (IllegalArgumentException ex) {
			FileLogger.logException(ex);
			ex.printStackTrace();
			return NativeResponseOutput.error(cmd, ex.getMessage());
		} catch (Throwable t) {
			FileLogger.logException(t);
			t.printStackTrace();
			while (t.getCause()!=null) t=t.getCause();
			return NativeResponseOutput.error(cmd, t.getMessage());
		} finally {
			System.out.println("SzafirSDK.runCommand(command: "+cmd.toString()+") -> END");
		}
	}
	
	private void checkInitException() throws Exception {
		// Rethrows the very exception object stored by the failed LOAD, so its message reaches the
		// caller again.
		if (this.initException != null) throw this.initException;
	}
	
	private void checkTaskProcessor() throws Exception {
		checkInitException();
		if (this.taskProcessor == null) throw new Exception("TaskProcessor nie został zaincjalizowany. Wywołaj metodę startComponent");
	}
	
	/**
	 * A registered domain returns at once. Otherwise a dialog shows the base domain, and the
	 * user's choice is read once setVisible returns. A refusal throws, and loadSzafir stores that
	 * exception, which blocks later SDK commands. If the user asks to remember the choice, the
	 * full domain URI is registered, not the base domain shown.
	 */
	private void checkIfDomainTrusted(URI domain) throws DomainNotAllowedException {
		SzafirHostPreferences prefs = new SzafirHostPreferences(SzafirHostWindow.class);
		if (prefs.isRegisteredDomain(domain)) return;
		
		String baseDomain = prefs.toBaseDomain(domain);
		SzafirHostAlertDialog dialog = new SzafirHostAlertDialog();
		dialog.updateSizeOnDpi();
		dialog.setLabelDomain(baseDomain);
		dialog.setAlwaysOnTop(true);
		dialog.setLocationRelativeTo(null);
		dialog.setVisible(true);
		if (!dialog.isRunAccepted()) throw new DomainNotAllowedException("Użytkownik odmówił uruchomienia aplikacji SzafirHost w domenie "+baseDomain);
		if (dialog.isRememberAcceptRun()) {
			System.out.println("REMEMBER = "+dialog.isRememberAcceptRun());
			prefs.registerDomain(domain);
		}
	}
	
	private NativeResponseOutput loadSzafir(final SzafirCmd cmd) throws Exception {
		try {
			// Clearing the earlier failure lets a repeated LOAD recover after an error.
			this.initException = null;

			System.out.println("Wersja bibliotek javascript: " + (cmd.hasParam("js_version") ? cmd.getParamString("js_version") : "brak danych"));
			
			System.out.println("Konfiguracja:");
			// Debug mode, the test panel and the console change only when the parameter is
			// present.
			if (cmd.hasParam("debug")) {
				AppConfig.DEBUG = cmd.getParamBoolean("debug");
				System.out.println("-> debug: "+AppConfig.DEBUG);
				this.hostWindow.swapTestPanel(AppConfig.DEBUG);
				this.hostWindow.switchConsole(AppConfig.DEBUG);
			}
			
			String param = cmd.getParamString("document_base_url");
			
			/*
			 * Uzyskanie URI oraz uzyskanie URI bieżącego katalogu
			 * W domyślnym przypadku, z parametru przychodzi bowiem locationHref z uwzględnieniem nazwy pliku strony
			 */
            this.documentBaseUrl = new URI(param).resolve("").toURL();
			// The domain is checked before any SDK URL is built or any component is installed, so
			// a refusal stops the load early.
			checkIfDomainTrusted(this.documentBaseUrl.toURI());
			
			param = cmd.getParamString("sdk_location_url");
			this.sdkLocationUrl = new URL(this.documentBaseUrl, param);
			
			String versionsFile = cmd.getParamString("versions_file");
			// Resolved only for logging; SdkLoader receives the raw file name and resolves it
			// itself.
			URL versionsFileUrl = new URL(this.sdkLocationUrl, versionsFile);
			
			this.documentDependenciesFolder = cmd.getParamString("document_dependencies_folder");
			// Only the exact string "true" turns this on; a missing or any other value gives
			// false.
			this.seriesAuthorization = "true".equals(cmd.getParamString("series_authorization"));
			
			System.out.println("-> document_base_url: "+this.documentBaseUrl.toString());
			System.out.println("-> sdk_location_url: "+this.sdkLocationUrl.toString());
			System.out.println("-> versions_file: "+versionsFile);
			System.out.println("-> versions_file_url: "+versionsFileUrl.toString());
			System.out.println("-> document_dependencies_folder: "+this.documentDependenciesFolder);
			System.out.println("-> series_authorization: "+this.seriesAuthorization);
			
			// Proxy parameters go into ProxySettings, and initProxies runs before SdkLoader is
			// created.
			for (String paramKey : cmd.getParams().keySet()) {
				if (paramKey.startsWith("szafirsdk.proxy")) {
					String paramVal = cmd.getParamString(paramKey);
					
					ProxySettings.set(paramKey, paramVal);
					
					System.out.println("-> "+paramKey+": "+paramVal);
				}
			}
			ProxyManager.initProxies();
			
			//Załadowanie komponentów SDK
			SdkLoader sdkLoader = new SdkLoader(this.sdkLocationUrl);
			// A null loader skips the facade setup below, yet the reply still reports success.
			this.signedClassLoader = sdkLoader.installComponents(versionsFile);
			
			//Pobranie klas
			if (this.signedClassLoader != null) {
				Class<?> taskProcessorClass = signedClassLoader.loadClass("pl.com.kir.crypto.library.TaskProcessorAdapter");
		
				this.taskProcessorFacade = new TaskProcessorAdapterFacade(taskProcessorClass);
				for (String paramKey : cmd.getParams().keySet()) {
					// Forwards every remaining key starting with "szafirsdk." to the facade. Proxy
					// keys are applied above, and keys without the prefix, such as
					// document_base_url, are skipped.
					if (paramKey.startsWith("szafirsdk.proxy") || !paramKey.startsWith("szafirsdk.")) continue;
					
					String paramVal = cmd.getParamString(paramKey);
					System.out.println("-> "+paramKey+": "+paramVal);
					this.taskProcessorFacade.setProperty(paramKey, paramVal);
				}
				System.out.println("TaskProcessorAdapter...loaded");
			}
			
			// Reports the host's own version, not the SDK's.
			return NativeResponseOutput.ok(cmd, "VERSION:"+AppConfig.VERSION);
		} catch (Exception e) {
			// On failure it forces debug on so the console with the details becomes visible, shows
			// a blocking error dialog, stores the exception to block later commands, and rethrows
			// so runCommand returns an error reply.
			if (!AppConfig.DEBUG) {
				AppConfig.DEBUG = true;
				this.hostWindow.switchConsole(AppConfig.DEBUG);
			}
			JOptionPane.showMessageDialog(null,
					e.getMessage()+"\n"+
					"\n"+
					"Szczegóły błędu znajdują się w konsoli Szafir Host.\n"+
					"Skontaktuj się z administratorem serwisu!",
					"Bład inicjalizacji bibliotek Szafir SDK",
					JOptionPane.ERROR_MESSAGE);
			
			this.initException = e;
			
			throw e;
		}
	}
	
	/**
	 * Initialises the facade only if it is not yet initiated. The schema factory must be set
	 * before init. While the same facade stays initiated, later calls reuse it and ignore their
	 * settings_xml.
	 */
	private NativeResponseOutput startComponent(final SzafirCmd cmd) throws Exception {
		checkInitException();

		String settingsXml = cmd.getParamString("settings_xml");
    	
        /*
         * Pobranie instancji TaskProcessor
         */
		this.taskProcessor = this.taskProcessorFacade.getTaskProcessor();
        
        if (!this.taskProcessorFacade.isInitiated()) {
        	this.taskProcessorFacade.setSchemaFactory(this.schemaFactory);
	       	this.taskProcessorFacade.init(settingsXml);
	        
	        this.taskProcessorFacade.setDocumentDependenciesFolder(this.documentDependenciesFolder);
	        this.taskProcessorFacade.setSeriesAuthorization(this.seriesAuthorization);
        }
        
        return NativeResponseOutput.ok(cmd, "STARTED");
	}
	
	/**
	 * Passes the XML from the request straight to the facade and returns its text result
	 * unchanged.
	 */
	private NativeResponseOutput getTaskList(final SzafirCmd cmd) throws Exception {
		checkTaskProcessor();

		String makeTaskListXml = cmd.getParamString("maketasklist_xml");
		String result = this.taskProcessorFacade.getTaskList(makeTaskListXml);
		
		return NativeResponseOutput.ok(cmd, result);
	}
	
	private NativeResponseOutput doTaskList(final SzafirCmd cmd) throws Exception {
		checkTaskProcessor();

    	String taskListXml = cmd.getParamString("tasklist_xml");
		String result = this.taskProcessorFacade.doTaskList(taskListXml);
		
		return NativeResponseOutput.ok(cmd, result);
	}
	
	private NativeResponseOutput doTaskListNoWindow(final SzafirCmd cmd) throws Exception {
		checkTaskProcessor();

    	String taskListXml = cmd.getParamString("tasklist_xml");
    	String sigPass = cmd.getParamString("sig_pass");
    	String tssPass = cmd.getParamString("tss_pass");
    	String result = null;

        // The overload is chosen by which passwords are present: with a TSS password both
        // passwords are passed, with only the signature password one is passed, and with neither
        // the facade is called without passwords.
        if (tssPass != null) {
        	System.out.println("TSS password passed");
        	result = this.taskProcessorFacade.doTaskListNoWindow(taskListXml, sigPass.toCharArray(), tssPass.toCharArray());
        } else if (sigPass != null) {
        	System.out.println("Sig password passed");
        	result = this.taskProcessorFacade.doTaskListNoWindow(taskListXml, sigPass.toCharArray());
        } else {
        	result = this.taskProcessorFacade.doTaskListNoWindow(taskListXml);
        }

		return NativeResponseOutput.ok(cmd, result);
	}
	
	private NativeResponseOutput isCardInReader(final SzafirCmd cmd) throws Exception {
		checkTaskProcessor();

		boolean result = this.taskProcessorFacade.isCardInReader();
		
		// The boolean is sent as the text "true" or "false".
		return NativeResponseOutput.ok(cmd, String.valueOf(result));
	}
	
	private NativeResponseOutput getSignatureInfo(final SzafirCmd cmd) throws Exception {
		checkTaskProcessor();

		String result = null;

        String signatureUri = cmd.getParamString("signature_uri");
        boolean exportData = cmd.getParamBoolean("export_data");
        
        System.out.println("Params:");
        System.out.println("-> signature_uri: "+signatureUri);
        // A relative signature_uri is resolved against the document directory; a null or blank
        // value is passed on unchanged.
        if (signatureUri != null && signatureUri.trim().length()>0) {
        	signatureUri = new URL(this.documentBaseUrl, signatureUri).toString();
        }
        System.out.println("-> evaluated signature_uri: "+signatureUri);
        System.out.println("-> export_data: "+exportData);
        result = this.taskProcessorFacade.getSignatureInfo(signatureUri, exportData);
		
		return NativeResponseOutput.ok(cmd, result);
	}
	
	private NativeResponseOutput listCertificates(final SzafirCmd cmd) throws Exception {
		checkTaskProcessor();

		// The type value is passed through as received, so it may be null.
		String type = cmd.getParamString("type");
		String result = this.taskProcessorFacade.listCertificates(type);

		return NativeResponseOutput.ok(cmd, result);
	}
	
	/**
	 * Checks nothing about SDK state, so it works even before LOAD; it only echoes the data
	 * parameter back.
	 */
	private NativeResponseOutput test(final SzafirCmd cmd) {
		String data = cmd.getParamString("data");
		if (data != null) return NativeResponseOutput.ok(cmd, "TEST OK: "+data);
		else return NativeResponseOutput.error(cmd, "data not found");
	}
    
    private NativeResponseOutput processCommand(final SzafirCmd cmd) throws Exception {
    	checkTaskProcessor();
    	
        System.out.println("-> processCommand: " + cmd.getJsonCommand());

        // Passes the raw JSON of the command through to the facade, rather than taking individual
        // parameters.
        String result = this.taskProcessorFacade.processCommand(cmd.getJsonCommand());

        return NativeResponseOutput.ok(cmd, result);
    }
    
    @Override
    protected void finalize() throws Throwable {
    	super.finalize();
    	// Drops the reference to the SDK class loader when the thread object is finalised.
    	this.signedClassLoader = null;
    }
	
	/**
	 * Thrown when the user declines to run the host for the page's domain.
	 */
	public static class DomainNotAllowedException extends Exception {
		private static final long serialVersionUID = 1L;
		
		public DomainNotAllowedException(String message) {
			super(message);
		}
	}
}
