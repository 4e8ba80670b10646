/*
 * Holds a command's outcome and splits its result text into pieces of at most MAX_PART_SIZE
 * characters, so the result can be sent whole or one piece per message. The ok and error factories
 * set the status, and the constructor splits the text at once. dataString, toJson and toJsonPart
 * then read the same stored parts and pass them to JsonProcessor.encodeResponse.
 */
package pl.galmelix.szafirhost.natives;

import java.util.ArrayList;
import java.util.List;

import pl.galmelix.szafirhost.JsonProcessor;
import pl.galmelix.szafirhost.SzafirCmd;
import pl.galmelix.szafirhost.SzafirCmdStatus;

public class NativeResponseOutput {
	public static final int MAX_PART_SIZE = 1000*1024;
	
	private SzafirCmd cmd; 
	private SzafirCmdStatus cmdStatus;
	private List<String> dataParts = new ArrayList<>();

	private NativeResponseOutput(SzafirCmd cmd, SzafirCmdStatus status, String result) {
		this.cmd = cmd;
		this.cmdStatus = status;
		
		initDataParts(result);
	}
	
	public static NativeResponseOutput ok(SzafirCmd cmd, String result) {
		return new NativeResponseOutput(cmd, SzafirCmdStatus.OK, result);
	}

	public static NativeResponseOutput error(SzafirCmd cmd, String result) {
		return new NativeResponseOutput(cmd, SzafirCmdStatus.ERROR, result);
	}
	
	private void initDataParts(String data) {
		if (data != null && data.length() > 0) {
			int idx = 0, read=0;
			
			// For 2,500,000 characters, count is ceil(2.44)=3, giving pieces of 1,024,000,
			// 1,024,000 and 452,000 characters; null or empty data leaves no parts.
			int count = (int) Math.ceil( (double) data.length() / MAX_PART_SIZE );
			for (int i=0; i<count; i++) {
				read = Math.min(MAX_PART_SIZE, data.length() - idx);
				dataParts.add( data.substring(idx, idx+read) );
				idx += MAX_PART_SIZE;
			}
		}
	}

	public SzafirCmd getCmd() {
		return cmd;
	}

	public SzafirCmdStatus getCmdStatus() {
		return cmdStatus;
	}
	
	public int getPartsCount() {
		return dataParts.size();
	}
	
	public boolean isMultipart() {
		return dataParts.size() > 1;
	}

	public String dataString() {
		StringBuilder sb = new StringBuilder("");
		for (String part : dataParts) {
			sb.append( part );
		}
		return sb.toString();
	}
	
	public byte[] toJson() {
		return JsonProcessor.encodeResponse( cmd, cmdStatus, dataString(), null );
	}

	public byte[] toJsonPart(int partNr) {
		String data;
		// number of parts still to be sent after this one
		int left = dataParts.size()-partNr-1;
		// With no parts, or with partNr past the last part, left is negative and an empty data
		// string is sent along with that negative count.
		if (left >= 0) {
			data = dataParts.get(partNr);
		} else {
			data = "";
		}
		
		return JsonProcessor.encodeResponse( cmd, cmdStatus, data, left );
	}
}
