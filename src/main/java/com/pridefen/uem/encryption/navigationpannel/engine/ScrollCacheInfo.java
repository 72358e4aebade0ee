/*
 * Holds two mutable int values, firstVIssible and offset, set in the constructor and changeable
 * through setters; ScrollInfoProvider takes and returns it keyed by path strings.
 */
package com.pridefen.uem.encryption.navigationpannel.engine;

public class ScrollCacheInfo {
	int firstVIssible;
	int offset;

	public ScrollCacheInfo(int firstVIssible, int offset) {
		this.firstVIssible = firstVIssible;
		this.offset = offset;
	}

	public int getOffset() {
		return offset;
	}

	public int getFirstVIssible() {
		return firstVIssible;
	}

	public void setFirstVIssible(int firstVIssible) {
		this.firstVIssible = firstVIssible;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}
}
