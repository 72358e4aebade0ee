/*
 * Builds a new default navigation-state Bundle for one cache key on request.
 */
package com.pridefen.uem.encryption.navigationpannel.navigationcache;

import android.os.Bundle;

public interface CacheProvider {
	Bundle provideCache();
}
