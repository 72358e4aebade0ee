package com.pridefen.uem.encryption;

/**
 * 
 * Class that has resources and can release them
 * 
 */
public interface ResourceReleaser
{
	/** release allocated resources here */
	void releaseResources();
}
