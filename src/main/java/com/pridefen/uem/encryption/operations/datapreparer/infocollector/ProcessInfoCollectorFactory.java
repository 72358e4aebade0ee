/*
 * Hands out one lazily created factory that maps an operation type to a new info collector. Each
 * getInfoCollector call builds a fresh collector, so collected state is never shared between two
 * operations.
 */
package com.pridefen.uem.encryption.operations.datapreparer.infocollector;

import com.pridefen.uem.encryption.operations.datapreparer.infocollector.cloud.RenameProcessInfoCollectorCloud;
import com.pridefen.uem.encryption.operations.datapreparer.infocollector.wrapper.CopyProcessInfoCollectorWrapper;
import com.pridefen.uem.encryption.operations.datapreparer.infocollector.wrapper.DecryptProcessInfoCollectorWrapper;
import com.pridefen.uem.encryption.operations.datapreparer.infocollector.wrapper.DeleteProcessInfoCollectorWrapper;
import com.pridefen.uem.encryption.operations.datapreparer.infocollector.wrapper.DownloadProcessInfoCollectorWrapper;
import com.pridefen.uem.encryption.operations.datapreparer.infocollector.wrapper.EncryptProcessInfoCollectorWrapper;
import com.pridefen.uem.encryption.operations.datapreparer.infocollector.wrapper.MoveProcessInfoCollectorWrapper;
import com.pridefen.uem.encryption.operations.datapreparer.infocollector.wrapper.UploadProcessInfoCollectorWrapper;
import com.pridefen.uem.encryption.utils.ProgressUtils;

/**
 * Creates {@link ProcessInfoCollector} for every operation type.
 */
public class ProcessInfoCollectorFactory {

	/**
	 * Stays null until the first getInstance call creates the factory, which is then returned on
	 * every later call.
	 */
	private volatile static ProcessInfoCollectorFactory instance;

	private ProcessInfoCollectorFactory() {
	}

	public final static ProcessInfoCollectorFactory getInstance() {
		if (instance == null) {
			instance = new ProcessInfoCollectorFactory();
		}
		return instance;
	}

	/**
	 * Retrieves appropriate implementation of ProcessInfoCollector according to
	 * operation type.
	 *
	 */
	public ProcessInfoCollector getInfoCollector(ProgressUtils.OperationType type) {

		// A null type throws NullPointerException at this switch. Any type without a case reaches
		// default and gets null, so callers must check the result before using it.
		switch (type) {
			case DELETION:
				return new DeleteProcessInfoCollectorWrapper();
			case ENCRYPTION:
				return new EncryptProcessInfoCollectorWrapper();
			case DECRYPTION:
				return new DecryptProcessInfoCollectorWrapper();
			case COPY:
				return new CopyProcessInfoCollectorWrapper();
			case MOVE:
				return new MoveProcessInfoCollectorWrapper();
			case DOWNLOAD:
				return new DownloadProcessInfoCollectorWrapper();
			case UPLOAD:
				return new UploadProcessInfoCollectorWrapper();
			// Cloud rename is the only case served by a collector from the cloud package; every
			// other listed type gets a wrapper collector.
			case CLOUD_RENAME:
				return new RenameProcessInfoCollectorCloud();
			default:
				return null;
		}
	}

}
