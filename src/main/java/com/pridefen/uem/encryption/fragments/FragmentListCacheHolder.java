/*
 * Defines a cache of item lists keyed by UI section, with release of the held resources inherited
 * from ResourceReleaser.
 */
package com.pridefen.uem.encryption.fragments;

import com.pridefen.uem.encryption.ResourceReleaser;
import com.pridefen.uem.encryption.item.IconifiedListItem;
import com.pridefen.uem.encryption.navigationpath.UISection;

import java.util.Collection;

public interface FragmentListCacheHolder extends ResourceReleaser {

    public Collection<IconifiedListItem> getCachedList(UISection uiSection);

    public void putCachedList(UISection uiSection, Collection list);

}
