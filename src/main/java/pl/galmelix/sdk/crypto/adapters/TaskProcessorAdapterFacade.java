/*
 * Wraps an object built by reflection from a class supplied at runtime and exposes its operations
 * as ordinary methods. The constructor creates one instance through the no-argument constructor
 * and resolves each target Method once by name and exact parameter types. Each wrapper then
 * invokes its cached Method on that shared instance and prints start and end lines to standard
 * output around the call. Wrappers that declare Exception pass invocation failures on to the
 * caller, while the void setters and isCardInReader print the stack trace and carry on. Three
 * lookups are optional and may remain null.
 */
package pl.galmelix.sdk.crypto.adapters;

import java.awt.Dimension;
import java.lang.reflect.Method;

import javax.xml.validation.SchemaFactory;

public class TaskProcessorAdapterFacade {
    /**
     * Runtime class name of this facade (a subclass's name if subclassed), not the target's, and
     * used only as the prefix of log lines.
     */
    private String className = "";
    /**
     * The single target created in the constructor; every wrapper invokes on this object, so any
     * state it keeps carries across calls.
     */
    private Object taskProcessor = null;
    private Method mIsInitiated = null;
    private Method mSetSchemaFactory = null;
    private Method mInit = null;
    private Method mReadData = null;
    private Method mDoTaskList = null;
    private Method mDoTaskListNoWindow = null;
    private Method mDoTaskListNoWindowShowCerts = null;
    private Method mDoTaskListNoWindowOnePass = null;
    private Method mDoTaskListNoWindowTwoPass = null;
    private Method mGetTaskList = null;
    private Method mGetSignatureInfo = null;
    private Method mSetPreviewMode = null;
    private Method mStopCryptography = null;
    private Method mEncodeToBase64 = null;
    private Method mSetDocumentDependenciesFolder = null;
    private Method mSetSeriesAuthorization = null;
    private Method mListCertificates = null;
    private Method mIsCardInReader = null;
    private Method mSetWindowDimension = null;
    private Method mAddCryptoProvider = null;
    private Method mSetProperty = null;
    private Method mProcessCommand =null;
    
    /**
     * A missing required method raises NoSuchMethodException out of the constructor, so a
     * constructed facade has every required handle set. newInstance needs an accessible
     * no-argument constructor and propagates whatever that constructor throws.
     */
    public TaskProcessorAdapterFacade(Class<?> taskProcessorAdapterClass) throws Exception {
        this.className = this.getClass().getName();
        this.taskProcessor = taskProcessorAdapterClass.newInstance();
        this.mIsInitiated = taskProcessorAdapterClass.getMethod("isInitiated", (Class[]) null);
        this.mSetSchemaFactory = taskProcessorAdapterClass.getMethod("setSchemaFactory", SchemaFactory.class);
        this.mInit = taskProcessorAdapterClass.getMethod("init", String.class);
        // getDeclaredMethod searches only the passed class itself, not its superclasses, unlike
        // the getMethod lookups, which also find inherited public methods.
        this.mReadData = taskProcessorAdapterClass.getDeclaredMethod("readData", java.net.URI.class);
        this.mDoTaskList = taskProcessorAdapterClass.getDeclaredMethod("doTaskList", String.class);
        this.mDoTaskListNoWindow = taskProcessorAdapterClass.getDeclaredMethod("doTaskListNoWindow", String.class);
        // The four doTaskListNoWindow overloads differ only in parameter lists: (String), (String,
        // boolean), (String, char[]) and (String, char[], char[]).
        this.mDoTaskListNoWindowShowCerts = taskProcessorAdapterClass.getDeclaredMethod("doTaskListNoWindow", String.class, boolean.class);
        this.mDoTaskListNoWindowOnePass = taskProcessorAdapterClass.getDeclaredMethod("doTaskListNoWindow", String.class, char[].class);
        this.mDoTaskListNoWindowTwoPass = taskProcessorAdapterClass.getDeclaredMethod("doTaskListNoWindow", String.class, char[].class, char[].class);
        this.mGetTaskList = taskProcessorAdapterClass.getDeclaredMethod("getTaskList", String.class);
        this.mGetSignatureInfo = taskProcessorAdapterClass.getDeclaredMethod("getSignatureInfo", String.class, boolean.class);
        this.mSetPreviewMode = taskProcessorAdapterClass.getDeclaredMethod("setPreviewMode", int.class);
        this.mStopCryptography = taskProcessorAdapterClass.getDeclaredMethod("stopCrypto", (Class[]) null);
        this.mEncodeToBase64 = taskProcessorAdapterClass.getDeclaredMethod("encodeBase64", String.class);
        this.mListCertificates = taskProcessorAdapterClass.getDeclaredMethod("listCertificates", String.class);
        this.mIsCardInReader = taskProcessorAdapterClass.getDeclaredMethod("isCardInReader", (Class[]) null);
        this.mSetDocumentDependenciesFolder = taskProcessorAdapterClass.getMethod("setDocumentDependenciesFolder", String.class);
        this.mSetSeriesAuthorization = taskProcessorAdapterClass.getDeclaredMethod("setSeriesAuthorization", boolean.class);
        this.mSetWindowDimension = taskProcessorAdapterClass.getDeclaredMethod("setWindowDimension", Dimension.class);
        // The optional lookups share one try block. If one is missing, the ones after it are
        // never looked up and stay null, even when they exist.
        try {
            this.mSetProperty = taskProcessorAdapterClass.getMethod("setProperty", String.class, String.class);
            this.mProcessCommand =  taskProcessorAdapterClass.getMethod("processCommand", String.class);
            this.mAddCryptoProvider = taskProcessorAdapterClass.getMethod("addCryptoProvider", (Class[]) null);
        } catch (NoSuchMethodException e) {
            // Construction still completes; the optional handles found before the missing one are
            // kept.
            System.out.println("Brak obsługi metody przez SDK!"+e.getMessage());
        }
    }

    /**
     * Returns the same instance all wrappers invoke on, so changes made through it are seen by
     * them.
     */
    public Object getTaskProcessor() {
        return taskProcessor;
    }

    public Boolean isInitiated() throws Exception {
        System.out.println(className + " => IsInitiated => start");
        try {
            // A null return passes through the cast unchanged; a failure inside the target arrives
            // wrapped in InvocationTargetException and propagates after the end line is printed.
            return (Boolean) mIsInitiated.invoke(taskProcessor);
        } finally {
            System.out.println(className + " => IsInitiated => end");
        }
    }

    public void setSchemaFactory(SchemaFactory schemaFactory) {
        System.out.println(className + " => setSchemaFactory => start");
        try {
            // Any failure, including one inside the target, is only printed, so callers cannot
            // tell whether the factory was applied.
            mSetSchemaFactory.invoke(taskProcessor, schemaFactory);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            System.out.println(className + " => setSchemaFactory => end");
        }
    }

    public void setDocumentDependenciesFolder(String location) {
        System.out.println(className + " => setDocumentDependenciesFolder => start");
        try {
            mSetDocumentDependenciesFolder.invoke(taskProcessor, location);
            // Printed only when the invocation returns normally.
            System.out.println(className + " => DocumentDependenciesFolder:"+location);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            System.out.println(className + " => setDocumentDependenciesFolder => end");
        }
    }

    public void setSeriesAuthorization(boolean seriesAuth) {
        System.out.println(className + " => setSeriesAuthorization => start seriesAuth = "+seriesAuth);
        try {
            mSetSeriesAuthorization.invoke(taskProcessor, seriesAuth);
            System.out.println(className + " => setSeriesAuthorization:"+seriesAuth);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            System.out.println(className + " => setSeriesAuthorization => end");
        }
    }

    public void init(String settings) throws Exception {
        System.out.println(className + " => start");
        try {
            // The finally block prints the end line whether init succeeds or throws.
            mInit.invoke(taskProcessor, settings);
        } finally {
            System.out.println(className + " => init => end");
        }
    }

    public String readData(java.net.URI uri) throws Exception {
        System.out.println(className + " => readData => start");
        try {
            return (String) mReadData.invoke(taskProcessor, uri);
        } finally {
            System.out.println(className + " => readData => end");
        }
    }

    public String doTaskList(String taskList) throws Exception {
        System.out.println(className + " => doTaskList => start");
        try {
            return (String) mDoTaskList.invoke(taskProcessor, taskList);
        } finally {
            System.out.println(className + " => doTaskList => end");
        }
    }
    public String doTaskListNoWindow(String taskList) throws Exception {
        System.out.println(className + " => doTaskListNoWindow => start");
        try {
            // Each overload has its own handle, so which target method runs follows from Java's
            // compile-time choice of wrapper overload.
            return (String) mDoTaskListNoWindow.invoke(taskProcessor, taskList);
        } finally {
            System.out.println(className + " => doTaskListNoWindow => end");
        }
    }
    public String doTaskListNoWindow(String taskList, boolean showCerts) throws Exception {
        System.out.println(className + " => doTaskListNoWindow => start");
        try {
            // The boolean is boxed for invoke and unboxed by reflection to match the primitive
            // parameter.
            return (String) mDoTaskListNoWindowShowCerts.invoke(taskProcessor, taskList, showCerts);
        } finally {
            System.out.println(className + " => doTaskListNoWindow => end");
        }
    }
    public String doTaskListNoWindow(String taskList, char[] sigPass) throws Exception {
        System.out.println(className + " => doTaskListNoWindow => start");
        try {
            // The char arrays are passed along as they are; this wrapper neither copies nor clears
            // them.
            return (String) mDoTaskListNoWindowOnePass.invoke(taskProcessor, taskList, sigPass);
        } finally {
            System.out.println(className + " => doTaskListNoWindow => end");
        }
    }
    public String doTaskListNoWindow(String taskList, char[] sigPass, char[] tssPass) throws Exception {
        System.out.println(className + " => doTaskListNoWindow => start");
        try {
            return (String) mDoTaskListNoWindowTwoPass.invoke(taskProcessor, taskList, sigPass, tssPass);
        } finally {
            System.out.println(className + " => doTaskListNoWindow => end");
        }
    }
    public String getTaskList(String makeTaskList) throws Exception {
        System.out.println(className + " => getTaskList => start");
        try {
            return (String) mGetTaskList.invoke(taskProcessor, makeTaskList);
        } finally {
            System.out.println(className + " => getTaskList => end");
        }
    }

    public String getSignatureInfo(String input, boolean exportData) throws Exception {
        System.out.println(className + " => getSignatureInfo => start");
        try {
            return (String) mGetSignatureInfo.invoke(taskProcessor, input, exportData);
        } finally {
            System.out.println(className + " => getSignatureInfo => end");
        }
    }

    public void setPreviewMode(int mode) {
        System.out.println(className + " => setPreviewMode => start");
        try {
            // The int is boxed and forwarded; no range check happens here.
            mSetPreviewMode.invoke(taskProcessor, mode);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            System.out.println(className + " => setPreviewMode => end");
        }
    }

    public void setWindowDimension(Dimension dimension) {
        System.out.println(className + " => setWindowDimension => start");
        try {
            mSetWindowDimension.invoke(taskProcessor, dimension);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            System.out.println(className + " => setWindowDimension => end");
        }
    }
    public void stopCryptography() {
        System.out.println(className + " => stopCryptography => start");
        try {
            // A stop that fails inside the target shows only in the printed stack trace; the
            // caller gets no signal.
            mStopCryptography.invoke(taskProcessor);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            System.out.println(className + " => stopCryptography => end");
        }
    }

    public String encodeBase64(String data) throws Exception {
        System.out.println(className + " => encodeBase64 => start");
        try {
            return (String) mEncodeToBase64.invoke(taskProcessor, data);
        } finally {
            System.out.println(className + " => encodeBase64 => end");
        }
    }

    public boolean isCardInReader() {
        System.out.println(className + " => isCardInReader => start");
        // Starts false so any failure reports no card. For example, if the target returns null,
        // booleanValue throws NullPointerException, the catch prints it, and false is returned.
        boolean result = false;
        try {
            Boolean inReader = (Boolean) mIsCardInReader.invoke(taskProcessor);
            result = inReader.booleanValue();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            System.out.println(className + " => isCardInReader => end");
        }
        return result;
    }

    public String listCertificates(String data) throws Exception {
        System.out.println(className + " => listCertificates => start");
        try {
            // The result is whatever String the target returns, cast without checks; a non-String
            // return would raise ClassCastException here.
            return (String) mListCertificates.invoke(taskProcessor, data);
        } finally {
            System.out.println(className + " => listCertificates => end");
        }
    }
    
    public void addCryptoProvider() throws Exception {
        System.out.println(className + " => addCryptoProvider => start");
        try {
            mAddCryptoProvider.invoke(taskProcessor);
        } finally {
            System.out.println(className + " => addCryptoProvider => end");
        }
    }

    public void setProperty(String propertyName, String propertyValue) {
        // mSetProperty is null when the target lacks setProperty(String, String) or an earlier
        // optional lookup failed; the call then becomes a logged no-op instead of an error.
        if(this.mSetProperty==null) {
            System.out.println(className + " => setProperty => method not available");
            return;
        }
        System.out.println(className + " => setProperty => start");
        try {
            mSetProperty.invoke(taskProcessor, propertyName, propertyValue);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            System.out.println(className + " => setProperty => end");
        }
    }

    public String processCommand(String jsonParams) throws Exception {
        if(this.mProcessCommand==null) {
            System.out.println(className + " => processCommand => method not available");
            // Returning null when the method is unavailable looks the same to callers as the
            // target itself returning null.
            return null;
        }
        System.out.println(className + " => processCommand => start");
        try {
            return (String) mProcessCommand.invoke(taskProcessor, jsonParams);
        } finally {
            System.out.println(className + " => processCommand => end");
        }
    }

}
