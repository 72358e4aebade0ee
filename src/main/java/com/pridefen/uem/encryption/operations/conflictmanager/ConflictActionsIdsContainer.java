/*
 * Maps an operation type to the integer id of a conflict dialog action: cancel ids are 70–72, skip
 * ids 90–92 and resolve ids 110–112, each band ordered encryption, decryption, deletion. Each of
 * the three getters switches over the same three types and returns from its own band.
 */
package com.pridefen.uem.encryption.operations.conflictmanager;

import com.pridefen.uem.encryption.utils.ProgressUtils;

public class ConflictActionsIdsContainer {

	private int CANCEL_ENCRYPT_CONFLICT_RESOLVE_ID = 70;
	private int CANCEL_DECRYPT_CONFLICT_RESOLVE_ID = 71;
	private int CANCEL_DELETE_CONFLICT_RESOLVE_ID = 72;

	private int SKIP_ENCRYPT_CONFLICT_RESOLVE_ID = 90;
	private int SKIP_DECRYPT_CONFLICT_RESOLVE_ID = 91;
	private int SKIP_DELETE_CONFLICT_RESOLVE_ID = 92;

	private int RESOLVE_ENCRYPT_CONFLICT_RESOLVE_ID = 110;
	private int RESOLVE_DECRYPT_CONFLICT_RESOLVE_ID = 111;
	private int RESOLVE_DELETE_CONFLICT_RESOLVE_ID = 112;

	/**
	 * Any other operation type, such as CLOUD_RENAME, falls out of the switch and gets 0, which
	 * lies outside all three bands; a null type throws NullPointerException at the switch. The
	 * other two getters follow the same rule.
	 */
	public int getCancelActionId(ProgressUtils.OperationType operationToDo) {
		switch (operationToDo) {
			case ENCRYPTION:
				return CANCEL_ENCRYPT_CONFLICT_RESOLVE_ID;
			case DECRYPTION:
				return CANCEL_DECRYPT_CONFLICT_RESOLVE_ID;
			case DELETION:
				return CANCEL_DELETE_CONFLICT_RESOLVE_ID;
		}

		return 0;
	}

	public int getSkipActionId(ProgressUtils.OperationType operationToDo) {
		switch (operationToDo) {
			case ENCRYPTION:
				return SKIP_ENCRYPT_CONFLICT_RESOLVE_ID;
			case DECRYPTION:
				return SKIP_DECRYPT_CONFLICT_RESOLVE_ID;
			case DELETION:
				return SKIP_DELETE_CONFLICT_RESOLVE_ID;
		}

		return 0;
	}

	public int getResolveActionId(ProgressUtils.OperationType operationToDo) {
		switch (operationToDo) {
			case ENCRYPTION:
				return RESOLVE_ENCRYPT_CONFLICT_RESOLVE_ID;
			case DECRYPTION:
				return RESOLVE_DECRYPT_CONFLICT_RESOLVE_ID;
			case DELETION:
				return RESOLVE_DELETE_CONFLICT_RESOLVE_ID;
		}

		return 0;
	}
}
