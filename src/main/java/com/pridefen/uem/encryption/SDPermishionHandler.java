/*
 * Integer request codes and two extra-key strings shared by implementers, plus one method each
 * implementer provides.
 */
package com.pridefen.uem.encryption;

public interface SDPermishionHandler
{
	int WRITE_REQUEST_CODE = 43;
	int CONTINUE_COPY_TASK_CODE = 51;
	int CONTINUE_MOVE_TASK_CODE = 52;
	int SEND_FILES_REQUEST_CODE = 62;
	int SEND_FILE_REQUEST_CODE = 61;

	void throwGrandSDPgermishionIntent();

	String TYPE_OF_PAUSED_TASK = "type_of_paused_task";
	String CONTINUE_PAUSED_TASK_EXTRA = "continue_task";
}
