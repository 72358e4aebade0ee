/*
 * Process-wide singleton holding folder-tree state shared by all node objects, mainly the set of
 * expanded nodes. Each node is identified by a CacheKey made of storage type, cloud type and full
 * path. TreeNodeInfoImpl builds such a key on each call and reads or writes expansion here.
 * Because of this, a node object recreated for the same path keeps its expanded state.
 */
package com.pridefen.uem.encryption.foldertree;

import com.pridefen.uem.encryption.enums.CloudStorages;
import com.pridefen.uem.encryption.enums.StorageType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Предназначен для хранения в памяти информации о нодах в дереве папок, общей для всех
 * экземпляров нод, например, о том, какие ноды раскрыты.
 */
public class TreeNodeCacheHolder {

    /**
     * Volatile is needed for the double-checked locking in getInstance, so another thread cannot
     * see a partly built instance.
     */
    private static volatile TreeNodeCacheHolder instance;

    /**
     * Содержимое каталога по ключу
     */
    private Map<String , List<TreeNodeInfoImpl>> infos;

    /**
     * Здесь в множестве раскрытые ноды
     */
    private Set<CacheKey> expandedHashCache;

    private TreeNodeCacheHolder(){

        // The synchronized wrappers make each single call thread-safe. Iterating them is not,
        // which is why clearExpandedCacheForStorage works on a copy.
        infos = Collections.synchronizedMap(new HashMap<>());

        expandedHashCache = Collections.synchronizedSet(new HashSet<>());
    }

    public static TreeNodeCacheHolder getInstance(){

        // The outer check avoids locking once the instance exists. The inner check, made under the
        // lock, stops two racing threads from both creating one.
        if(instance == null) {
            synchronized (TreeNodeCacheHolder.class) {
                if(instance == null) {
                    instance  = new TreeNodeCacheHolder();
                }
            }
        }
        return instance;
    }


    /**
     * Для кэша, хранящего инфо по раскрытию нодов дерева.
     */


    public void setTreeNodeExpanded(CacheKey treeNode, boolean expanded) {
        // A null key is rejected here, while isNodeExpanded(null) simply returns false because a
        // HashSet lookup accepts null.
        if(treeNode == null
                ){
            throw new
                    IllegalArgumentException(" key is invalid, null");
        }

        // Set semantics make both calls idempotent: expanding an already expanded key or
        // collapsing an absent one changes nothing.
        if(expanded){
            expandedHashCache.add(treeNode);
        }
        else{
            expandedHashCache.remove(treeNode);
        }
    }


    public void clearExpandedCacheForStorage(
            StorageType storageType
            , CloudStorages cloudType
    ){
        // Removing from the set while iterating it directly would throw
        // ConcurrentModificationException, so the loop runs over a snapshot copy.
        List<CacheKey> copyCacheList = new ArrayList<>(expandedHashCache);
        for(CacheKey key : copyCacheList) {

            // Only keys matching both values are removed. Enums are compared by identity, so
            // passing (Local, null) clears every Local key whose cloud type is null. A null
            // storageType matches nothing.
            if (!key.getStorageType().equals(storageType) || !(key.getCloudType() == cloudType)) {
                continue;
            }

            expandedHashCache.remove(key);
        }
    }

    public boolean isNodeExpanded(CacheKey treeNode){

        return expandedHashCache.contains(treeNode);
    }


    /**
     * Ключ ноды: тип хранилища, облако и полный путь
     */
    public static class CacheKey {

        private StorageType storageType;
        private String fullPath;
        private CloudStorages cloudType;

        /**
         * Storage type and path are always required. A cloud type is required only for Cloud
         * storage; other storages may pass null.
         */
        public CacheKey(
                StorageType storageType
                ,String fullPath
                ,CloudStorages cloudType
        ) {

            if(storageType == null){
                throw new IllegalArgumentException(" storageType invalid, null");
            }
            if(fullPath == null){
                throw new IllegalArgumentException(" cloudType invalid, null");
            }
            if(storageType.equals(StorageType.Cloud) && cloudType == null){
                throw new IllegalArgumentException(" cloudType null for cloud storage");
            }

            this.storageType = storageType;
            this.fullPath = fullPath;
            this.cloudType = cloudType;
        }

        @Override
        public boolean equals(Object o) {

            if(this == o){

                return true;
            }
            if(!(o instanceof CacheKey)){

                return false;
            }
            CacheKey key = (CacheKey)o;
            // Enum fields are compared by reference, which is sound for enum constants and also
            // handles a null cloudType.
            if(this.storageType != key.storageType){

                return false;
            }
            if(this.cloudType != key.cloudType){

                return false;
            }
            if(!this.fullPath.equals(key.fullPath)){

                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {

            // Uses the same three fields as equals, with a null cloudType counted as 0. With
            // storage hash s, no cloud and path hash p, the result is (s*31+0)*31+p.
            return (storageType.hashCode() * 31 + (cloudType == null ? 0 : cloudType.hashCode())) * 31
                    + fullPath.hashCode();
        }

        public StorageType getStorageType() {
            return storageType;
        }

        public CloudStorages getCloudType() {
            return cloudType;
        }

        public String getFullPath() {
            return fullPath;
        }
    }


}
