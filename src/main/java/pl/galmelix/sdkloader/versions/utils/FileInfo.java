/*
 * Describes one downloadable file by name, version, size and VM data model, and derives a hash id
 * from those four values. decode builds an instance from the children of an XML File element,
 * rejects names whose extension is not allowed, then computes the hash id. toXML writes the
 * element back, and getRawName strips the data-model tag from the name.
 */
package pl.galmelix.sdkloader.versions.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.galmelix.sdkloader.jar.utils.DigestUtils;
import pl.galmelix.sdkloader.versions.xml.Versions;

public class FileInfo {
	private String name = null;
	private String version = null;
	private String size = null;
	/**
	 * ANY means the file is not tied to a data model; setDataModel falls back to it when given
	 * null.
	 */
	private VmDataModel dataModel = VmDataModel.ANY;
	private String hashId = null;
	
	public FileInfo () {}
	
	public FileInfo(File f) throws FileNotFoundException {
		this.name = f.getName();
	}
	
	public String getName() {
		return name; 
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	/** 
	 * Zwraca bez rozszerzenia .x86 .x86_64
	 */
	public String getRawName () {
		// For a model whose string form is x86, the last ".x86" is cut out of "libcrypto.x86.dll",
		// giving "libcrypto.dll". ANY, UNKNOWN, or a name without the tag returns the name
		// unchanged.
		String rawName = name; // [libcrypto.x86.dll]
		
		if( dataModel != VmDataModel.ANY && dataModel != VmDataModel.UNKNOWN ) {
			String modelExt = "." + dataModel.toString();
			int idx = rawName.lastIndexOf(modelExt);
			if(idx >= 0) {
				rawName = rawName.substring(0, idx) + rawName.substring(idx + modelExt.length());
			}
		}
		
		return rawName;
	}
	
	public String getVersion() {
		return version;
	}
	
	public void setVersion(String version) {
		this.version = version;
	}
	
	public String getSize() {
		return size;
	}
	
	public void setSize(String size) {
		this.size = size;
	}

	public VmDataModel getDataModel() {
		return dataModel;
	}
	
	/**
	 * Unrecognised text throws IllegalArgumentException instead of storing UNKNOWN, so a bad
	 * DataModel element makes decode throw.
	 */
	public void setDataModel(String _dataModel) {
		if( _dataModel != null ) {
			dataModel = VmDataModel.fromString(_dataModel);
			if(dataModel == VmDataModel.UNKNOWN) {
				throw new IllegalArgumentException(String.format("Nieokreślona wartość elementu DataModel: %s", _dataModel));
			}
		}
		else {
			dataModel = VmDataModel.ANY;
		}
	}

	public String getHashId() {
		return hashId;
	}
	
	private void setHashId(String hash) {
		this.hashId = hash;
	}
	
	/**
	 * Hashes name, version, size and data model together, so changing any of them changes the id.
	 * The setters do not refresh hashId; it must be recomputed after they are called.
	 */
	public void computeHashId() {
		byte[] hash = DigestUtils.digest(DigestUtils.DigestAlgo.SHA1, getName(), getVersion(), getSize(), getDataModel().toString());
		setHashId("SSDK" + DigestUtils.toHex(hash));
	}

	/**
	 * Writes Version when one is set and Size only when it is not, so an entry with both keeps
	 * just the version. DataModel is omitted for ANY.
	 */
	public String toXML(){
		StringBuilder output = new StringBuilder();
		output.append("<File>\n");
		output.append("\t<Name>"+ name+"</Name>\n");

		if(version != null)
			output.append("\t<Version>"+version+"</Version>\n");
		else
			output.append("\t<Size>"+size+"</Size>\n");

		if(dataModel != null && dataModel != VmDataModel.ANY) {
			output.append("\t<DataModel>" + dataModel + "</DataModel>\n");
		}

		output.append("</File>\n");
		return output.toString();
	}
	
	/**
	 * Unknown child elements are ignored, and missing ones leave their fields null. Returns null
	 * for a disallowed extension, so callers must check for null.
	 */
	public static FileInfo decode( Node node ) throws Exception {	
		FileInfo fileInfo = new FileInfo();
		NodeList nodeList = node.getChildNodes();

		for (int i=0; i < nodeList.getLength(); i++ ) {

			Node n = nodeList.item(i);
			// DOM gives a null local name for text nodes and for elements from a parser that is
			// not namespace-aware, so those children are skipped.
			if( n.getLocalName() != null ) {
				if ( n.getLocalName().equals("Name") ) {
					Node newNode = n.getChildNodes().item(0);
					if ( newNode != null) {

						String name = newNode.getNodeValue();
				    	// For "lib/Foo.Dll" the bare name is "Foo.Dll" and ext is ".DLL". Since
				    	// ext is upper-cased, entries in Versions.ALLOWED_EXTS only match when
				    	// written in upper case.
				    	String fileName = new File(name).getName();
				    	// The extension includes the dot and is upper-cased. A name with no dot
				    	// has none.
				    	String ext = fileName.lastIndexOf('.') < 0 ? "" : fileName.toUpperCase().substring(fileName.lastIndexOf('.'));

						/* dozwolone jedynie pliki o rozszerzeniach z listy Versions.ALLOWED_EXTS */
						if (!Arrays.asList(Versions.ALLOWED_EXTS).contains(ext)) {
							System.out.println("-> UWAGA: nieobsługiwany typ pliku: " + name);
							return null;
						}

						// A Name that contains a path is reported and cut to its last component,
						// so only the bare file name is stored.
						if(!name.equalsIgnoreCase(fileName)) {
							System.out.println("-> UWAGA: pole NAME w strukturze FILE powinno zawierać tylko nazwę pliku: " + name);
							name = fileName;
						}

						fileInfo.setName(name);
					}
				} else if ( n.getLocalName().equals("Size") ) {
					Node newNode = n.getChildNodes().item(0);
					if ( newNode != null) {
						fileInfo.setSize(newNode.getNodeValue());
					}
				} else if ( n.getLocalName().equals("Version") ) {
					Node newNode = n.getChildNodes().item(0);
					if ( newNode != null) {
						fileInfo.setVersion(newNode.getNodeValue());
					}
				} else if(n.getLocalName().equals("DataModel")) {
					Node newNode = n.getChildNodes().item(0);
					if (newNode != null) {
						fileInfo.setDataModel(newNode.getNodeValue());
					}
				}
			}
		}
		
		// Runs only after every child has been read, so the hash covers the final name, version,
		// size and data model.
		fileInfo.computeHashId();
		
		return fileInfo;
	}
}
