/*
 * Names the commands exchanged with the browser side and turns a request's JSON into one of them.
 * decodeCommand reads the command field from JsonProcessor's flat table. A known name gets the
 * whole table as its params. An unknown name, or none at all, maps to PROCESS_COMMAND, which keeps
 * the raw JSON instead.
 */
package pl.galmelix.szafirhost;

import java.util.Hashtable;

public enum SzafirCmd {
	PART_ACK("partAck"),
	OPEN("open"),
	NOT_RECOGNIZED("notRecognized"),
	IS_CONNECTED("isConnected"),
	IS_VISIBLE("isVisible"),
	LOAD("load"),
	SWITCH_CONSOLE("switchConsole"),
	START_COMPONENT("startComponent"),
	GET_TASK_LIST("getTaskList"),
	DO_TASK_LIST("doTaskList"),
	DO_TASK_LIST_NO_WINDOW("doTaskListNoWindow"),
	IS_CARD_IN_READER("isCardInReader"),
	GET_SIGNATURE_INFO("getSignatureInfo"),
	LIST_CERTIFICATES("listCertificates"),
	TEST("test"),
	PROCESS_COMMAND("processCommand");

	private String command;
	private String jsonCommand = null;
	private Hashtable<String, String> params;

	SzafirCmd(String command) {
		this.command = command;
	}

	public String toString() {
		return command;
	}

	public String getJsonCommand() {
		return jsonCommand;
	}

	private void setJsonCommand(String jsonCommand) {
		this.jsonCommand = jsonCommand;
	}

	public Hashtable<String, String> getParams() {
		return params;
	}

	private void setParams(Hashtable<String, String> params) {
		this.params = params;
	}

	public boolean hasParam(String param) {
		return params.containsKey(param);
	}

	public String getParamString(String param) {
		return params.containsKey(param)?params.get(param):null;
	}

	public Boolean getParamBoolean(String param) {
		String p = getParamString(param);
		// Any present value parses with Boolean.valueOf, so "TRUE" gives true and "yes" gives
		// false, and a missing key gives null.
		return p!=null?Boolean.valueOf(p):null;
	}

	// unknown commands are passed on as raw JSON
	private static SzafirCmd valueOfCommand(String command) {
        for (SzafirCmd v : values()) {
            if (v.command.equals(command)) {
            	return v;
            }
        }
        return PROCESS_COMMAND;
    }

	public static SzafirCmd decodeCommand(String msgJson) {
		Hashtable<String, String> params = JsonProcessor.decode(msgJson);
		// A request without a command key passes null here, which matches no constant and so
		// becomes PROCESS_COMMAND.
		SzafirCmd szCmd = valueOfCommand(params.get("command"));
		if (szCmd == PROCESS_COMMAND) {
			szCmd.setJsonCommand(msgJson);
		} else {
			szCmd.setParams(params);
		}
		return szCmd;
	}
}
