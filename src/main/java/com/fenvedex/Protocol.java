/*
 * Numeric request types, response codes and connection roles shared by both ends of the
 * connection; a request type travels at offset 4 of each frame. Some numbers appear under more
 * than one name, such as 1 and 2.
 */
package com.fenvedex;

public interface Protocol {

	int MSG_509 = 509;

	int OPEN_CONNECTION = 1;

	int CONNECT = 2;

	int CONFIRM = 4;
	int REQUEST_PROGRESS = 1;
	int PULL_LOG_ENTRY = 24;
	int CLOSE_CONNECTION_REQUEST = 35;
	int CLOSE_CONNECTION = 2;
	int READY_TO_SEND = 3;
	int PULL_LOG_ENTRY_REQUEST = 23;
	int INC_REQUEST_NUMBER = 31;
	int MSG_32 = 32;
	int MSG_6 = 6;
	int MSG_5 = 5;
	int MSG_7 = 7;
	int MSG_33 = 33;
	int MSG_9 = 9;
	int MSG_10 = 10;
	int MSG_25 = 25;
	int MSG_12 = 12;
	int MSG_13 = 13;
	int MSG_14 = 14;
	int MSG_15 = 15;
	int MSG_16 = 16;
	int MSG_17 = 17;
	int MSG_18 = 18;
	int MSG_19 = 19;
	int MSG_20 = 20;
	int MSG_21 = 21;
	int MSG_22 = 22;
	int MSG_11 = 11;
	int RUN_TOOL = 64;					// start remote tool execution
	int CANCEL_TOOL = 65;				// cancel the tool execution
	int GET_CLASS_MAPPING = 48;
	int MSG_49 = 49;
	int MSG_50 = 50;
	int MSG_51 = 51;
	int MSG_52 = 52;
	int MSG_53 = 53;
	int MSG_54 = 54;
	int MSG_55 = 55;
	int OPEN_RESULT_SET = 56;
	int MSG_57 = 57;
	int MSG_58 = 58;
	int UPLOAD_START = 66;				// upload start
	int DOWNLOAD_START = 67;			// download start

	int SIMPLE_RESPONSE = 0;
	int INTERMEDIATE_RESPONSE = 1;
	int INNER_ERROR = -1;
	int USER_ERROR = -2;

	/**
	 * Passed to ServerConnection.connect: ROLE_TOOL_RUNNER by tool runs, ROLE_FILE_TRANSFER by
	 * file transfers.
	 */
	int ROLE_TOOL_RUNNER = 1;
	int ROLE_FILE_TRANSFER = 2;
	int ROLE_3 = 3;
}
