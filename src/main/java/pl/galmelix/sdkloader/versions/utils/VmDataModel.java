/*
 * Maps data-model strings and file names onto the four values and detects the running JVM's model.
 * fromString is the shared parser. getSystemDataModel feeds it the sun.arch.data.model property
 * once and caches the result, and getFileDataModel feeds it the dot segment before a file's
 * extension.
 */
package pl.galmelix.sdkloader.versions.utils;

public enum VmDataModel {
	ANY("ANY"), X86("x86"), X64("x64"), UNKNOWN("UNKNOWN");

	private static VmDataModel localDataModel = null;
	private String dataModel;

	VmDataModel (String dataModel) {
		this.dataModel = dataModel;
	}

	public String toString() {
		return dataModel;
	}

	public static VmDataModel fromString (String dataModelStr) {
		// Bit counts are checked first, so " 32" trims to X86. The loop then matches display names
		// ignoring case, so "X64" gives X64 and "amd64" gives UNKNOWN.
		if (dataModelStr.trim().equalsIgnoreCase("32")) return X86;
		if (dataModelStr.trim().equalsIgnoreCase("64")) return X64;
		for (VmDataModel enumValue : VmDataModel.values()) {
			if (enumValue.dataModel.equalsIgnoreCase(dataModelStr)) return enumValue;
		}
		return UNKNOWN;
	}

	public static synchronized  VmDataModel getSystemDataModel() {
		if (localDataModel == null) {
			String dataModelProperty = System.getProperty("sun.arch.data.model");
			if (dataModelProperty == null) {
				dataModelProperty = "";
			}
			localDataModel = VmDataModel.fromString(dataModelProperty);
			if (localDataModel.equals(VmDataModel.UNKNOWN)) {
				System.out.printf("WARNING: nieznany model danych JAVA VM [System.getProperty(\"sun.arch.data.model\") = '%s']\n", dataModelProperty);
				// A missing or unrecognised property falls back to X86 after the warning, so this
				// method never returns UNKNOWN.
				localDataModel = VmDataModel.X86;
			}
		}
		return localDataModel;
	}

	public static boolean isSystemDataModel(VmDataModel dataModel) {
		return getSystemDataModel() == dataModel;
	}

	public static VmDataModel getFileDataModel(String fileName) {
		int lastExtIdx = fileName.lastIndexOf(".");
		// "lib.x64.dll" becomes "lib.x64", whose last segment "x64" parses as X64. "lib.dll" has
		// no second dot and gives UNKNOWN.
		if (lastExtIdx > 0) {
			String fileNameWithDataModelExt = fileName.substring(0, lastExtIdx);
			int dataModelExtIdx = fileNameWithDataModelExt.lastIndexOf(".");
			if (dataModelExtIdx > 0) {
				String dataModelExt = fileNameWithDataModelExt.substring(dataModelExtIdx + 1);
				return VmDataModel.fromString(dataModelExt);
			}
		}
		return VmDataModel.UNKNOWN;
	}

	public String toDetailsString() {
		return toString() + (equals(VmDataModel.X64)?" (64 bit)":" (32 bit)");
	}
}
