package pl.com.kir.crypto.library;

import java.awt.Dimension;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;

import javax.xml.validation.SchemaFactory;

/**
 * SDK stand-in: the real SDK is an outside signing library that drives a card reader, so it is not
 * rebuilt here. This class only has the methods the host looks up, and each result is computed
 * from the call's own input: it names the method and carries that input. The stand-in reader holds
 * a card when the page passes szafirsdk.stub.card_in_reader=true.
 */
public class TaskProcessorAdapter {
	private final Properties properties = new Properties();
	private String settings = null;

	public Boolean isInitiated() {
		return settings != null;
	}

	public void setSchemaFactory(SchemaFactory schemaFactory) {
	}

	public void init(String settings) {
		this.settings = settings == null ? "" : settings;
	}

	public String readData(URI uri) {
		return "readData:" + uri;
	}

	public String doTaskList(String taskList) {
		return "doTaskList:" + taskList;
	}

	public String doTaskListNoWindow(String taskList) {
		return "doTaskListNoWindow(String):" + taskList;
	}

	public String doTaskListNoWindow(String taskList, boolean showCerts) {
		return "doTaskListNoWindow(String,boolean):" + showCerts + ":" + taskList;
	}

	public String doTaskListNoWindow(String taskList, char[] sigPass) {
		return "doTaskListNoWindow(String,char[]):" + taskList;
	}

	public String doTaskListNoWindow(String taskList, char[] sigPass, char[] tssPass) {
		return "doTaskListNoWindow(String,char[],char[]):" + taskList;
	}

	public String getTaskList(String makeTaskList) {
		return "getTaskList:" + makeTaskList;
	}

	public String getSignatureInfo(String input, boolean exportData) {
		return "getSignatureInfo:" + exportData + ":" + input;
	}

	public void setPreviewMode(int mode) {
	}

	public void stopCrypto() {
	}

	public String encodeBase64(String data) {
		return Base64.getEncoder().encodeToString(data.getBytes(StandardCharsets.UTF_8));
	}

	public String listCertificates(String type) {
		return "listCertificates:" + type;
	}

	public Boolean isCardInReader() {
		return Boolean.valueOf(properties.getProperty("szafirsdk.stub.card_in_reader"));
	}

	public void setDocumentDependenciesFolder(String folder) {
	}

	public void setSeriesAuthorization(boolean seriesAuthorization) {
	}

	public void setWindowDimension(Dimension dimension) {
	}

	public void setProperty(String name, String value) {
		properties.setProperty(name, value);
	}

	public String processCommand(String json) {
		return "processCommand:" + json;
	}
}
