/*
 * Holds the file entries read from or written to a Versions XML document. decode builds an
 * instance, taking each File child through FileInfo.decode. toXML first drops the entries that
 * removeX86duplicates finds redundant, then joins each entry's own XML between the root tags.
 * Because toXML changes the stored list, getFileInfos returns fewer entries after it runs.
 */
package pl.galmelix.sdkloader.versions.xml;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.galmelix.sdkloader.versions.utils.FileInfo;
import pl.galmelix.sdkloader.versions.utils.VmDataModel;

public class Versions {
	public static final String JAR_EXT = ".JAR";
	public static final String[] ALLOWED_EXTS = {JAR_EXT,".DLL",".SO",".JNILIB",".DYLIB"};

	private List<FileInfo> fileInfos = new ArrayList<FileInfo>();

	public Versions() {
	}

	public void addFileInfo(FileInfo info) {
		fileInfos.add(info);
	}

	/**
	 * Returns a new array on each call, while the FileInfo objects in it are shared with the list.
	 */
	public FileInfo[] getFileInfos() {
		FileInfo[] infos = new FileInfo[fileInfos.size()];
		return fileInfos.toArray(infos);
	}

	private void removeX86duplicates() {
		// dla wersji X86 każdy plik ma duplikat X86, X64 lub ANY
		List<FileInfo> x86versions = new ArrayList<FileInfo>();
		for (FileInfo fi : fileInfos) {
			if (fi.getDataModel() == VmDataModel.X86) {
				x86versions.add(fi);
			}
		}
		List<FileInfo> duplicates = new ArrayList<FileInfo>();
		// For every X86 entry, any entry whose name equals that entry's raw name, ignoring case,
		// is dropped unless it is itself X86 or X64, so only ANY and UNKNOWN matches are removed.
		for (FileInfo x86fi : x86versions) {
			String findName = x86fi.getRawName();
			for (FileInfo fi : fileInfos) {
				if (fi.getName().equalsIgnoreCase(findName)) {
					if (fi.getDataModel() == VmDataModel.X86 || fi.getDataModel() == VmDataModel.X64) {
						continue;
					}
					duplicates.add(fi);
				}
			}
		}
		// Removals are collected and applied after the loops, since removing from fileInfos while
		// iterating it would throw ConcurrentModificationException.
		fileInfos.removeAll(duplicates);
	}

	public String toXML() {
		removeX86duplicates();

		StringBuilder output = new StringBuilder();
		output.append("<Versions>\n");
		for (FileInfo fileInfo : this.getFileInfos()) {
			output.append(fileInfo.toXML());
		}
		output.append("</Versions>");
		return output.toString();
	}

	public static Versions decode(String xml) throws Exception {
		Versions versions = null;

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Namespace awareness gives elements a local name, while text and whitespace nodes still
		// report null, which the checks below use to skip them.
		dbf.setNamespaceAware(true);
		dbf.setIgnoringElementContentWhitespace(true);
		dbf.setValidating(false);

		// reject DOCTYPE declarations
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

		DocumentBuilder parser = dbf.newDocumentBuilder();
		Document document = parser.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));

		NodeList childs = document.getChildNodes();
		for (int j = 0; j < childs.getLength(); j++) {
			Node mainNode = childs.item(j);
			if (mainNode.getLocalName() != null) {
				if (mainNode.getLocalName().equals("Versions")) {
					versions = new Versions();
					NodeList nodeList = mainNode.getChildNodes();
					for (int i = 0; i < nodeList.getLength(); i++) {
						if (nodeList.item(i).getLocalName() != null) {
							if (nodeList.item(i).getLocalName().equals("File")) {
								FileInfo value = FileInfo.decode(nodeList.item(i));
								if (value != null) {
									versions.addFileInfo(value);
								}
							}
						}
					}
				}
			}
		}
		// Only a top-level Versions element yields a result, so a document with another root fails
		// here instead of returning null.
		if (versions == null) {
			throw new Exception("Invalid XML file");
		}
		return versions;
	}
}
